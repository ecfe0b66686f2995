/*
 * Block for LV and HV circuit breakers, carrying OPEN and TRIPPED state properties and a
 * CircuitBreakerBlockEntity. When a breaker is placed on the server, its entity is reset to its
 * default configuration. Using the block without an energy meter in either hand toggles the master
 * switch, or opens the settings menu while sneaking. The player gets an overlay message for denial
 * or for the new switch state.
 */
package com.cynovio.powerworks.block;

import com.cynovio.powerworks.item.EnergyMeterItem;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.BlockHitResult;

public final class CircuitBreakerBlock extends PowerNodeBlock {
   /**
    * OPEN set to true means the master switch is open, which blocks the connection in the entity's
    * permitsConnection.
    */
   public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
   /**
    * Mirrors the entity's tripped flag, so clients can show the tripped state.
    */
   public static final BooleanProperty TRIPPED = BooleanProperty.create("tripped");

   public CircuitBreakerBlock(BlockBehaviour.Properties properties, PowerNodeBlock.Kind kind) {
      super(properties, kind);
      // super has already run when this check fails, but only breaker kinds are ever accepted.
      if (kind != PowerNodeBlock.Kind.LV_BREAKER && kind != PowerNodeBlock.Kind.HV_BREAKER) {
         throw new IllegalArgumentException("Breaker kind required");
      } else {
         // A fresh breaker defaults to closed and untripped.
         this.registerDefaultState(this.stateDefinition.any().setValue(OPEN, false).setValue(TRIPPED, false));
      }
   }

   @Override
   protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
      // Both properties must be registered here for the setValue calls in the constructor to
      // succeed.
      builder.add(new Property[]{OPEN, TRIPPED});
   }

   @Override
   public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
      return new CircuitBreakerBlockEntity(pos, state);
   }

   @Override
   public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
      // Initialization runs only on the server, and only when the chunk is loaded and holds a
      // breaker entity at pos.
      if (level instanceof ServerLevel server) {
         LevelChunk chunk = server.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
         if (chunk != null && chunk.getBlockEntity(pos, LevelChunk.EntityCreationType.CHECK) instanceof CircuitBreakerBlockEntity node) {
            // This runs before super.setPlacedBy, so the reset happens before the parent's
            // placement handling.
            node.initializePlacedBreaker();
         }
      }
      super.setPlacedBy(level, pos, state, placer, stack);
   }

   @Override
   protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
      // Energy meters handle their own interaction with the breaker
      if (!(player.getMainHandItem().getItem() instanceof EnergyMeterItem) && !(player.getOffhandItem().getItem() instanceof EnergyMeterItem)) {
         // The client reports success without acting; the server makes the real decision.
         if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
         } else if (!(level instanceof ServerLevel server) || !(player instanceof ServerPlayer actor)) {
            return InteractionResult.FAIL;
         } else {
            LevelChunk chunk = server.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
            if (chunk != null && chunk.getBlockEntity(pos, LevelChunk.EntityCreationType.CHECK) instanceof CircuitBreakerBlockEntity node) {
               // Sneaking opens the settings menu, which needs MANAGE permission; a plain use
               // toggles the switch, which needs OPERATE permission.
               boolean accepted = actor.isShiftKeyDown() ? node.openSettings(actor) : node.toggleMaster(actor);
               if (!accepted) {
                  // Denial covers every failed check in the entity, including permission,
                  // distance, spectator mode and a stale entity.
                  actor.sendOverlayMessage(Component.translatable("message.powerworks.access_denied"));
                  return InteractionResult.FAIL;
               } else {
                  // masterOpen is read after the toggle, so the message reports the new state; a
                  // reset from tripped always reports closed.
                  if (!actor.isShiftKeyDown()) {
                     actor.sendOverlayMessage(
                        Component.translatable(node.masterOpen() ? "message.powerworks.breaker_open" : "message.powerworks.breaker_closed")
                     );
                  }
                  return InteractionResult.SUCCESS;
               }
            } else {
               // No breaker entity in a loaded chunk at pos means there is nothing to act on.
               return InteractionResult.FAIL;
            }
         }
      } else {
         // PASS leaves the interaction to the energy meter item.
         return InteractionResult.PASS;
      }
   }
}
