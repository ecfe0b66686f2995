// Stand-in for Minecraft's TooltipFlag: whether a tooltip shows advanced details.
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag NORMAL = new TooltipFlag() {};
}
