/*
 * Converts a NetworkRegistry snapshot to a big-endian binary payload and back. The layout is
 * magic, version, revision and network count. Each network then carries its id, owner, a
 * length-prefixed UTF-8 name, a public permission mask, a member count and (UUID, mask) pairs.
 * decode bounds every count and rejects malformed UTF-8, unknown permission bits, duplicate
 * members and trailing bytes. It wraps argument and null errors raised while building policies or
 * the registry as IOException.
 */
package com.cynovio.powerworks.access;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class NetworkAccessCodec {
  private static final int MAGIC = 0x50574143, VERSION = 1;
  /**
   * 4 << 20 is 4,194,304 bytes, a cap applied by both encode and decode.
   */
  public static final int MAX_BYTES = 4 << 20;
  private NetworkAccessCodec() {
  }

  public static byte[] encode(NetworkRegistry registry) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (DataOutputStream out = new DataOutputStream(bytes)) {
      var snapshot = registry.snapshot();
      out.writeInt(MAGIC);
      out.writeInt(VERSION);
      out.writeLong(snapshot.revision());
      out.writeInt(snapshot.networks().size());
      for (NetworkPolicy policy : snapshot.networks()) {
        uuid(out, policy.id());
        uuid(out, policy.owner());
        byte[] name = policy.name().getBytes(StandardCharsets.UTF_8);
        out.writeInt(name.length);
        out.write(name);
        out.writeInt(mask(policy.publicPermissions()));
        out.writeInt(policy.members().size());
        // Members are written in UUID order so the encoding is deterministic.
        for (var member : policy.members().entrySet().stream().sorted(Map.Entry.comparingByKey()).toList()) {
          uuid(out, member.getKey());
          out.writeInt(mask(member.getValue()));
        }
      }
    }
    // The size is checked once the whole payload is built, so encode never returns a body that
    // decode would refuse for length.
    if (bytes.size() > MAX_BYTES)
      throw new IOException("Access payload limit");
    return bytes.toByteArray();
  }

  public static NetworkRegistry decode(byte[] body) throws IOException {
    if (body == null || body.length > MAX_BYTES)
      throw new IOException("Missing/oversized access payload");
    try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(body))) {
      // If the input is shorter than these fields, readInt throws EOFException, which is an
      // IOException.
      if (in.readInt() != MAGIC || in.readInt() != VERSION)
        throw new IOException("Unsupported access payload");
      long revision = in.readLong();
      if (revision < 0)
        throw new IOException("Negative access revision");
      int networks = count(in, NetworkRegistry.MAX_NETWORKS);
      ArrayList<NetworkPolicy> result = new ArrayList<>();
      for (int i = 0; i < networks; i++) {
        UUID id = uuid(in), owner = uuid(in);
        int nameBytes = count(in, NetworkPolicy.MAX_NAME_BYTES);
        // readNBytes returns fewer bytes at end of stream instead of throwing, so the length is
        // checked explicitly.
        byte[] raw = in.readNBytes(nameBytes);
        if (raw.length != nameBytes)
          throw new IOException("Truncated name");
        // A strict decoder is used because new String(raw, UTF_8) would silently replace bad
        // bytes. With REPORT, malformed input throws CharacterCodingException, an IOException.
        String name = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(raw)).toString();
        Set<NetworkPermission> publicRights = rights(in.readInt());
        int members = count(in, NetworkPolicy.MAX_MEMBERS);
        LinkedHashMap<UUID, Set<NetworkPermission>> membership = new LinkedHashMap<>();
        for (int j = 0; j < members; j++)
          if (membership.putIfAbsent(uuid(in), rights(in.readInt())) != null)
            throw new IOException("Duplicate member UUID");
        result.add(new NetworkPolicy(id, owner, name, membership, publicRights));
      }
      // The end of the stream must follow the last member exactly. Any extra byte makes read()
      // return a value other than -1.
      if (in.read() != -1)
        throw new IOException("Unexpected trailing access data");
      return NetworkRegistry.restore(new NetworkRegistry.Snapshot(revision, result));
    } catch (IllegalArgumentException | NullPointerException error) {
      throw new IOException("Invalid access payload", error);
    }
  }

  /**
   * A readInt with the high bit set comes back negative and is rejected, just like an oversized
   * count, before any loop or allocation uses it.
   */
  private static int count(DataInputStream in, int max) throws IOException {
    int value = in.readInt();
    if (value < 0 || value > max)
      throw new IOException("Access count limit");
    return value;
  }

  /**
   * The mask is the OR of each permission's bit, and an empty set yields 0.
   */
  private static int mask(Set<NetworkPermission> rights) {
    int result = 0;
    for (var right : rights)
      result |= right.bit();
    return result;
  }

  private static Set<NetworkPermission> rights(int mask) throws IOException {
    EnumSet<NetworkPermission> result = EnumSet.noneOf(NetworkPermission.class);
    // This accumulates the union of every defined bit, so a mask containing any other bit is
    // rejected instead of being dropped silently.
    int recognized = 0;
    for (var right : NetworkPermission.values()) {
      recognized |= right.bit();
      if ((mask & right.bit()) != 0)
        result.add(right);
    }
    if ((mask & ~recognized) != 0)
      throw new IOException("Unknown permission bits");
    return result;
  }

  private static UUID uuid(DataInputStream in) throws IOException {
    // The most significant half is read first, matching the write order in the overload below.
    return new UUID(in.readLong(), in.readLong());
  }

  private static void uuid(DataOutputStream out, UUID id) throws IOException {
    out.writeLong(id.getMostSignificantBits());
    out.writeLong(id.getLeastSignificantBits());
  }
}
