/*
 * Connects the electric motor block entity to the pumpjack's mechanical API. register registers
 * the motor as a provider once, and it checks the API version, work type and reservation method
 * signatures beforehand only when a quoted profile is requested. prepare finds the pumpjack in
 * front of the motor, accepts a bill with a positive requested volume, and wraps it in an Offer
 * that copies the volumetric flag. The Offer prices energy, reserves, and wraps the result in a
 * Reservation carrying the reserved amount and its price; legacy work costs a flat 8 and skips the
 * pure checks.
 */
package com.cynovio.powerworks.compat.pumps;

import com.cynovio.powerworks.compat.PumpsMechanicalIntegration;
import com.cynovio.powerworks.industry.ElectricMotorBlockEntity;
import com.cynovio.powerworks.industry.PumpjackWorkContract;

import dev.rosenvik.pumpsandpistons.api.PumpjackMechanicalAccess;
import dev.rosenvik.pumpsandpistons.block.PumpjackBlock;
import dev.rosenvik.pumpsandpistons.block.entity.PumpjackBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

public final class PumpsMechanicalBridge {
	private static final Identifier EXPECTED_WORK_TYPE =
		Identifier.fromNamespaceAndPath("pumps_and_pistons", "pumpjack_extraction_tick");

	/**
	 * Non-null after a successful register, which then returns early on every later call.
	 */
	private static PumpjackMechanicalAccess.Registration registration;
	private static boolean volumetric;

	private PumpsMechanicalBridge() {
	}

	public static synchronized void register(boolean quotedProfile) throws ReflectiveOperationException {
		if (registration != null) {
			return;
		}
		volumetric = quotedProfile;
		// API_VERSION is read reflectively so the loaded API's value is checked rather than a compile-time constant.
		if (quotedProfile
			&& (
				PumpjackMechanicalAccess.class.getField("API_VERSION").getInt(null) != 1
					|| !EXPECTED_WORK_TYPE.equals(PumpjackMechanicalAccess.WORK_TYPE)
					|| PumpjackMechanicalAccess.Reservation.class.getMethod("validPure").getReturnType() != boolean.class
					|| PumpjackMechanicalAccess.Reservation.class.getMethod("publish").getReturnType() != void.class
			)) {
			throw new IllegalStateException("Unsupported quoted pumpjack reservation contract");
		}
		registration = PumpjackMechanicalAccess.registerProvider(
			Identifier.fromNamespaceAndPath("powerworks", "electric_motor"),
			ElectricMotorBlockEntity.class,
			ElectricMotorBlockEntity::facing
		);
		if (registration == null) {
			throw new IllegalStateException("Pumpjack provider registration was not retained");
		}
	}

	private static PumpjackBlockEntity findMachine(ElectricMotorBlockEntity motor) {
		if (!(motor.getLevel() instanceof ServerLevel level) || motor.isRemoved()) {
			return null;
		}
		BlockPos target = motor.getBlockPos().relative(motor.facing());
		LevelChunk chunk = level.getChunkSource().getChunkNow(target.getX() >> 4, target.getZ() >> 4);
		BlockEntity entity =
			chunk == null ? null : chunk.getBlockEntity(target, LevelChunk.EntityCreationType.CHECK);
		// The chunk's current state must be the same instance the entity holds, so a pumpjack
		// whose block state has changed is rejected.
		return entity instanceof PumpjackBlockEntity pumpjack
			&& !pumpjack.isRemoved()
			&& chunk.getBlockState(target) == pumpjack.getBlockState()
				? pumpjack
				: null;
	}

	public static boolean hasConnectedMachine(ElectricMotorBlockEntity motor) {
		PumpjackBlockEntity machine = findMachine(motor);
		// Requires the pumpjack's FACING to equal the motor's facing and the API to report a
		// connected source.
		return machine != null
			&& machine.getBlockState().getValue(PumpjackBlock.FACING)
				== motor.facing()
			&& PumpjackMechanicalAccess.hasConnectedSource(machine);
	}

	public static PumpsMechanicalIntegration.WorkOffer prepare(ElectricMotorBlockEntity motor) {
		PumpjackBlockEntity machine = findMachine(motor);
		if (machine == null) {
			return null;
		}
		PumpjackMechanicalAccess.WorkBill bill = PumpjackMechanicalAccess.prepare(machine, motor);
		if (bill == null) {
			return null;
		}
		// A bill of another work type or with a requested volume of zero or less throws rather
		// than returning null.
		if (!EXPECTED_WORK_TYPE.equals(bill.workType()) || bill.requestedMl() <= 0) {
			throw new IllegalStateException("Unsupported mechanical work bill");
		}
		// The flag is copied into each Offer, so its pricing and pure checks follow the value held
		// at prepare time.
		return new Offer(bill, volumetric);
	}

	private record Offer(PumpjackMechanicalAccess.WorkBill bill, boolean quoted)
		implements PumpsMechanicalIntegration.WorkOffer {
		@Override
		public long gameTime() {
			return bill.gameTime();
		}

		@Override
		public int requestedMl() {
			return bill.requestedMl();
		}

		@Override
		public PumpsMechanicalIntegration.WorkProfile profile() {
			return quoted
				? PumpsMechanicalIntegration.WorkProfile.PUMPJACK_VOLUME
				: PumpsMechanicalIntegration.WorkProfile.LEGACY;
		}

		@Override
		public long energyRequired() {
			// Legacy work costs a flat 8 whatever the volume; quoted work is priced from
			// requestedMl by PumpjackWorkContract.
			return quoted ? PumpjackWorkContract.energyRequired(requestedMl()) : 8L;
		}

		@Override
		public PumpsMechanicalIntegration.WorkReservation tryReserve() {
			PumpjackMechanicalAccess.Reservation reservation = PumpjackMechanicalAccess.tryReserve(bill);
			if (reservation == null) {
				return null;
			}
			// Any failure after the API granted a reservation closes it before rethrowing, so a
			// rejected reservation is not left open.
			try {
				int amount = reservation.amountMl();
				// The reserved amount may be smaller than requested but not zero or larger, e.g.
				// with 1000 requested, 400 is accepted and priced on 400, while 0 or 1200 throws.
				if (amount <= 0 || amount > bill.requestedMl()) {
					throw new IllegalStateException("Invalid pumpjack reservation quantity");
				}
				return new Reservation(
					reservation,
					amount,
					quoted ? PumpjackWorkContract.energyRequired(amount) : 8L,
					quoted
				);
			} catch (RuntimeException | Error failure) {
				reservation.close();
				throw failure;
			}
		}
	}

	private record Reservation(
		PumpjackMechanicalAccess.Reservation scope,
		int amountMl,
		long energyRequired,
		boolean quoted
	) implements PumpsMechanicalIntegration.WorkReservation {
		@Override
		public boolean valid() {
			return scope.valid();
		}

		@Override
		public boolean validPure() {
			// Quoted reservations also require the scope's current amount to still equal the
			// amount captured and priced at reservation time.
			return !quoted || (scope.validPure() && scope.amountMl() == amountMl);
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
			if (quoted) {
				scope.publish();
			}
		}
	}
}
