/*
 * Runs the cable outline check under an older game version with the other mods left out of the
 * boot, tagged isolated so it gets a boot of its own. Looking at a cable with an arm toward a
 * panel must drop the vanilla outline and put the mod's own line vertices into the level's submits
 * in every frame drawn, while a cable with no neighbours keeps the vanilla outline and draws no
 * lines.
 */
package com.cynovio.powerworks.client;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.testing.GameBoot;
import com.cynovio.powerworks.testing.Scene;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import static com.cynovio.powerworks.client.ClientPlay.*;
import static org.junit.jupiter.api.Assertions.*;

/** On Minecraft 26.1.2 the cable outline is queued with the level's submits and replaces the vanilla one per frame. */
@Tag("isolated")
class LegacyCableOutlineTest {
    /**
     * The boot settings must be in place before any Scene is built, so they run once before all
     * tests.
     */
    @BeforeAll
    static void boot() {
        // The other mods' stand-ins are builds for 26.2, which a 26.1.2 game would not carry.
        GameBoot.mods("-automobility,-pumps_and_pistons,-pumps_and_pistons_automobility");
        GameBoot.versions("minecraft=26.1.2");
    }

    @Test
    void queuedOutlineReplacesTheVanillaOneOnlyInItsOwnFrame() {
        try (Scene scene = new Scene()) {
            // The panel east of this cable gives it an arm on that side; the cable two blocks west
            // touches nothing.
            BlockPos low = new BlockPos(0, 65, 0);
            scene.place(Powerworks.SOLAR_PANEL, low.east());
            scene.place(Powerworks.LV_CABLE, low);
            scene.place(Powerworks.LV_CABLE, low.west(2));
            Minecraft client = scene.client(scene.player);
            lookAt(scene.player, Vec3.atCenterOf(low));
            run(scene, client, 1);
            // Two frames from one tick: the outline has to be queued again for each frame, not
            // left over from the first one.
            for (int frame = 0; frame < 2; frame++) {
                Minecraft.Frame drawn = client.renderFrame();
                assertFalse(drawn.vanillaOutline());
                assertFalse(drawn.level().vertices(RenderTypes.lines()).isEmpty());
            }
            lookAt(scene.player, Vec3.atCenterOf(low.west(2)));
            run(scene, client, 1);
            // Aimed at the lone cable, the frame keeps the vanilla outline and holds no line
            // vertices.
            Minecraft.Frame plain = client.renderFrame();
            assertTrue(plain.vanillaOutline());
            assertTrue(plain.level().vertices(RenderTypes.lines()).isEmpty());
        }
    }
}
