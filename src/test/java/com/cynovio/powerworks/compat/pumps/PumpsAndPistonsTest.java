/*
 * Exercises the Powerworks side of the Pumps and Pistons fuel classes inside a Scene. It covers
 * jerry cans filling and draining a fuel generator, generators pulling from fuel pumps, and
 * transfer pumps moving fuel by hand or by motor. It also covers the electric motor paying battery
 * energy for each pumpjack or transfer stroke. Each test opens its own Scene in
 * try-with-resources, places blocks and advances ticks. It then reads tank amounts, stored energy,
 * status keys and the translation keys sent to the player.
 */
package com.cynovio.powerworks.compat.pumps;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.block.PowerNodeBlockEntity;
import com.cynovio.powerworks.compat.automobility.AutomobilityBridge;
import com.cynovio.powerworks.generation.CombustionGeneratorBlockEntity;
import com.cynovio.powerworks.generation.LiquidFuel;
import com.cynovio.powerworks.industry.ElectricMotorBlockEntity;
import com.cynovio.powerworks.testing.GameBoot;
import com.cynovio.powerworks.testing.Scene;
import dev.rosenvik.pumpsandpistons.FluidAmounts;
import dev.rosenvik.pumpsandpistons.FuelType;
import dev.rosenvik.pumpsandpistons.PumpsAndPistons;
import dev.rosenvik.pumpsandpistons.api.MachineTransferReservations;
import dev.rosenvik.pumpsandpistons.block.entity.FuelPumpBlockEntity;
import dev.rosenvik.pumpsandpistons.block.entity.PumpjackBlockEntity;
import dev.rosenvik.pumpsandpistons.block.entity.TransferPumpBlockEntity;
import dev.rosenvik.pumpsandpistons.block.entity.TransferPumpConfiguration.DriveMode;
import dev.rosenvik.pumpsandpistons.compat.automobility.api.NonLiquidEngineRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Pumps and Pistons on its stand-in (1.11.1+26.2, the admitted release pair): cans, fuel transfers, paid machine work. */
class PumpsAndPistonsTest {
    /**
     * The motor tests use these three positions in a row along x: battery at ORIGIN, motor at EAST
     * facing east, and the driven machine at MACHINE, so the motor stands between its power and
     * its load.
     */
    private static final BlockPos ORIGIN = new BlockPos(0, 65, 0);
    private static final BlockPos EAST = ORIGIN.east();
    private static final BlockPos MACHINE = ORIGIN.east(2);

    @Test
    void jerryCanFillsTheGeneratorAndSneakUseDrainsItIntoAnEmptyCan() {
        try (Scene scene = new Scene()) {
            scene.place(Powerworks.FUEL_GENERATOR, ORIGIN);
            CombustionGeneratorBlockEntity generator = scene.entity(ORIGIN);
            // The tank takes 8,000 of the can's 20,000.
            scene.use(scene.player, ORIGIN, Direction.UP, PumpsAndPistons.canFor(FuelType.DIESEL, 20_000), false);
            assertEquals(LiquidFuel.DIESEL, generator.liquidFuel());
            assertEquals(8_000, generator.liquidAmount());
            // 20,000 minus the 8,000 taken leaves 12,000 in the held can.
            assertEquals(12_000, FluidAmounts.get(scene.player.getMainHandItem()));

            // Sneak-use (last argument true) with an empty can reverses the flow: the whole 8,000
            // leaves the tank and the held item becomes a diesel can.
            scene.use(scene.player, ORIGIN, Direction.UP, new ItemStack(PumpsAndPistons.EMPTY_JERRY_CAN), true);
            ItemStack drained = scene.player.getMainHandItem();
            assertSame(PumpsAndPistons.DIESEL_JERRY_CAN, drained.getItem());
            assertEquals(8_000, FluidAmounts.get(drained));
            assertEquals(0, generator.liquidAmount());
            // Once the tank is empty its fuel type drops back to NONE as well.
            assertEquals(LiquidFuel.NONE, generator.liquidFuel());
            // One fuel-moved message per successful use, in order.
            assertEquals(List.of("message.powerworks.pumps_fuel_moved", "message.powerworks.pumps_fuel_moved"),
                    Scene.keys(scene.player));
        }
    }

