/*
 * Connects the electric heater block entity to the compact refinery's heat API. register checks
 * the loaded API's version and work type, checks the reservation method signatures when a quoted
 * candidate is requested, and registers the heater as a provider once. prepare uses findMachine to
 * locate the refinery in front of the heater and turns its work bill into an Offer, whose
 * tryReserve wraps the API reservation in a Reservation. The static preparedPure flag decides
 * whether validPure asks the API and whether publish forwards; until register sets it, validPure
 * returns true and publish does nothing.
 */
package com.cynovio.powerworks.compat.pumps;

import com.cynovio.powerworks.compat.PumpsHeatIntegration;
import com.cynovio.powerworks.industry.ElectricHeaterBlockEntity;

import dev.rosenvik.pumpsandpistons.api.RefineryHeatAccess;
import dev.rosenvik.pumpsandpistons.block.CompactRefineryBlock;
import dev.rosenvik.pumpsandpistons.block.entity.CompactRefineryBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

public final class PumpsHeatBridge {
	private static final Identifier EXPECTED_WORK_TYPE =
		Identifier.fromNamespaceAndPath("pumps_and_pistons", "refinery_process_tick");

	/**
	 * Non-null after a successful registration; register treats it as the done marker and returns
	 * early on later calls.
	 */
	private static RefineryHeatAccess.Registration registration;
	/**
	 * Written before the contract checks, so a register call that then throws still leaves the
	 * flag at the requested value.
	 */
	private static boolean preparedPure;

	private PumpsHeatBridge() {
	}

	public static synchronized void register(boolean quotedCandidate) throws ReflectiveOperationException {
		if (registration != null) {
			return;
		}
		preparedPure = quotedCandidate;
		// A missing validPure or publish method makes getMethod throw NoSuchMethodException, the
		// declared checked exception; a present method with another return type ends in
		// IllegalStateException instead.
		if (quotedCandidate
			&& (RefineryHeatAccess.Reservation.class.getMethod("validPure").getReturnType() != boolean.class
				|| RefineryHeatAccess.Reservation.class.getMethod("publish").getReturnType() != void.class)) {
			throw new IllegalStateException("Unsupported quoted refinery heat reservation contract");
		}
		// Read reflectively so the loaded API's value is checked rather than a compile-time constant.
		if (RefineryHeatAccess.class.getField("API_VERSION").getInt(null) != 1
			|| !EXPECTED_WORK_TYPE.equals(RefineryHeatAccess.WORK_TYPE)) {
			throw new IllegalStateException("Unsupported refinery heat API contract");
		}
		registration = RefineryHeatAccess.registerProvider(
			Identifier.fromNamespaceAndPath("powerworks", "electric_heater"),
			ElectricHeaterBlockEntity.class,
			ElectricHeaterBlockEntity::facing
		);
		if (registration == null) {
			throw new IllegalStateException("Refinery heat provider registration was not retained");
		}
	}

	private static CompactRefineryBlockEntity findMachine(ElectricHeaterBlockEntity heater) {
		// Yields null on a client level, off the server's own thread, or for a removed heater, so
		// the chunk lookups below run only on the server thread.
		if (!(heater.getLevel() instanceof ServerLevel level)
			|| level.getServer().isSameThread() == false
			|| heater.isRemoved()) {
			return null;
		}
		BlockPos target = heater.getBlockPos().relative(heater.facing());
		// getChunkNow returns only an already loaded chunk, so a target in an unloaded chunk gives
		// null instead of loading it; the shift floors block to chunk coordinates, e.g. x = -17
		// gives chunk -2.
		LevelChunk chunk = level.getChunkSource().getChunkNow(target.getX() >> 4, target.getZ() >> 4);
		BlockEntity entity =
			chunk == null ? null : chunk.getBlockEntity(target, LevelChunk.EntityCreationType.CHECK);
		// The chunk's current state must be the very instance the entity holds, so an entity whose
		// block has since changed state is rejected.
		return entity instanceof CompactRefineryBlockEntity refinery
			&& !refinery.isRemoved()
			&& chunk.getBlockState(target) == refinery.getBlockState()
				? refinery
				: null;
	}

	public static boolean hasConnectedMachine(ElectricHeaterBlockEntity heater) {
		CompactRefineryBlockEntity refinery = findMachine(heater);
		return refinery != null
			&& refinery.getBlockState().getBlock() instanceof CompactRefineryBlock
			&& refinery.getBlockState().getValue(CompactRefineryBlock.FACING) == heater.facing()
			&& RefineryHeatAccess.hasConnectedSource(refinery);
	}

	public static PumpsHeatIntegration.WorkOffer prepare(ElectricHeaterBlockEntity heater) {
		CompactRefineryBlockEntity refinery = findMachine(heater);
		if (refinery == null) {
			return null;
		}
		RefineryHeatAccess.WorkBill bill = RefineryHeatAccess.prepare(refinery, heater);
		if (bill == null) {
			return null;
		}
		// A null bill just means no offer, but a bill of another work type or with other than
		// exactly one process step throws.
		if (!EXPECTED_WORK_TYPE.equals(bill.workType()) || bill.processSteps() != 1) {
			throw new IllegalStateException("Unsupported refinery process work bill");
		}
		return new Offer(bill);
	}

	private record Offer(RefineryHeatAccess.WorkBill bill) implements PumpsHeatIntegration.WorkOffer {
		@Override
		public long gameTime() {
			return bill.gameTime();
		}

		@Override
		public String workType() {
			return "pumps_and_pistons:refinery_process_tick";
		}

		@Override
		public int processSteps() {
			return bill.processSteps();
		}

		@Override
		public boolean startsBatch() {
			return bill.startsBatch();
		}

		@Override
		public PumpsHeatIntegration.WorkReservation tryReserve() {
			RefineryHeatAccess.Reservation scope = RefineryHeatAccess.tryReserve(bill);
			return scope == null ? null : new Reservation(scope);
		}
	}

	private record Reservation(dev.rosenvik.pumpsandpistons.api.RefineryHeatAccess.Reservation scope)
		implements PumpsHeatIntegration.WorkReservation {
		@Override
		public int processSteps() {
			return scope.processSteps();
		}

		@Override
		public boolean valid() {
			return scope.valid();
		}

		@Override
		public boolean validPure() {
			// Without the pure preparation this reports true and never consults the scope.
			return !preparedPure || scope.validPure();
		}

		@Override
		public void commit() {
			scope.commit();
		}

		@Override
		public void close() {
			scope.close();
		}

		@Override
		public void publish() {
			if (preparedPure) {
				scope.publish();
			}
		}
	}
}
