// Stand-in for Minecraft's EntityDataAccessor: the id and serializer of a synced entity field.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
    @Override public boolean equals(Object o) { return this == o || (o instanceof EntityDataAccessor<?> a && id == a.id); }
    @Override public int hashCode() { return id; }
}
