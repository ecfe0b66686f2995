/*
 * Static helpers that keep battery bank controllers and their battery modules consistent on the
 * server. prepare clears module claims that a loaded controller no longer backs, lets every bank
 * controller in the live node map prepare, then drops claimed or unresolved battery modules from
 * that map. modulePlaced and the block-break hook from register both end in rebuild calls on the
 * affected controllers. Every lookup goes through getChunkNow, so these helpers never load a
 * chunk.
 */
package com.cynovio.powerworks.bank;

import com.cynovio.powerworks.block.PowerNodeBlock;
import com.cynovio.powerworks.block.PowerNodeBlockEntity;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

public final class BatteryBankService {
   private BatteryBankService() {
   }

   /**
    * Block coordinates shift right by 4 to give chunk coordinates, flooring for negatives (x = -1
    * gives chunk -1, x = 17 gives chunk 1); getChunkNow yields null for a chunk that is not
    * loaded.
    */
   public static boolean chunkLoaded(ServerLevel level, BlockPos pos) {
      return level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null;
   }

   public static BlockEntity loaded(ServerLevel level, BlockPos pos) {
      LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
      return chunk == null ? null : chunk.getBlockEntity(pos, LevelChunk.EntityCreationType.CHECK);
   }

   /**
    * Reads only the chunk's block-entity map, so it returns exactly the instance registered at
    * pos, or null.
    */
   static BlockEntity loadedPure(ServerLevel level, BlockPos pos) {
      LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
      return chunk == null ? null : chunk.getBlockEntities().get(pos);
   }

   public static void prepare(ServerLevel level, Map<BlockPos, PowerNodeBlockEntity> live) {
      // Drop claims whose loaded controller no longer owns the module
      for (PowerNodeBlockEntity module : List.copyOf(live.values())) {
         if (module.kind() == PowerNodeBlock.Kind.BATTERY && !module.bankUnresolved() && module.bankControllerId() != null) {
            BlockPos ownerPos = module.bankControllerPos();
            if (chunkLoaded(level, ownerPos)) {
               BlockEntity owner = loaded(level, ownerPos);
               // A claim survives if the owner is a bank still resolving membership, or a bank
               // whose id matches the module's stored controller id; anything else, including a
               // missing block entity, clears it.
               if (!(owner instanceof BatteryBankBlockEntity uncertain && uncertain.unresolvedMembership())
                  && (
                     !(owner instanceof BatteryBankBlockEntity bank) || !module.bankControllerId().equals(bank.bankId())
                  )) {
                  module.clearBankClaimQuietly();
                  module.setChanged();
               }
            }
         }
      }
      // Banks prepare only after stale claims are cleared, so they see the cleaned module state.
      for (PowerNodeBlockEntity node : live.values()) {
         if (node instanceof BatteryBankBlockEntity bank) {
            bank.prepare();
         }
      }
      // What remains in live are battery modules that are neither claimed nor unresolved, plus
      // every non-battery node.
      live.values().removeIf(node -> node.kind() == PowerNodeBlock.Kind.BATTERY && (node.bankControllerId() != null || node.bankUnresolved()));
   }

   public static void modulePlaced(ServerLevel level, PowerNodeBlockEntity module, ServerPlayer actor) {
      // A set, because one controller can be reached through more than one facing and slot.
      Set<BatteryBankBlockEntity> candidates = new HashSet<>();
      // Look for any bank controller whose slot layout would include this module
      for (Direction facing : Direction.Plane.HORIZONTAL) {
         for (int slot = 0; slot < 8; slot++) {
            // Slots 0-3 sit one to four blocks against the clockwise side of the facing, and slots
            // 4-7 repeat that one block lower; slot 5, for example, is two blocks along and one
            // down. The slotPosition check then confirms the controller really maps that slot to
            // this module.
            BlockPos possible = module.getBlockPos().relative(facing.getClockWise(), -(slot % 4 + 1)).below(slot / 4);
            BlockEntity entity = loaded(level, possible);
            if (entity instanceof BatteryBankBlockEntity bank && bank.slotPosition(slot).equals(module.getBlockPos())) {
               candidates.add(bank);
            }
         }
      }
      // Rebuilding in packed-position order makes the sequence the same regardless of set
      // iteration order.
      candidates.stream()
         .sorted(Comparator.comparingLong(bank -> bank.getBlockPos().asLong()))
         .forEach(bank -> bank.rebuild(actor));
   }

   public static void register() {
      // The block entity passed here is the one that stood at the broken position, so its claim
      // can still be read. Only the controller whose id still matches the claim is rebuilt.
      PlayerBlockBreakEvents.AFTER.register((world, player, pos, state, entity) -> {
         if (world instanceof ServerLevel server && player instanceof ServerPlayer actor) {
            if (entity instanceof PowerNodeBlockEntity module
               && module.kind() == PowerNodeBlock.Kind.BATTERY
               && module.bankControllerId() != null) {
               BlockEntity owner = loaded(server, module.bankControllerPos());
               if (owner instanceof BatteryBankBlockEntity bank && bank.bankId().equals(module.bankControllerId())) {
                  bank.rebuild(actor);
               }
            }
         }
      });
   }
}
