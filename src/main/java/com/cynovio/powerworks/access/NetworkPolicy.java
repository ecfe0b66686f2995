package com.cynovio.powerworks.access;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * One logical network: its owner, name, member rights and the rights everyone holds. The owner
 * holds every right. Values are immutable and compared by content.
 */
public record NetworkPolicy(UUID id, UUID owner, String name,
        Map<UUID, Set<NetworkPermission>> members, Set<NetworkPermission> publicPermissions) {
    /**
     * 64 characters is the snapshot and action text limit, 256 UTF-8 bytes the saved limit, and
     * 128 the saved member count.
     */
    public static final int MAX_NAME_LENGTH = 64, MAX_NAME_BYTES = 256, MAX_MEMBERS = 128;
    private static final UUID NIL = new UUID(0L, 0L);

    public NetworkPolicy {
        validIdentity(id);
        validIdentity(owner);
        if (name == null || name.length() > MAX_NAME_LENGTH
                || name.getBytes(StandardCharsets.UTF_8).length > MAX_NAME_BYTES)
            throw new IllegalArgumentException("Invalid network name");
        if (members == null || members.size() > MAX_MEMBERS)
            throw new IllegalArgumentException("Network member limit");
        LinkedHashMap<UUID, Set<NetworkPermission>> copy = new LinkedHashMap<>();
        for (Map.Entry<UUID, Set<NetworkPermission>> member : members.entrySet())
            copy.put(validIdentity(member.getKey()), rights(member.getValue()));
        members = Collections.unmodifiableMap(copy);
        publicPermissions = rights(publicPermissions);
    }

    public static NetworkPolicy privateNetwork(UUID id, UUID owner, String name) {
        return new NetworkPolicy(id, owner, name, Map.of(), Set.of());
    }

    /** Returns the identity, or throws IllegalArgumentException for null and the nil UUID. */
    public static UUID validIdentity(UUID identity) {
        if (identity == null || NIL.equals(identity)) throw new IllegalArgumentException("Invalid identity");
        return identity;
    }

    public boolean permits(UUID user, NetworkPermission permission) {
        Objects.requireNonNull(permission);
        if (user == null) return false;
        if (user.equals(owner)) return true;
        return publicPermissions.contains(permission)
                || members.getOrDefault(user, Set.of()).contains(permission);
    }

    private static Set<NetworkPermission> rights(Set<NetworkPermission> rights) {
        EnumSet<NetworkPermission> copy = EnumSet.noneOf(NetworkPermission.class);
        copy.addAll(Objects.requireNonNull(rights));
        return Collections.unmodifiableSet(copy);
    }
}
