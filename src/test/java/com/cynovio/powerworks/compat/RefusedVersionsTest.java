/*
 * Forces Automobility and both Pumps and Pistons mods to versions the integrations refuse, once
 * for the class. It then checks that the refused integrations report their reasons and leave
 * placed machines idle without drawing power. It also checks that the fuel integration, which
 * still admits that P&P build, moves fuel from adjacent machines into generators. The start line
 * is captured in the BeforeAll hook and shared by both tests, and each test uses its own Scene.
 * assertFuel checks both the fuel kind and the amount a generator holds.
 */
package com.cynovio.powerworks.compat;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.block.PowerNodeBlockEntity;
import com.cynovio.powerworks.generation.CombustionGeneratorBlockEntity;
import com.cynovio.powerworks.generation.LiquidFuel;
import com.cynovio.powerworks.industry.ElectricHeaterBlockEntity;
import com.cynovio.powerworks.industry.ElectricMotorBlockEntity;
import com.cynovio.powerworks.testing.GameBoot;
import com.cynovio.powerworks.testing.Scene;
import dev.rosenvik.pumpsandpistons.FuelType;
import dev.rosenvik.pumpsandpistons.PumpCanTransferManager;
import dev.rosenvik.pumpsandpistons.PumpsAndPistons;
import dev.rosenvik.pumpsandpistons.block.entity.CompactRefineryBlockEntity;
import dev.rosenvik.pumpsandpistons.block.entity.FuelPumpBlockEntity;
import dev.rosenvik.pumpsandpistons.block.entity.PumpjackBlockEntity;
import dev.rosenvik.pumpsandpistons.transfer.IndustrialFluid;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Versions the code refuses: Automobility 0.4.0 and P&amp;P 1.10.3+26.2, a build older than the machine API that only
 * the fuel integration still admits (it then scans the generator's neighbours itself).
 */
@Tag("isolated")
class RefusedVersionsTest {
    private static final BlockPos ORIGIN = new BlockPos(0, 65, 0);
    private static String startLine;

    @BeforeAll
    static void boot() {
        // Versions are given per mod id as id=version pairs separated by commas, and they take
        // effect before any Scene is built.
        GameBoot.versions("automobility=0.4.0,pumps_and_pistons=1.10.3+26.2,pumps_and_pistons_automobility=1.10.3+26.2");
        startLine = GameBoot.startLine();
    }

    @Test
    void refusedIntegrationsStayOffWithTheirStatusInTheStartLine() {
        assertTrue(startLine.endsWith("Automobility integration: UNSUPPORTED_VERSION; P&P electric policy: "
                + "AUTOMOBILITY_UNAVAILABLE; P&P mechanical: UNSUPPORTED_VERSION; P&P refinery heat: UNSUPPORTED_VERSION"),
                startLine);
        try (Scene scene = new Scene()) {
            // Layout: a battery at the origin holding 10,000, with a motor east of it facing east
            // into a pumpjack. A heater three blocks south faces east into a refinery. With the
            // integrations refused, none of these machines may draw power or run.
            PowerNodeBlockEntity battery = scene.battery(ORIGIN, 10_000);
            scene.place(scene.player, Powerworks.ELECTRIC_MOTOR, ORIGIN.east(), Direction.EAST);
            PumpjackBlockEntity pumpjack = scene.placed(PumpsAndPistons.PUMPJACK, ORIGIN.east(2), Direction.EAST);
            scene.place(scene.player, Powerworks.ELECTRIC_HEATER, ORIGIN.south(3), Direction.EAST);
            CompactRefineryBlockEntity refinery = scene.placed(PumpsAndPistons.COMPACT_REFINERY,
                    ORIGIN.south(3).east(), Direction.EAST);
            // Loading 100 of crude gives the refinery something to process. A batchStep still at 0
            // therefore shows the heater did not drive it, rather than that it had no input.
            refinery.insertCrude(100);
            scene.tick(3);
            assertEquals(0, pumpjack.crudeAmountMl());
            assertEquals(0, refinery.batchStep());
            // The battery still holds all 10,000 after three ticks, so neither the motor nor the
            // heater drew energy.
            assertEquals(10_000, battery.energy().stored());
            // The two status keys tell the refusals apart: the motor reports no_machine although a
            // pumpjack sits in front of it, and the heater reports unqualified_candidate beside
            // the refinery.
            assertEquals("no_machine", scene.<ElectricMotorBlockEntity>entity(ORIGIN.east()).statusKey());
            assertEquals("unqualified_candidate", scene.<ElectricHeaterBlockEntity>entity(ORIGIN.south(3)).statusKey());
        }
    }

    @Test
    void olderFuelBuildPullsFromEachKindOfAdjacentMachineButNotFromABusyPump() {
        try (Scene scene = new Scene()) {
            BlockPos crude = ORIGIN;
            BlockPos petrol = ORIGIN.south(3);
            BlockPos diesel = ORIGIN.south(6);
            BlockPos busy = ORIGIN.east(4);
            // Four generators, at the origin, 3 and 6 blocks south and 4 blocks east, are spaced
            // so that each touches only the source machine placed one block west or north of it.
            for (BlockPos generator : new BlockPos[] {crude, petrol, diesel, busy}) {
                scene.place(Powerworks.FUEL_GENERATOR, generator);
            }
            PumpjackBlockEntity pumpjack = scene.placed(PumpsAndPistons.PUMPJACK, crude.west(), Direction.EAST);
            // Every source, including the busy pump, starts with 1,000 of its fluid, so the
            // amounts asserted below compare directly.
            pumpjack.produce(1_000);
            // Facing east, the refinery gives petrol on its south side, where the generator is.
            CompactRefineryBlockEntity refinery = scene.placed(PumpsAndPistons.COMPACT_REFINERY, petrol.north(), Direction.EAST);
            refinery.restoreTransferredMl(Direction.SOUTH, IndustrialFluid.PETROL, 1_000);
            FuelPumpBlockEntity pump = scene.placed(PumpsAndPistons.FUEL_PUMP, diesel.west(), Direction.EAST);
            pump.fill(FuelType.DIESEL, 1_000);
            FuelPumpBlockEntity fillingACan = scene.placed(PumpsAndPistons.FUEL_PUMP, busy.west(), Direction.EAST);
            fillingACan.fill(FuelType.DIESEL, 1_000);
            // Marking this pump busy, as when it fills a can, must keep its generator from
            // drawing, even though it holds the same 1,000 of diesel as the other pump.
            PumpCanTransferManager.setBusy(fillingACan, true);
            // Worked: after three ticks each working generator holds 300 and its source keeps 700
            // of its 1,000, so every unit that left a source arrived in its generator. The busy
            // pump's generator stays at NONE and 0.
            scene.tick(3);
            assertFuel(scene, crude, LiquidFuel.CRUDE, 300);
            assertFuel(scene, petrol, LiquidFuel.PETROL, 300);
            assertFuel(scene, diesel, LiquidFuel.DIESEL, 300);
            assertFuel(scene, busy, LiquidFuel.NONE, 0);
            assertEquals(700, pumpjack.crudeAmountMl());
            assertEquals(700, refinery.transferredAmountMl(Direction.SOUTH));
            assertEquals(700, pump.amountMl());
        }
    }

    /**
     * The position is passed as the failure message so a mismatch names which generator failed.
     */
    private static void assertFuel(Scene scene, BlockPos pos, LiquidFuel fuel, int amount) {
        CombustionGeneratorBlockEntity generator = scene.entity(pos);
        assertEquals(fuel, generator.liquidFuel(), pos.toString());
        assertEquals(amount, generator.liquidAmount(), pos.toString());
    }
}
