/*
 * Server-side state for one circuit breaker: a current rating picked from five tier-specific
 * presets, a persisted configuration revision, a gate epoch, a trip flag and a per-tick overload
 * observation. Player actions (toggle, configure, open settings) pass a liveness, distance and
 * permission check first. Every change to the gate bumps the epoch and clears the observation, so
 * a GateSnapshot taken earlier stops matching and callers can detect the change.
 * observeProtection, fed with the current tick's observation, counts overloaded ticks and trips
 * the breaker. Saved fields are checked one by one on load, and anything malformed marks the
 * configuration invalid rather than being used.
 */
package com.cynovio.powerworks.block;

import com.mojang.serialization.Codec;
import com.cynovio.powerworks.access.NetworkAccessService;
import com.cynovio.powerworks.access.NetworkPermission;
import com.cynovio.powerworks.energy.CircuitBreakerProtection;
import com.cynovio.powerworks.energy.VoltageTier;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public final class CircuitBreakerBlockEntity extends PowerNodeBlockEntity {
   /**
    * Presets are indexed 0-4; index 2 is the default, giving 16 on LV and 64 on HV.
    */
   private static final int[] LV_RATINGS = new int[]{4, 8, 16, 24, 32};
   private static final int[] HV_RATINGS = new int[]{16, 32, 64, 96, 128};
   private int rating;
   private boolean invalidConfiguration;
   /**
    * Increments only on a successful configure that changes something; it is persisted and never
    * negative after load.
    */
   private long configRevision;
   /**
    * Not persisted; it advances on every gate change, including each load, so snapshots can tell
    * gate states apart.
    */
   private long gateEpoch;
   private boolean tripped;
   /**
    * -1 means there is no observation.
    */
   private long observationTick = -1L;
   private boolean observationValid;
   private long observedThroughput;
   private int overloadCount;

   public CircuitBreakerBlockEntity(BlockPos pos, BlockState state) {
      super(pos, state);
      this.rating = ratingPreset(2);
      // The trip flag starts from the block state, so a tripped block stays tripped for a new
      // entity.
      this.tripped = state.hasProperty(CircuitBreakerBlock.TRIPPED) && state.getValue(CircuitBreakerBlock.TRIPPED);
   }

   public int ratingPreset(int index) {
      if (index >= 0 && index < 5) {
         // Which table applies depends on the energy tier at call time.
         return (this.energy().tier() == VoltageTier.HV ? HV_RATINGS : LV_RATINGS)[index];
      } else {
         return -1;
      }
   }

   /**
    * Returns -1 when the configuration is invalid or the rating matches no preset of the current
    * tier.
    */
   public int selectedPreset() {
      if (this.invalidConfiguration) {
         return -1;
      } else {
         for (int i = 0; i < 5; i++) {
            if (this.ratingPreset(i) == this.rating) {
               return i;
            }
         }

         return -1;
      }
   }

   public int rating() {
      return this.rating;
   }

   public long configRevision() {
      return this.configRevision;
   }

   public boolean invalidConfiguration() {
      return this.invalidConfiguration;
   }

   public boolean masterOpen() {
      return (Boolean)this.getBlockState().getValue(CircuitBreakerBlock.OPEN);
   }

   public boolean tripped() {
      return this.tripped;
   }

   public boolean freshObservation() {
      // An observation counts as fresh only in its own tick or the next one: observed at tick 100,
      // it is fresh at 100 and 101 and stale at 102. A negative age is also treated as stale.
      if (this.level != null && this.observationTick >= 0L && this.observationValid) {
         long age = this.level.getGameTime() - this.observationTick;
         return age >= 0L && age <= 1L;
      } else {
         return false;
      }
   }

   public long observedThroughput() {
      return this.freshObservation() ? this.observedThroughput : 0L;
   }

   public int overloadTicks() {
      return this.freshObservation() ? this.overloadCount : 0;
   }

   /**
    * The observation must be fresh and share its tick with both the live metrics tick and the
    * stored metrics tick.
    */
   public boolean observationMatchesMetrics() {
      return this.freshObservation() && this.observationTick == this.liveMetricsTick() && this.observationTick == this.metrics().tick();
   }

   public CircuitBreakerProtection.State gateState() {
      return CircuitBreakerProtection.state(this.masterOpen(), this.tripped, this.invalidConfiguration, this.freshObservation());
   }

   /**
    * Current may pass only when the switch is closed, the breaker is not tripped and the
    * configuration is valid.
    */
   public boolean permitsConnection() {
      return !this.masterOpen() && !this.tripped && !this.invalidConfiguration;
   }

   public boolean liveBreaker() {
      // Treats the entity as live only on the server thread, while not removed, with a breaker
      // block still in place, and when the loaded chunk maps this position to this exact instance.
      // A detached or replaced entity object therefore fails the check.
      if (this.level instanceof ServerLevel server
         && server.getServer().isSameThread()
         && !this.isRemoved()
         && this.getBlockState().getBlock() instanceof CircuitBreakerBlock) {
         LevelChunk chunk = server.getChunkSource().getChunkNow(this.worldPosition.getX() >> 4, this.worldPosition.getZ() >> 4);
         return chunk != null && chunk.getBlockEntities().get(this.worldPosition) == this;
      } else {
         return false;
      }
   }

   private boolean mayUse(ServerPlayer actor, NetworkPermission permission) {
      // The actor must be in the same level, not a spectator, and within 8 blocks of the block
      // centre (64 is 8 squared), besides holding the permission.
      return actor.level() == this.level
         && !actor.isSpectator()
         && this.liveBreaker()
         && actor.distanceToSqr(Vec3.atCenterOf(this.worldPosition)) <= 64.0
         && NetworkAccessService.permits(actor.level(), this, actor.getUUID(), permission);
   }

   public boolean canManage(ServerPlayer actor) {
      return this.mayUse(actor, NetworkPermission.MANAGE);
   }

   public boolean openSettings(ServerPlayer actor) {
      if (!this.canManage(actor)) {
         return false;
      } else {
         actor.openMenu(
            new SimpleMenuProvider(
               (id, inventory, player) -> new CircuitBreakerMenu(id, inventory, this), Component.translatable("gui.powerworks.breaker.title")
            )
         );
         // Success means the menu really became the player's open container.
         return actor.containerMenu instanceof CircuitBreakerMenu;
      }
   }

   public boolean configure(ServerPlayer actor, int preset) {
      int requested = this.ratingPreset(preset);
      // An out-of-range preset gives -1 and is rejected here, before the permission check.
      if (requested <= 0 || !this.canManage(actor)) {
         return false;
      } else if (this.rating == requested && !this.invalidConfiguration) {
         // Reselecting the current valid rating succeeds without bumping the revision or the
         // epoch.
         return true;
      } else if (this.configRevision == Long.MAX_VALUE || this.gateEpoch == Long.MAX_VALUE) {
         return false;
      } else {
         this.rating = requested;
         this.invalidConfiguration = false;
         this.configRevision++;
         this.markGateChanged();
         this.resetObservation();
         this.setChanged();
         return true;
      }
   }

   public boolean toggleMaster(ServerPlayer actor) {
      if (!this.mayUse(actor, NetworkPermission.OPERATE)) {
         return false;
      } else {
         boolean open = !this.masterOpen();
         // Resetting a tripped breaker always leaves it closed
         if (this.tripped) {
            this.tripped = false;
            open = false;
         }

         this.markGateChanged();
         this.resetObservation();
         // Flag 3 both updates neighbours and sends the change to clients; OPEN and TRIPPED are
         // written together so the block state matches the fields.
         this.level
            .setBlock(this.worldPosition, this.getBlockState().setValue(CircuitBreakerBlock.OPEN, open).setValue(CircuitBreakerBlock.TRIPPED, this.tripped), 3);
         this.setChanged();
         return true;
      }
   }

   /**
    * Overrides any loaded configuration, so a newly placed breaker always starts at preset 2,
    * revision 0, closed, untripped and valid.
    */
   public void initializePlacedBreaker() {
      if (this.liveBreaker()) {
         this.rating = this.ratingPreset(2);
         this.configRevision = 0L;
         this.invalidConfiguration = false;
         this.tripped = false;
         this.markGateChanged();
         this.resetObservation();
         this.level
            .setBlock(
               this.worldPosition, this.getBlockState().setValue(CircuitBreakerBlock.OPEN, false).setValue(CircuitBreakerBlock.TRIPPED, false), 3
            );
         this.setChanged();
      }
   }

   private void resetObservation() {
      this.observationTick = -1L;
      this.observationValid = false;
      this.observedThroughput = 0L;
      this.overloadCount = 0;
      // Also clears the parent's metrics, with -1 as the reset tick.
      this.resetMetrics(-1L);
   }

   public void invalidateObservation() {
      this.resetObservation();
   }

   /**
    * Because the epoch changes on every gate change, a snapshot taken before the change never
    * equals one taken after it.
    */
   private void markGateChanged() {
      // An exhausted epoch counter marks the configuration invalid instead of wrapping
      if (this.gateEpoch == Long.MAX_VALUE) {
         this.invalidConfiguration = true;
      } else {
         this.gateEpoch++;
      }
   }

   public void observeProtection(CircuitBreakerProtection.Observation observation) {
      // Only an observation stamped with the current game tick is accepted; a null, late or early
      // one wipes the observation state instead.
      if (!this.liveBreaker() || observation == null || observation.tick() != this.level.getGameTime()) {
         this.resetObservation();
      } else {
         boolean enabled = this.permitsConnection();
         // While the gate blocks current the overload count stays at 0, so overload ticks from
         // before an open or trip never carry over.
         int next = enabled
            ? CircuitBreakerProtection.nextCount(this.observationTick, this.overloadCount, observation, this.rating)
            : 0;
         this.observationTick = observation.tick();
         this.observationValid = observation.valid();
         // Throughput from an invalid observation is stored as 0.
         this.observedThroughput = observation.valid() ? observation.actualThroughput() : 0L;
         this.overloadCount = next;
         // Trip after 40 consecutive overloaded ticks
         if (enabled && next >= CircuitBreakerProtection.OVERLOAD_TICKS) {
            this.tripped = true;
            this.markGateChanged();
            // The count restarts at 0 once the breaker trips, so closing it again needs a full new
            // run of overloaded ticks before it trips again.
            this.overloadCount = 0;
            this.level
               .setBlock(this.worldPosition, this.getBlockState().setValue(CircuitBreakerBlock.TRIPPED, true), 3);
            this.setChanged();
            this.level
               .playSound(null, this.worldPosition, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.65F, 0.65F);
         }
      }
   }

   public CircuitBreakerBlockEntity.GateSnapshot snapshotGate() {
      // The epoch is included, so going through a change and back to the same values still gives
      // an unequal snapshot.
      return new CircuitBreakerBlockEntity.GateSnapshot(this.rating, this.invalidConfiguration, this.configRevision, this.gateEpoch, this.masterOpen(), this.tripped);
   }

   public boolean gateSnapshotUnchanged(CircuitBreakerBlockEntity.GateSnapshot snapshot) {
      // A null snapshot or a breaker that is no longer live always counts as changed.
      return snapshot != null && this.liveBreaker() && snapshot.equals(this.snapshotGate());
   }

   @Override
   public void serverTick() {
      // Brings the block's TRIPPED property back in line with the field, for example when load
      // read a trip that the block state lacked; flag 2 sends the change to clients without a
      // neighbour update.
      if (this.liveBreaker() && this.getBlockState().getValue(CircuitBreakerBlock.TRIPPED) != this.tripped) {
         this.level.setBlock(this.worldPosition, this.getBlockState().setValue(CircuitBreakerBlock.TRIPPED, this.tripped), 2);
      }

      super.serverTick();
   }

   protected void loadAdditional(ValueInput input) {
      // Defaults are set first, so data with none of the breaker keys loads as a valid preset-2
      // breaker at revision 0.
      super.loadAdditional(input);
      this.rating = this.ratingPreset(2);
      this.configRevision = 0L;
      this.invalidConfiguration = false;
      this.tripped = this.getBlockState().getValue(CircuitBreakerBlock.TRIPPED);
      // Any breaker key at all, even a malformed one, switches on full validation.
      boolean present = List.of(
            "CircuitBreakerVersion", "CircuitBreakerRating", "CircuitBreakerRevision", "CircuitBreakerInvalid", "CircuitBreakerTripped"
         )
         .stream()
         .anyMatch(key -> input.read(key, Codec.PASSTHROUGH).isPresent());
      if (present) {
         int savedRating = input.getIntOr("CircuitBreakerRating", -1);
         long revision = input.getLongOr("CircuitBreakerRevision", -1L);
         Optional<Boolean> savedTrip = input.read("CircuitBreakerTripped", Codec.BOOL);
         Optional<Boolean> savedInvalid = input.read("CircuitBreakerInvalid", Codec.BOOL);
         boolean validRating = false;

         for (int i = 0; i < 5; i++) {
            // The saved rating must equal one of the five presets of the current tier, so an LV
            // rating of 64 is not valid on an LV breaker.
            validRating |= savedRating == this.ratingPreset(i);
         }

         // Any missing, mistyped or out-of-range saved field marks the configuration invalid
         this.invalidConfiguration = !typed(input, "CircuitBreakerVersion", IntTag.class)
            || !typed(input, "CircuitBreakerRating", IntTag.class)
            || !typed(input, "CircuitBreakerRevision", LongTag.class)
            || input.getIntOr("CircuitBreakerVersion", -1) != 1
            || !validRating
            || revision < 0L
            || !typedBoolean(input, "CircuitBreakerTripped")
            || !typedBoolean(input, "CircuitBreakerInvalid")
            || savedTrip.isEmpty()
            || savedInvalid.isEmpty()
            || savedInvalid.orElse(true);
         // An unusable rating falls back to preset 2, but the configuration stays flagged invalid.
         this.rating = validRating ? savedRating : this.ratingPreset(2);
         this.configRevision = Math.max(0L, revision);
         // The trip flag is ORed with the block state, so either source being tripped keeps the
         // breaker tripped.
         this.tripped |= savedTrip.orElse(false);
      }

      // Loading always clears the observation and advances the epoch, so snapshots taken before
      // the load stop matching.
      this.resetObservation();
      this.markGateChanged();
   }

   private static boolean typed(ValueInput input, String key, Class<?> type) {
      // Checks the exact tag class of the raw stored value, so a rating saved as a different
      // numeric tag type fails.
      return input.read(key, Codec.PASSTHROUGH).map(value -> type.isInstance(value.getValue())).orElse(false);
   }

   private static boolean typedBoolean(ValueInput input, String key) {
      // Only a byte tag holding 0 or 1 counts as a boolean; a byte of 2 fails.
      return input.read(key, Codec.PASSTHROUGH)
         .map(value -> value.getValue() instanceof ByteTag tag && (tag.byteValue() == 0 || tag.byteValue() == 1))
         .orElse(false);
   }

   protected void saveAdditional(ValueOutput output) {
      super.saveAdditional(output);
      // Version 1 is the only version that loadAdditional accepts.
      output.putInt("CircuitBreakerVersion", 1);
      output.putInt("CircuitBreakerRating", this.rating);
      output.putLong("CircuitBreakerRevision", this.configRevision);
      output.putBoolean("CircuitBreakerInvalid", this.invalidConfiguration);
      output.putBoolean("CircuitBreakerTripped", this.tripped);
   }

   @Override
   public void removeComponentsFromTag(ValueOutput output) {
      super.removeComponentsFromTag(output);

      // Strips all five breaker keys whenever the parent strips its own.
      for (String key : List.of("CircuitBreakerVersion", "CircuitBreakerRating", "CircuitBreakerRevision", "CircuitBreakerInvalid", "CircuitBreakerTripped")) {
         output.discard(key);
      }
   }

   /**
    * equals compares all six fields, which is what gateSnapshotUnchanged relies on.
    */
   public record GateSnapshot(int rating, boolean invalid, long revision, long epoch, boolean masterOpen, boolean tripped) {
   }
}
