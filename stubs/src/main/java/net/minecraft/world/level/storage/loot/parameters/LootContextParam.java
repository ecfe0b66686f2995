// Stand-in for Minecraft's loot context key: a typed key of a loot input.
package net.minecraft.world.level.storage.loot.parameters;

public final class LootContextParam<T> {
}
