/*
 * Turns a NetworkWorkspace into a bounded binary form and back. encode writes a header, the
 * revision, then counted sections of homes, names and offers taken from the snapshot. decode reads
 * the same layout with a count limit per section. Decoding itself checks only framing, leaving
 * ownership, name format and offer rules to NetworkWorkspace.restore, whose validation exceptions
 * are rethrown as IOException.
 */
package com.cynovio.powerworks.access;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class NetworkWorkspaceCodec {
    private static final int MAGIC = 0x50575549, VERSION = 1;
    /**
     * Payloads over 1 MiB are refused when writing and before reading.
     */
    public static final int MAX_BYTES = 1_048_576;

    private NetworkWorkspaceCodec() {
    }

    public static byte[] encode(NetworkWorkspace workspace) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        NetworkWorkspace.Snapshot snapshot = workspace.snapshot();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(MAGIC);
            out.writeInt(VERSION);
            out.writeLong(snapshot.revision());
            out.writeInt(snapshot.homes().size());
            // Map.copyOf gives no defined iteration order, so homes and names are sorted by UUID
            // to make equal state encode to equal bytes.
            for (var row : snapshot.homes().entrySet().stream().sorted(Map.Entry.comparingByKey()).toList()) {
                uuid(out, row.getKey());
                uuid(out, row.getValue());
            }
            out.writeInt(snapshot.names().size());
            for (var row : snapshot.names().entrySet().stream().sorted(Map.Entry.comparingByKey()).toList()) {
                uuid(out, row.getKey());
                // Each name is an int byte length followed by its UTF-8 bytes.
                byte[] text = row.getValue().getBytes(StandardCharsets.UTF_8);
                out.writeInt(text.length);
                out.write(text);
            }
            out.writeInt(snapshot.offers().size());
            // Offers arrive sorted by id from the snapshot; each takes four UUIDs plus the expiry
            // long, 72 bytes.
            for (NetworkWorkspace.Offer offer : snapshot.offers()) {
                uuid(out, offer.id());
                uuid(out, offer.source());
                uuid(out, offer.sender());
                uuid(out, offer.recipient());
                out.writeLong(offer.expires());
            }
        }
        // Checked after the whole payload is built, so no bytes are returned above MAX_BYTES.
        if (bytes.size() > MAX_BYTES) throw new IOException("Management payload limit");
        return bytes.toByteArray();
    }

    public static NetworkWorkspace decode(NetworkRegistry registry, byte[] bytes) throws IOException {
        if (bytes == null || bytes.length > MAX_BYTES) throw new IOException("Missing/oversized management payload");
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (in.readInt() != MAGIC || in.readInt() != VERSION) throw new IOException("Unsupported management payload");
            long revision = in.readLong();
            var homes = new LinkedHashMap<java.util.UUID, java.util.UUID>();
            var names = new LinkedHashMap<java.util.UUID, String>();
            var offers = new ArrayList<NetworkWorkspace.Offer>();
            int n = count(in, NetworkWorkspace.MAX_OWNED_NETWORKS * 32);
            // Java evaluates putIfAbsent's arguments left to right, so the owner is read before
            // the network, matching encode; a repeated owner fails.
            for (int i = 0; i < n; i++) if (homes.putIfAbsent(uuid(in), uuid(in)) != null) throw new IOException("Duplicate home owner");
            n = count(in, NetworkWorkspace.MAX_NAMES);
            for (int i = 0; i < n; i++) {
                var id = uuid(in);
                // Names longer than 16 bytes are rejected before reading; readNBytes returns fewer
                // bytes at end of input, which becomes EOFException.
                int length = count(in, 16);
                byte[] text = in.readNBytes(length);
                if (text.length != length) throw new EOFException();
                // Malformed UTF-8 raises CharacterCodingException rather than being replaced with
                // substitute characters.
                String name = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(text)).toString();
                if (names.putIfAbsent(id, name) != null) throw new IOException("Duplicate player identity");
            }
            n = count(in, NetworkWorkspace.MAX_OFFERS);
            // Arguments are read in encode's order: id, source, sender, recipient, expires.
            for (int i = 0; i < n; i++) offers.add(new NetworkWorkspace.Offer(uuid(in), uuid(in), uuid(in), uuid(in), in.readLong()));
            if (in.read() != -1) throw new IOException("Trailing management data");
            return NetworkWorkspace.restore(registry, new NetworkWorkspace.Snapshot(revision, homes, names, offers));
        } catch (IllegalArgumentException | NullPointerException | SecurityException invalid) {
            throw new IOException("Invalid management payload", invalid);
        }
    }

    private static int count(DataInputStream in, int maximum) throws IOException {
        int value = in.readInt();
        // Negative or oversized counts fail before any loop uses them.
        if (value < 0 || value > maximum) throw new IOException("Management count limit");
        return value;
    }

    private static java.util.UUID uuid(DataInputStream in) throws IOException {
        // Most significant 64 bits first, the order the writing overload uses.
        return new java.util.UUID(in.readLong(), in.readLong());
    }

    private static void uuid(DataOutputStream out, java.util.UUID id) throws IOException {
        out.writeLong(id.getMostSignificantBits());
        out.writeLong(id.getLeastSignificantBits());
    }
}
