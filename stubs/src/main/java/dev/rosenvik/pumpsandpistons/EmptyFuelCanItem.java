// Stand-in for Pumps and Pistons' EmptyFuelCanItem: an empty jerry can.
package dev.rosenvik.pumpsandpistons;

import net.minecraft.world.item.Item;

public class EmptyFuelCanItem extends Item {
    public EmptyFuelCanItem(Properties properties) {
        super(properties);
    }
}
