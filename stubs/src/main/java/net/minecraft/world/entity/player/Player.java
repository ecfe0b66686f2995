// Stand-in for Minecraft's Player: profile, inventory-backed hands, abilities, menus and reach.
package net.minecraft.world.entity.player;

import java.util.Collection;
import java.util.List;
import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    /**
     * A plain field here, unlike Minecraft, where reach is read from the block interaction range
     * attribute.
     */
    private double blockInteractionRange = 4.5;

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.uuid = gameProfile.id();
        this.gameProfile = gameProfile;
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide(), this);
        this.containerMenu = inventoryMenu;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.name());
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public boolean hasInfiniteMaterials() {
        return abilities.instabuild;
    }

    public boolean isLocalPlayer() {
        return false;
    }

    @Override
    public boolean isLocalInstanceAuthoritative() {
        return isLocalPlayer();
    }

    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelectedItem() : inventory.getItem(Inventory.SLOT_OFFHAND);
    }

    @Override
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) inventory.setSelectedItem(stack);
        else inventory.setItem(Inventory.SLOT_OFFHAND, stack);
    }

    // Reach (the client copy of a player takes the server's).
    public double blockInteractionRange() {
        return blockInteractionRange;
    }

    public void setBlockInteractionRange(double range) {
        this.blockInteractionRange = range;
    }

    public boolean canInteractWithBlock(BlockPos pos, double extraRange) {
        double range = blockInteractionRange() + extraRange;
        return new AABB(pos).distanceToSqr(getEyePosition()) < range * range;
    }

    public boolean mayBuild() {
        return abilities.mayBuild;
    }

    /**
     * Ignores the position, face and stack; Minecraft also lets a player without build rights use
     * items whose adventure-mode rules allow the block.
     */
    public boolean mayUseItemAt(BlockPos pos, Direction face, ItemStack stack) {
        return abilities.mayBuild;
    }

    /**
     * Ignores the held tool; Minecraft also returns true when the selected item is a correct tool
     * for the block.
     */
    public boolean hasCorrectToolForDrops(BlockState state) {
        return !state.requiresCorrectToolForDrops();
    }

    // A left click on an entity: it is hurt by this player.
    public void attack(Entity target) {
        // Deals a fixed 1 damage; Minecraft computes it from attributes and the weapon.
        if (level() instanceof ServerLevel server) {
            target.hurtServer(server, new DamageSource(this), 1.0F);
        }
    }

    public InteractionResult interactOn(Entity entity, InteractionHand hand) {
        if (isSpectator()) return InteractionResult.PASS;
        ItemStack stack = getItemInHand(hand);
        int count = stack.getCount();
        // Only the entity's own interact runs; when that passes, Minecraft falls back to the held
        // item's interaction with a living target.
        InteractionResult result = entity.interact(this, hand);
        if (result.consumesAction() && hasInfiniteMaterials() && stack == getItemInHand(hand) && stack.getCount() < count) {
            stack.setCount(count);
        }
        return result.consumesAction() ? result : InteractionResult.PASS;
    }

    // Messages: kept by ServerPlayer, nothing here.
    public void displayClientMessage(Component message, boolean overlay) {
    }

    public void sendOverlayMessage(Component message) {
        displayClientMessage(message, true);
    }

    // Menus: ServerPlayer opens them for real.
    public OptionalInt openMenu(MenuProvider provider) {
        return OptionalInt.empty();
    }

    public void closeContainer() {
        containerMenu = inventoryMenu;
    }

    public void doCloseContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    public int awardRecipes(Collection<RecipeHolder<?>> recipes) {
        return 0;
    }

    public void triggerRecipeCrafted(RecipeHolder<?> recipe, List<ItemStack> items) {
    }

    public ItemEntity drop(ItemStack stack, boolean includeThrower) {
        if (stack.isEmpty()) return null;
        ItemEntity entity = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        level().addFreshEntity(entity);
        return entity;
    }

    public double getEyeY() {
        return getY() + getEyeHeight();
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        inventory.setSelectedSlot(input.getIntOr("SelectedItemSlot", 0));
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putInt("SelectedItemSlot", inventory.getSelectedSlot());
    }
}
