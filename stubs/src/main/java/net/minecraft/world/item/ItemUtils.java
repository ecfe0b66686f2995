// Stand-in for Minecraft's ItemUtils: item helper functions.
package net.minecraft.world.item;

import net.minecraft.world.entity.player.Player;

public class ItemUtils {
    public static ItemStack createFilledResult(ItemStack empty, Player player, ItemStack filled) {
        if (player.hasInfiniteMaterials()) {
            if (!player.getInventory().contains(filled)) player.getInventory().add(filled);
            return empty;
        }
        empty.consume(1, player);
        if (empty.isEmpty()) return filled;
        if (!player.getInventory().add(filled)) player.drop(filled, false);
        return empty;
    }
}
