/*
 * Tests that an automobile's regenerative braking credit is lost when the car is teleported or a
 * vehicle move from the player is rejected. accelerate() drives for a number of paid ticks and
 * then releases the pedal. brake() holds the brake for 15 ticks and returns the change in the
 * car's stored energy. A plain drive afterwards shows that braking recovers energy once nothing
 * intervenes.
 */
package com.cynovio.powerworks.mixin;

import com.cynovio.powerworks.compat.automobility.Cars;
import com.cynovio.powerworks.testing.Scene;
import io.github.foundationgames.automobility.entity.AutomobileEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RegenerationResetTest {
    /** Accelerates for {@code ticks} paid ticks (after any ignition wait), then takes the foot off. */
    private static void accelerate(Scene scene, AutomobileEntity car, int ticks) {
        car.input.braking = false;
        car.input.accelerating = true;
        Cars.drive(scene, car, ticks);
        car.input.accelerating = false;
    }

    /**
     * The result is the energy gained over 15 braking ticks; 0 means nothing was recovered.
     */
    private static long brake(Scene scene, AutomobileEntity car) {
        long before = Cars.stored(car);
        car.input.braking = true;
        Cars.drive(scene, car, 15);
        return Cars.stored(car) - before;
    }

    @Test
    void aTeleportOrARejectedMoveForfeitsTheRecoveryCredit() {
        try (Scene scene = new Scene()) {
            // The car starts with 10 000 stored energy, one block above the floor and seven blocks
            // north.
            AutomobileEntity car = Cars.place(scene, scene.player, 10_000, new BlockPos(0, Scene.FLOOR + 1, -7));
            Cars.click(scene.player, car, false);
            accelerate(scene, car, 10 + 20);
            // A teleport to the car's own position still counts and forfeits the credit.
            car.teleportTo(car.getX(), car.getY(), car.getZ());
            assertEquals(0, brake(scene, car));

            accelerate(scene, car, 12);
            // The packet moves the car 20 blocks along z in one step, a move the test expects the
            // server to reject.
            scene.player.connection.handleMoveVehicle(new ServerboundMoveVehiclePacket(
                    car.position().add(0, 0, 20), car.getYRot(), 0.0F, true));
            assertEquals(0, brake(scene, car));

            // The same drive without either recovers energy.
            accelerate(scene, car, 12);
            assertTrue(brake(scene, car) > 0);
        }
    }
}
