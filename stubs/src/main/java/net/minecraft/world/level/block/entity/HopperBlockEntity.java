// Stand-in for Minecraft's HopperBlockEntity: five slots; pushes one item into the container it faces and pulls one from above.
package net.minecraft.world.level.block.entity;

import java.util.stream.IntStream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike vanilla, saveAdditional and loadAdditional are not overridden, so the five stacks and the
 * cooldown are not written when the entity is saved.
 */
public class HopperBlockEntity extends BlockEntity implements Container {
    public static final int MOVE_ITEM_SPEED = 8;
    private final NonNullList<ItemStack> items = NonNullList.withSize(5, ItemStack.EMPTY);
    private int cooldown;

    public HopperBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.HOPPER, pos, state);
    }

    public static void pushItemsTick(Level level, BlockPos pos, BlockState state, HopperBlockEntity hopper) {
        if (--hopper.cooldown > 0) return;
        hopper.cooldown = 0;
        boolean moved = hopper.push(level, pos, state.getValue(HopperBlock.FACING));
        moved |= hopper.pull(level, pos);
        if (moved) {
            hopper.cooldown = MOVE_ITEM_SPEED;
            hopper.setChanged();
        }
    }

    private boolean push(Level level, BlockPos pos, Direction facing) {
        if (!(level.getBlockEntity(pos.relative(facing)) instanceof Container target)) return false;
        for (ItemStack stack : items) {
            if (!stack.isEmpty() && insert(target, stack.copyWithCount(1), facing.getOpposite())) {
                stack.shrink(1);
                return true;
            }
        }
        return false;
    }

    private boolean pull(Level level, BlockPos pos) {
        // Vanilla also sucks up item entities lying above the hopper and reaches entity containers
        // such as minecarts; this stub only pulls from a Container block entity above.
        if (!(level.getBlockEntity(pos.above()) instanceof Container source)) return false;
        for (int slot : slots(source, Direction.DOWN)) {
            ItemStack stack = source.getItem(slot);
            if (stack.isEmpty() || source instanceof WorldlyContainer worldly
                    && !worldly.canTakeItemThroughFace(slot, stack, Direction.DOWN)) continue;
            if (insert(this, stack.copyWithCount(1), Direction.UP)) {
                source.removeItem(slot, 1);
                return true;
            }
        }
        return false;
    }

    // One item goes onto the first slot open through the face that takes it: a matching stack with room, or an empty slot.
    private static boolean insert(Container target, ItemStack one, Direction face) {
        for (int slot : slots(target, face)) {
            if (!target.canPlaceItem(slot, one) || target instanceof WorldlyContainer worldly
                    && !worldly.canPlaceItemThroughFace(slot, one, face)) continue;
            ItemStack there = target.getItem(slot);
            if (there.isEmpty()) target.setItem(slot, one);
            else if (ItemStack.isSameItemSameComponents(there, one) && there.getCount() < target.getMaxStackSize(there)) there.grow(1);
            else continue;
            target.setChanged();
            return true;
        }
        return false;
    }

    private static int[] slots(Container container, Direction face) {
        return container instanceof WorldlyContainer worldly ? worldly.getSlotsForFace(face)
                : IntStream.range(0, container.getContainerSize()).toArray();
    }

    @Override public int getContainerSize() { return items.size(); }
    @Override public boolean isEmpty() { return items.stream().allMatch(ItemStack::isEmpty); }
    @Override public ItemStack getItem(int slot) { return items.get(slot); }
    @Override public ItemStack removeItem(int slot, int amount) { return ContainerHelper.removeItem(items, slot, amount); }
    @Override public ItemStack removeItemNoUpdate(int slot) { return ContainerHelper.takeItem(items, slot); }
    @Override public void setItem(int slot, ItemStack stack) { items.set(slot, stack); }
    @Override public boolean stillValid(Player player) { return Container.stillValidBlockEntity(this, player); }
    @Override public void clearContent() { items.clear(); }
}
