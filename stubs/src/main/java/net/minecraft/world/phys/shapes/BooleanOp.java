// Stand-in for Minecraft's BooleanOp: how two shapes combine cell by cell.
package net.minecraft.world.phys.shapes;

@FunctionalInterface
public interface BooleanOp {
    BooleanOp AND = (a, b) -> a && b;
    BooleanOp OR = (a, b) -> a || b;

    boolean apply(boolean first, boolean second);
}