    @Test
    void canTransfersMoveCrudeInTenMillilitreStepsAndRefuseAnotherFuelOrAHeldTank() {
        try (Scene scene = new Scene()) {
            scene.place(Powerworks.FUEL_GENERATOR, ORIGIN);
            CombustionGeneratorBlockEntity generator = scene.entity(ORIGIN);
            // 1,237 ml moves in whole 10 ml steps: 123 steps give 1,230, and the remaining 7 stay
            // in the can.
            scene.use(scene.player, ORIGIN, Direction.UP, PumpsAndPistons.crudeCanFor(1_237), false);
            assertEquals(1_230, generator.liquidAmount());
            assertEquals(7, FluidAmounts.get(scene.player.getMainHandItem()));
            // A petrol can neither fills a crude tank nor drains it.
            scene.use(scene.player, ORIGIN, Direction.UP, PumpsAndPistons.canFor(FuelType.GASOLINE, 500), false);
            scene.use(scene.player, ORIGIN, Direction.UP, PumpsAndPistons.canFor(FuelType.GASOLINE, 500), true);
            // The second gasoline can, the one now held, still has all 500.
            assertEquals(500, FluidAmounts.get(scene.player.getMainHandItem()));
            // Nor does any can while a P&P transfer holds the tank.
            MachineTransferReservations.hold(generator);
            // The release sits in finally so the reservation cannot outlast this use if it throws.
            try {
                scene.use(scene.player, ORIGIN, Direction.UP, PumpsAndPistons.crudeCanFor(1_000), false);
            } finally {
                MachineTransferReservations.release(generator);
            }
            assertEquals(1_000, FluidAmounts.get(scene.player.getMainHandItem()));
            assertEquals(1_230, generator.liquidAmount());
            assertEquals(LiquidFuel.CRUDE, generator.liquidFuel());
            // One moved message from the first crude fill, then one refusal each for the petrol
            // fill, the petrol drain and the crude fill made while the tank was held.
            assertEquals(List.of("message.powerworks.pumps_fuel_moved", "message.powerworks.pumps_fuel_no_transfer",
                    "message.powerworks.pumps_fuel_no_transfer", "message.powerworks.pumps_fuel_no_transfer"),
                    Scene.keys(scene.player));
        }
    }

    @Test
    void generatorPullsFuelFromAnAdjacentFuelPump() {
        try (Scene scene = new Scene()) {
            scene.place(Powerworks.FUEL_GENERATOR, ORIGIN);
            // The pump sits west of the generator and faces east, toward it.
            FuelPumpBlockEntity pump = scene.placed(PumpsAndPistons.FUEL_PUMP, ORIGIN.west(), Direction.EAST);
            pump.fill(FuelType.GASOLINE, 1_000);
            // Three ticks move 300 ml, 100 ml per tick, out of the pump's 1,000.
            scene.tick(3);
            CombustionGeneratorBlockEntity generator = scene.entity(ORIGIN);
            // Gasoline from the pump is stored as the generator's PETROL fuel.
            assertEquals(LiquidFuel.PETROL, generator.liquidFuel());
            assertEquals(300, generator.liquidAmount());
            assertEquals(700, pump.amountMl());
        }
    }

    @Test
    void generatorPullsNothingWhileOffOrHoldingAnotherFuel() {
        try (Scene scene = new Scene()) {
            BlockPos off = ORIGIN;
            BlockPos diesel = ORIGIN.south(3);
            scene.place(Powerworks.FUEL_GENERATOR, off);
            // A plain use switches this generator off before any pump is placed.
            scene.use(off, false);
            scene.place(Powerworks.FUEL_GENERATOR, diesel);
            scene.use(scene.player, diesel, Direction.UP, PumpsAndPistons.canFor(FuelType.DIESEL, 100), false);
            // Each generator gets its own gasoline pump on its west side, facing it.
            for (BlockPos generator : List.of(off, diesel)) {
                FuelPumpBlockEntity pump = scene.placed(PumpsAndPistons.FUEL_PUMP, generator.west(), Direction.EAST);
                pump.fill(FuelType.GASOLINE, 1_000);
            }
            scene.tick(3);
            // The switched-off generator took nothing in three ticks.
            assertEquals(0, scene.<CombustionGeneratorBlockEntity>entity(off).liquidAmount());
            CombustionGeneratorBlockEntity held = scene.entity(diesel);
            // The diesel generator keeps exactly its 100 ml of diesel, with no gasoline added.
            assertEquals(LiquidFuel.DIESEL, held.liquidFuel());
            assertEquals(100, held.liquidAmount());
        }
    }

