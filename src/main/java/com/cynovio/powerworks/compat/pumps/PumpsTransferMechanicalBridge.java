/*
 * Connects the electric motor block entity to the transfer pump's mechanical API. register always
 * checks the API version and work type, checks the reservation method signatures only for a quoted
 * candidate, and registers the motor as a provider once. findMachine resolves the pump in front of
 * the motor for the presence and connection queries, animationTarget and prepare. prepare
 * validates the bill's volume and energy and stores them in an Offer, and tryReserve and the
 * resulting Reservation insist that the API's reserved amount and energy keep matching those
 * stored values.
 */
package com.cynovio.powerworks.compat.pumps;

import com.cynovio.powerworks.compat.PumpsMechanicalIntegration;
import com.cynovio.powerworks.industry.ElectricMotorBlockEntity;
import com.cynovio.powerworks.industry.TransferPumpWorkContract;

import dev.rosenvik.pumpsandpistons.api.TransferPumpAutomationAccess;
import dev.rosenvik.pumpsandpistons.api.TransferPumpMechanicalAccess;
import dev.rosenvik.pumpsandpistons.block.TransferPumpBlock;
import dev.rosenvik.pumpsandpistons.block.entity.TransferPumpBlockEntity;
import dev.rosenvik.pumpsandpistons.block.entity.TransferPumpConfiguration;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

public final class PumpsTransferMechanicalBridge {
	private static final Identifier EXPECTED_WORK_TYPE =
		Identifier.fromNamespaceAndPath("pumps_and_pistons", "transfer_pump_stroke");

	private static TransferPumpMechanicalAccess.Registration registration;
	private static boolean preparedPure;

	private PumpsTransferMechanicalBridge() {
	}

	/**
	 * Synchronized so two callers cannot both pass the null check; preparedPure is written before
	 * the checks, so a call that throws still leaves it set.
	 */
	public static synchronized void register(boolean quotedCandidate) throws ReflectiveOperationException {
		if (registration != null) {
			return;
		}
		preparedPure = quotedCandidate;
		if (quotedCandidate
			&& (TransferPumpMechanicalAccess.Reservation.class.getMethod("validPure").getReturnType() != boolean.class
				|| TransferPumpMechanicalAccess.Reservation.class.getMethod("publish").getReturnType() != void.class)) {
			throw new IllegalStateException("Unsupported quoted transfer reservation contract");
		}
		// Read reflectively so the loaded API's value is checked rather than a compile-time constant.
		if (TransferPumpMechanicalAccess.class.getField("API_VERSION").getInt(null) != 1
			|| !EXPECTED_WORK_TYPE.equals(TransferPumpMechanicalAccess.WORK_TYPE)) {
			throw new IllegalStateException("Unsupported transfer mechanical API contract");
		}
		registration = TransferPumpMechanicalAccess.registerProvider(
			Identifier.fromNamespaceAndPath("powerworks", "electric_transfer_motor"),
			ElectricMotorBlockEntity.class,
			ElectricMotorBlockEntity::facing
		);
		if (registration == null) {
			throw new IllegalStateException("Transfer provider registration was not retained");
		}
	}

	private static TransferPumpBlockEntity findMachine(ElectricMotorBlockEntity motor) {
		// Yields null on a client level, off the server thread, or for a removed motor.
		if (!(motor.getLevel() instanceof ServerLevel level)
			|| level.getServer().isSameThread() == false
			|| motor.isRemoved()) {
			return null;
		}
		BlockPos target = motor.getBlockPos().relative(motor.facing());
		LevelChunk chunk = level.getChunkSource().getChunkNow(target.getX() >> 4, target.getZ() >> 4);
		BlockEntity entity =
			chunk == null ? null : chunk.getBlockEntity(target, LevelChunk.EntityCreationType.CHECK);
		// Besides the entity and state identity checks, the block must be a TransferPumpBlock, so
		// later reads of TransferPumpBlock.FACING apply to a transfer pump block.
		return entity instanceof TransferPumpBlockEntity pump
			&& !pump.isRemoved()
			&& chunk.getBlockState(target) == pump.getBlockState()
			&& pump.getBlockState().getBlock() instanceof TransferPumpBlock
				? pump
				: null;
	}

	/**
	 * Only asks whether a transfer pump sits in front, ignoring its facing and any connection.
	 */
	public static boolean hasAdjacentMachine(ElectricMotorBlockEntity motor) {
		return findMachine(motor) != null;
	}

	/**
	 * Also requires the pump's FACING to match the motor's facing and the API to report a
	 * connected source.
	 */
	public static boolean hasConnectedMachine(ElectricMotorBlockEntity motor) {
		TransferPumpBlockEntity pump = findMachine(motor);
		return pump != null
			&& pump.getBlockState().getValue(TransferPumpBlock.FACING) == motor.facing()
			&& TransferPumpMechanicalAccess.hasConnectedSource(pump);
	}

