/*
 * Sets the mod list once for the class, with Momentum enabled and both Pumps and Pistons mods
 * switched off, and checks two things. The startup line and block status keys must report the
 * missing integrations, and an electric car's traction, coasting and handbrake must follow
 * Momentum's external engine API. The start line is read once in the BeforeAll hook and shared
 * read-only by both tests. Each test builds its own Scene in try-with-resources.
 */
package com.cynovio.powerworks.compat;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.compat.automobility.Cars;
import com.cynovio.powerworks.generation.CombustionGeneratorBlockEntity;
import com.cynovio.powerworks.industry.ElectricHeaterBlockEntity;
import com.cynovio.powerworks.testing.GameBoot;
import com.cynovio.powerworks.testing.Scene;
import io.github.foundationgames.automobility.entity.AutomobileEntity;
import io.github.milkucha.momentum.api.ExternalEngineDriveApi;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Momentum 1.1.1+26.2 present beside Automobility 1.2.0+26.2, Pumps and Pistons absent. */
@Tag("isolated")
class MomentumPresentTest {
    private static final BlockPos ORIGIN = new BlockPos(0, 65, 0);
    private static String startLine;

    @BeforeAll
    static void boot() {
        // The mod switches are applied before any Scene exists, so every test in the class runs
        // against the same mod set.
        GameBoot.mods("+momentum,-pumps_and_pistons,-pumps_and_pistons_automobility");
        startLine = GameBoot.startLine();
    }

    @Test
    void absentPumpsAndPistonsLeavesItsIntegrationsOffWithTheirStatus() {
        // endsWith pins only the integration section at the tail of the line. The whole line is
        // passed as the failure message so a mismatch shows what was logged.
        assertTrue(startLine.endsWith("Automobility integration: ELECTRIC_DRIVE; P&P electric policy: ADDON_ABSENT; "
                + "P&P mechanical: MOD_ABSENT; P&P refinery heat: MOD_ABSENT"), startLine);
        try (Scene scene = new Scene()) {
            scene.place(Powerworks.FUEL_GENERATOR, ORIGIN);
            scene.place(Powerworks.ELECTRIC_HEATER, ORIGIN.south(3));
            // One tick lets both blocks work out their status before it is read. With no P&P
            // machine possible, the generator reports integration_unavailable and the heater
            // reports pumps_absent.
            scene.tick(1);
            assertEquals("integration_unavailable", scene.<CombustionGeneratorBlockEntity>entity(ORIGIN).statusKey());
            assertEquals("pumps_absent", scene.<ElectricHeaterBlockEntity>entity(ORIGIN.south(3)).statusKey());
        }
    }

    @Test
    void momentumDecaysTheCoastingElectricCarAndItsHandbrakeStopsTraction() {
        try (Scene scene = new Scene()) {
            AutomobileEntity car = Cars.place(scene, scene.player, 5_000, ORIGIN);
            Cars.click(scene.player, car, false);
            car.input.accelerating = true;
            // The ignition takes 10 ticks to start, then each powered tick pays 8.
            Cars.drive(scene, car, 20);
            float speed = car.getEngineSpeed();
            assertTrue(speed > 0.1F, "speed " + speed);
            // Worked: 20 driven ticks minus 10 ignition ticks leave 10 powered ticks at 8 each, so
            // 5,000 - 80 = 4,920 remain.
            assertEquals(5_000 - 10 * 8, Cars.stored(car));

            car.input.accelerating = false;
            Cars.drive(scene, car, 1);
            // Exactly one coasting tick must take one COAST_DECAY off the speed read just before
            // it. The 1e-6 tolerance absorbs float rounding.
            assertEquals(speed - ExternalEngineDriveApi.COAST_DECAY, car.getEngineSpeed(), 1e-6F);

            // With Momentum's handbrake held the accelerator brakes instead: no traction is paid for.
            ExternalEngineDriveApi.holdHandbrake(car, true);
            car.input.accelerating = true;
            // Snapshot taken after coasting. The >= check lets the stored energy stay or rise over
            // the next ten ticks, but it fails if any traction is charged while the handbrake is
            // held.
            long coasting = Cars.stored(car);
            Cars.drive(scene, car, 10);
            assertEquals(0.0F, car.getEngineSpeed());
            assertTrue(Cars.stored(car) >= coasting, "stored " + Cars.stored(car));
        }
    }
}
