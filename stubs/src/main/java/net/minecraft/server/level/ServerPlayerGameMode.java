// Stand-in for Minecraft's ServerPlayerGameMode: a player's game type and actions, with Fabric's hooks where Fabric places them.
package net.minecraft.server.level;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() {
        return gameModeForPlayer;
    }

    public boolean isCreative() {
        return gameModeForPlayer == GameType.CREATIVE;
    }

    // Sets the game type and the abilities it implies.
    public boolean changeGameModeForPlayer(GameType type) {
        if (type == gameModeForPlayer) return false;
        gameModeForPlayer = type;
        var abilities = player.getAbilities();
        abilities.instabuild = type == GameType.CREATIVE;
        // Only these two abilities change; the game also sets flight permission and
        // invulnerability, makes spectators fly, and broadcasts the new mode to all players.
        abilities.mayBuild = type == GameType.SURVIVAL || type == GameType.CREATIVE;
        return true;
    }

    // Right click on a block: UseBlockCallback, then the block (with the item, then empty-handed),
    // then the item's useOn (a BlockItem places its block).
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        InteractionResult callback = UseBlockCallback.EVENT.invoker().interact(player, level, hand, hit);
        if (callback != InteractionResult.PASS) return callback;
        BlockPos pos = hit.getBlockPos();
        BlockState state = level.getBlockState(pos);
        if (gameModeForPlayer == GameType.SPECTATOR) {
            MenuProvider provider = state.getMenuProvider(level, pos);
            if (provider != null) {
                player.openMenu(provider);
                return InteractionResult.CONSUME;
            }
            return InteractionResult.PASS;
        }
        boolean holding = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        boolean suppressBlock = player.isSecondaryUseActive() && holding;
        if (!suppressBlock) {
            InteractionResult result = state.useItemOn(player.getItemInHand(hand), level, player, hand, hit);
            if (result.consumesAction()) return result;
            if (result instanceof InteractionResult.TryEmptyHandInteraction && hand == InteractionHand.MAIN_HAND) {
                InteractionResult empty = state.useWithoutItem(level, player, hit);
                if (empty.consumesAction()) return empty;
            }
        }
        // There is no item cooldown check here, unlike the game, which skips useOn for an item on
        // cooldown.
        if (stack.isEmpty()) return InteractionResult.PASS;
        UseOnContext context = new UseOnContext(player, hand, hit);
        if (isCreative()) {
            int count = stack.getCount();
            InteractionResult result = stack.useOn(context);
            stack.setCount(count);
            return result;
        }
        return stack.useOn(context);
    }

    // Right click in the air: UseItemCallback, then the item's use.
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        InteractionResult callback = UseItemCallback.EVENT.invoker().interact(player, level, hand);
        if (callback != InteractionResult.PASS) return callback;
        // The game also returns PASS for an item on cooldown and puts a Success result's
        // transformed item into the hand; both are skipped here.
        if (gameModeForPlayer == GameType.SPECTATOR) return InteractionResult.PASS;
        int count = stack.getCount();
        InteractionResult result = stack.use(level, player, hand);
        if (stack.getCount() == count || result instanceof InteractionResult.Fail) return result;
        if (isCreative() && !stack.isEmpty()) stack.setCount(count);
        if (stack.isEmpty()) player.setItemInHand(hand, ItemStack.EMPTY);
        return result;
    }

    // Breaking a block: PlayerBlockBreakEvents.BEFORE (false cancels and fires CANCELED), removal,
    // AFTER, then drops (not in creative, and only with a correct tool when the block needs one).
    public boolean destroyBlock(BlockPos pos) {
        Level level = player.level();
        BlockState state = level.getBlockState(pos);
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (!PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(level, player, pos, state, blockEntity)) {
            PlayerBlockBreakEvents.CANCELED.invoker().onBlockBreakCanceled(level, player, pos, state, blockEntity);
            return false;
        }
        // The game also refuses when the held item can't break blocks or the block is a
        // game-master block the player may not use.
        if (state.isAir() || !player.getAbilities().mayBuild) return false;
        Block block = state.getBlock();
        BlockState destroyed = block.playerWillDestroy(level, pos, state, player);
        boolean removed = level.removeBlock(pos, false);
        if (removed) {
            PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(level, player, pos, state, blockEntity);
            block.destroy(level, pos, destroyed);
        }
        if (isCreative()) return true;
        // The tool's mineBlock is never called, so it takes no wear, unlike the game.
        ItemStack tool = player.getMainHandItem();
        boolean correctTool = player.hasCorrectToolForDrops(destroyed);
        if (removed && correctTool) block.playerDestroy(level, player, pos, destroyed, blockEntity, tool.copy());
        return true;
    }

    // Right click on an entity: UseEntityCallback, then the entity's interact.
    public InteractionResult interactEntity(Entity entity, InteractionHand hand) {
        InteractionResult callback = UseEntityCallback.EVENT.invoker().interact(player, player.level(), hand, entity,
                new EntityHitResult(entity, entity.position()));
        if (callback != InteractionResult.PASS) return callback;
        return player.interactOn(entity, hand);
    }
}