	/**
	 * Returns null unless the pump is configured, enabled, in MOTOR drive mode, has no manual
	 * operator, holds a motor consent, and faces the same way as the motor.
	 */
	public static PumpsMechanicalIntegration.TransferAnimationTarget animationTarget(ElectricMotorBlockEntity motor) {
		TransferPumpBlockEntity pump = findMachine(motor);
		if (pump == null
			|| !pump.isConfigured()
			|| !pump.isEnabled()
			|| pump.driveMode() != TransferPumpConfiguration.DriveMode.MOTOR
			|| pump.manualOperator() != null
			|| pump.motorConsent() == null
			|| pump.getBlockState().getValue(TransferPumpBlock.FACING) != motor.facing()) {
			return null;
		}
		BlockEntity source = pump.resolveMechanicalEndpoint(true);
		BlockEntity target = pump.resolveMechanicalEndpoint(false);
		// The level cast holds because findMachine returns a pump only when the motor's level is a
		// ServerLevel; the endpoint resolved with true is passed as source and the one resolved
		// with false as target.
		if (!TransferPumpAutomationAccess.permits(
			pump.motorConsent(),
			(ServerLevel)motor.getLevel(),
			pump,
			source,
			target
		)) {
			return null;
		}
		return new PumpsMechanicalIntegration.TransferAnimationTarget(
			pump,
			pump.getBlockState(),
			pump.configurationRevision()
		);
	}

	public static PumpsMechanicalIntegration.WorkOffer prepare(ElectricMotorBlockEntity motor) {
		TransferPumpBlockEntity pump = findMachine(motor);
		if (pump == null) {
			return null;
		}
		TransferPumpMechanicalAccess.WorkBill bill = TransferPumpMechanicalAccess.prepare(pump, motor);
		if (bill == null) {
			return null;
		}
		// Only the work type is checked here; the volume and energy pair goes through
		// TransferPumpWorkContract.validateOffer.
		if (!EXPECTED_WORK_TYPE.equals(bill.workType())) {
			throw new IllegalStateException("Unsupported transfer work type");
		}
		// Each bill value is read once, so the values validated are exactly the ones stored in the
		// Offer.
		int requestedMl = bill.requestedMl();
		long energyRequired = bill.energyRequired();
		TransferPumpWorkContract.validateOffer(requestedMl, energyRequired);
		return new Offer(bill, bill.gameTime(), requestedMl, energyRequired);
	}

	/**
	 * Holds the prepared volume, energy and game time, which every later match is made against,
	 * instead of reading the bill again.
	 */
	private record Offer(TransferPumpMechanicalAccess.WorkBill bill, long gameTime, int requestedMl,
		long energyRequired) implements PumpsMechanicalIntegration.WorkOffer {
		@Override
		public PumpsMechanicalIntegration.WorkKind kind() {
			return PumpsMechanicalIntegration.WorkKind.TRANSFER;
		}

		@Override
		public PumpsMechanicalIntegration.WorkReservation tryReserve() {
			TransferPumpMechanicalAccess.Reservation scope = TransferPumpMechanicalAccess.tryReserve(bill);
			if (scope == null) {
				return null;
			}
			// A granted reservation whose amount or energy fails matchesReservation against the
			// offer is closed before the exception, so it is not left open.
			if (!TransferPumpWorkContract.matchesReservation(
				requestedMl,
				energyRequired,
				scope.amountMl(),
				scope.energyRequired()
			)) {
				scope.close();
				throw new IllegalStateException("Reserved transfer quantity or price changed");
			}
			// Built from the offer's values, not the scope's, so later checks compare the scope
			// against what was offered.
			return new Reservation(scope, requestedMl, energyRequired);
		}
	}

	private record Reservation(
		TransferPumpMechanicalAccess.Reservation scope,
		int amountMl,
		long energyRequired
	) implements PumpsMechanicalIntegration.WorkReservation {
		@Override
		public boolean valid() {
			// Rechecks on each call that the scope's current amount and energy still match the
			// offered pair, so any change makes the reservation invalid.
			return scope.valid()
				&& TransferPumpWorkContract.matchesReservation(
					amountMl,
					energyRequired,
					scope.amountMl(),
					scope.energyRequired()
				);
		}

		@Override
		public boolean validPure() {
			// Without the pure preparation this reports true without consulting the scope.
			return !preparedPure || (scope.validPure()
				&& TransferPumpWorkContract.matchesReservation(
					amountMl,
					energyRequired,
					scope.amountMl(),
					scope.energyRequired()
				));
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