    @Test
    void manualTransferPumpDrawsFuelOutOfTheGenerator() {
        try (Scene scene = new Scene()) {
            // Seen along the pump's facing (east), the source is on its left (north), the target on its right.
            scene.place(Powerworks.FUEL_GENERATOR, EAST.north());
            scene.use(scene.player, EAST.north(), Direction.UP, PumpsAndPistons.canFor(FuelType.DIESEL, 2_000), false);
            TransferPumpBlockEntity transfer = scene.placed(PumpsAndPistons.TRANSFER_PUMP, EAST, Direction.EAST);
            FuelPumpBlockEntity target = scene.placed(PumpsAndPistons.FUEL_PUMP, EAST.south(), Direction.EAST);
            // Manual drive is configured with the player's UUID; the plain use on the pump that
            // follows performs one stroke.
            transfer.configure(DriveMode.MANUAL, scene.player.getUUID());
            scene.use(EAST, false);
            // One manual stroke moved 500 ml: the generator drops from 2,000 to 1,500 and the fuel
            // pump on the right receives it as diesel.
            assertEquals(1_500, scene.<CombustionGeneratorBlockEntity>entity(EAST.north()).liquidAmount());
            assertEquals(FuelType.DIESEL, target.fuelType());
            assertEquals(500, target.amountMl());
        }
    }

    @Test
    void poweredMotorDrivesThePumpjackAndPaysForEachStroke() {
        try (Scene scene = new Scene()) {
            PowerNodeBlockEntity battery = scene.battery(ORIGIN, 10_000);
            scene.place(scene.player, Powerworks.ELECTRIC_MOTOR, EAST, Direction.EAST);
            PumpjackBlockEntity pumpjack = scene.placed(PumpsAndPistons.PUMPJACK, MACHINE, Direction.EAST);
            // Each of the five ticks gives one stroke.
            scene.tick(5);
            // 100 ml a stroke at 80 energy per litre.
            assertEquals(500, pumpjack.crudeAmountMl());
            // 0.1 l × 80 = 8 energy per stroke, so five strokes draw 40 from the battery.
            assertEquals(10_000 - 5 * 8, battery.energy().stored());
            assertEquals("pumpjack_running", scene.<ElectricMotorBlockEntity>entity(EAST).statusKey());
        }
    }

    @Test
    void poweredMotorDrivesTheTransferPumpOnlyOnceItIsSetToMotorDrive() {
        try (Scene scene = new Scene()) {
            PowerNodeBlockEntity battery = scene.battery(ORIGIN, 10_000);
            scene.place(scene.player, Powerworks.ELECTRIC_MOTOR, EAST, Direction.EAST);
            TransferPumpBlockEntity transfer = scene.placed(PumpsAndPistons.TRANSFER_PUMP, MACHINE, Direction.EAST);
            FuelPumpBlockEntity source = scene.placed(PumpsAndPistons.FUEL_PUMP, MACHINE.north(), Direction.EAST);
            FuelPumpBlockEntity target = scene.placed(PumpsAndPistons.FUEL_PUMP, MACHINE.south(), Direction.EAST);
            source.fill(FuelType.GASOLINE, 3_000);
            ElectricMotorBlockEntity motor = scene.entity(EAST);
            // While still unconfigured, the transfer pump gives the motor nothing to do: the motor
            // reports idle and the battery is untouched.
            scene.tick(1);
            assertEquals("transfer_idle", motor.statusKey());
            assertEquals(10_000, battery.energy().stored());

            transfer.configure(DriveMode.MOTOR, scene.player.getUUID());
            scene.tick(4);
            // 500 ml a stroke at 8 energy per litre.
            assertEquals(1_000, source.amountMl());
            assertEquals(2_000, target.amountMl());
            // 0.5 l × 8 = 4 energy per stroke; four strokes take 16.
            assertEquals(10_000 - 4 * 4, battery.energy().stored());
            assertEquals("transfer_running", motor.statusKey());
        }
    }

    @Test
    void electricEngineIsRegisteredWithPumpsAndPistonsAsNonLiquid() {
        // The client-side boot runs before the registry is queried.
        GameBoot.client();
        assertTrue(NonLiquidEngineRegistry.isRegistered(AutomobilityBridge.ELECTRIC_ENGINE));
    }
}
