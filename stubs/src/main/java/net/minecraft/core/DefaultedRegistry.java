// Stand-in for Minecraft's DefaultedRegistry: a registry answering unknown lookups with a default entry.
package net.minecraft.core;

public interface DefaultedRegistry<T> extends Registry<T> {
}
