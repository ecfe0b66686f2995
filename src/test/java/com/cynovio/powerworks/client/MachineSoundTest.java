/*
 * Tests the looping machine sounds on the client. The workshop helper builds a running generator,
 * motor and crusher. The tests then read the sound manager's active sounds, keyed by sound path.
 * They check that each loop sits at its block's centre, fades in and out in fixed steps, and stops
 * when the machines stop. They also check that loops end when the listener moves far away and do
 * not start while the blocks volume is zero.
 */
package com.cynovio.powerworks.client;

import com.cynovio.powerworks.testing.Scene;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static com.cynovio.powerworks.client.ClientPlay.*;
import static org.junit.jupiter.api.Assertions.*;

class MachineSoundTest {
    /**
     * Sound paths active while the whole workshop runs.
     */
    private static final Set<String> WORKSHOP = Set.of("block.coal_generator", "block.electric_motor", "block.crusher");

    /**
     * toMap throws on a duplicate key, so two active instances of one sound fail the test.
     */
    private static Map<String, SoundInstance> loops(Minecraft client) {
        return client.getSoundManager().getActive().stream()
                .collect(Collectors.toMap(sound -> sound.getIdentifier().getPath(), sound -> sound));
    }

    private static Vec3 at(SoundInstance sound) {
        return new Vec3(sound.getX(), sound.getY(), sound.getZ());
    }

    @Test
    void runningMachinesPlayLoopsAtTheirBlocksThatFadeInAndOut() {
        try (Scene scene = new Scene()) {
            Minecraft client = scene.client(scene.player);
            BlockPos generator = new BlockPos(0, 65, 3);
            // The helper returns the motor's position; the asserts below place the crusher one
            // block east of it.
            BlockPos motor = workshop(scene, client, generator);
            run(scene, client, 8);
            Map<String, SoundInstance> loops = loops(client);
            assertEquals(WORKSHOP, loops.keySet());
            assertTrue(loops.values().stream().allMatch(SoundInstance::isLooping));
            assertEquals(Vec3.atCenterOf(generator), at(loops.get("block.coal_generator")));
            assertEquals(Vec3.atCenterOf(motor), at(loops.get("block.electric_motor")));
            assertEquals(Vec3.atCenterOf(motor.east()), at(loops.get("block.crusher")));
            // Loops start silent and fade in by a fifth each tick.
            float volume = loops.get("block.coal_generator").getVolume();
            // After eight ticks the generator loop is still below full volume.
            assertTrue(volume < 1.0F);
            run(scene, client, 1);
            // One more tick adds 0.2, capped at 1: for example 0.6 becomes 0.8, and 0.9 becomes
            // 1.0.
            assertEquals(Math.min(1.0F, volume + 0.2F), loops.get("block.coal_generator").getVolume(), 1e-5);
            run(scene, client, 5);
            // Five more ticks are enough for the crusher's loop to reach full volume.
            assertEquals(1.0F, loops.get("block.crusher").getVolume());

            // The generator goes off: it, the motor it fed and the crusher fade out over six ticks and stop.
            scene.use(generator, false);
            // Three ticks into the fade every loop is still active but quieter; after four more,
            // seven in all, none is left.
            run(scene, client, 3);
            assertEquals(WORKSHOP, loops(client).keySet());
            assertTrue(loops(client).values().stream().allMatch(sound -> sound.getVolume() < 1.0F));
            run(scene, client, 4);
            assertTrue(loops(client).isEmpty());
        }
    }

    @Test
    void loopsEndBeyondThirtyTwoBlocksAndNoneStartWhileBlocksAreMuted() {
        // The client is taken before the scene so the finally, which runs after the scene closes,
        // can restore the blocks volume even when the test fails.
        Minecraft client = Minecraft.getInstance();
        try (Scene scene = new Scene()) {
            scene.client(scene.player);
            workshop(scene, client, new BlockPos(0, 65, 3));
            run(scene, client, 12);
            // Muting after the loops have started leaves them playing; the zero volume only stops
            // new loops.
            client.options.setSoundSourceVolume(SoundSource.BLOCKS, 0.0F);
            run(scene, client, 12);
            assertEquals(WORKSHOP, loops(client).keySet());

            // From x 36.5 the generator's centre at 0.5, 65.5, 3.5 is 36 blocks away, past 32, and
            // the loops end within a tick.
            scene.player.setPos(36.5, 65, 3.5);
            run(scene, client, 1);
            assertTrue(loops(client).isEmpty());
            // Back in range but still muted, no loop starts again in twelve ticks.
            scene.player.setPos(0.5, 65, -2.5);
            run(scene, client, 12);
            assertTrue(loops(client).isEmpty());

            // Once the volume is back up, all three loops start again within ten ticks.
            client.options.setSoundSourceVolume(SoundSource.BLOCKS, 1.0F);
            run(scene, client, 10);
            assertEquals(WORKSHOP, loops(client).keySet());
        } finally {
            client.options.setSoundSourceVolume(SoundSource.BLOCKS, 1.0F);
        }
    }
}
