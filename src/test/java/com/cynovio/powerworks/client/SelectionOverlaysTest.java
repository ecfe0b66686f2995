/*
 * Tests the selection overlays drawn in the level and the hint lines on the HUD. A cable with an
 * arm toward a panel gets the mod's own outline instead of the vanilla one. Holding hoses after
 * using a pump's outlet socket previews a hose path to the aimed block, with hints. The drainage
 * planner previews an area of water surface, with one quad per column and hints, until the area is
 * confirmed, after which the previews are gone.
 */
package com.cynovio.powerworks.client;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.testing.Scene;
import com.cynovio.powerworks.water.WaterHoses;
import com.cynovio.powerworks.water.WaterPumpBlockEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.cynovio.powerworks.client.ClientPlay.*;
import static org.junit.jupiter.api.Assertions.*;

class SelectionOverlaysTest {
    @Test
    void cableWithALowArmGetsItsOwnOutlineAndOthersKeepTheVanillaOne() {
        try (Scene scene = new Scene()) {
            BlockPos low = new BlockPos(0, 65, 0);
            BlockPos plain = new BlockPos(-2, 65, 0);
            // The panel east of the cable at low gives it an arm on that side; the cable at plain
            // has no neighbours.
            scene.place(Powerworks.SOLAR_PANEL, low.east());
            scene.place(Powerworks.LV_CABLE, low);
            scene.place(Powerworks.LV_CABLE, plain);
            Minecraft client = scene.client(scene.player);
            lookAt(scene.player, Vec3.atCenterOf(low));
            run(scene, client, 1);
            Minecraft.Frame frame = client.renderFrame();
            // The selected block is still the cable; only the outline drawn for it changes.
            assertEquals(low, frame.levelState().blockOutlineRenderState.pos());
            assertFalse(frame.vanillaOutline());
            List<SubmitNodeStorage.Vertex> lines = frame.level().vertices(RenderTypes.lines());
            assertFalse(lines.isEmpty());
            // The outline reaches out along the low arm to the panel's side of the block.
            assertEquals(low.getX() + 1.0, lines.stream().mapToDouble(vertex -> vertex.x).max().orElseThrow(), 1e-4);

            lookAt(scene.player, Vec3.atCenterOf(plain));
            run(scene, client, 1);
            frame = client.renderFrame();
            assertEquals(plain, frame.levelState().blockOutlineRenderState.pos());
            assertTrue(frame.vanillaOutline());
            assertTrue(frame.level().vertices(RenderTypes.lines()).isEmpty());
        }
    }

    @Test
    void hoseAndDrainagePreviewsFollowTheSelectionWithHudHints() {
        try (Scene scene = new Scene()) {
            // Fills a 3 x 3 pool at y 65, x from -1 to 1 and z from -3 to -1, north of the pump.
            for (int x = -1; x <= 1; x++) {
                for (int z = -3; z <= -1; z++) scene.level.setBlock(new BlockPos(x, 65, z), Blocks.WATER.defaultBlockState(), 3);
            }
            BlockPos pump = new BlockPos(0, 65, 0);
            // The player places the pump facing north, toward the pool.
            scene.place(scene.player, Powerworks.WATER_PUMP, pump, Direction.NORTH);
            WaterPumpBlockEntity pumpEntity = scene.entity(pump);
            scene.player.setPos(2.5, 65, -1.5);
            Minecraft client = scene.client(scene.player);

            ItemStack hoses = new ItemStack(Powerworks.WATER_HOSE, 4);
            Vec3 socket = WaterHoses.socketBox(pump, pumpEntity.facing(), WaterHoses.Port.OUTLET).getCenter();
            // Using the outlet socket while holding hoses starts a hose there; the aimed point
            // 3.5, 65.0, 0.5 is on top of block 3, 64, 0, so the end block is 3, 65, 0 as the hint
            // says.
            scene.use(scene.player, pump, socket, hoses, false);
            lookAt(scene.player, new Vec3(3.5, 65.0, 0.5));
            run(scene, client, 1);
            Minecraft.Frame frame = client.renderFrame();
            assertEquals(List.of("Use an empty space or a tank", "Use to connect", "End: 3, 65, 0 (max 16 blocks)"),
                    frame.gui().strings());
            // The path runs from the socket to the box around the end block.
            List<Vec3> path = frame.level().geometry().getFirst().vertices().stream()
                    .map(SubmitNodeStorage.Vertex::position).toList();
            // The end block's east face is at x 4.0, and the box around it reaches slightly past
            // that, to 4.006.
            assertEquals(4.006, path.stream().mapToDouble(Vec3::x).max().orElseThrow(), 1e-3);
            Vec3 anchor = WaterHoses.anchor(pump, pumpEntity.facing(), WaterHoses.Port.OUTLET);
            // The path starts at the outlet's anchor point, so one vertex lies on it.
            assertTrue(path.stream().anyMatch(point -> point.distanceTo(anchor) < 1e-3));
            // Water is no place for an outlet.
            lookAt(scene.player, new Vec3(-0.5, 65.9, -2.5));
            // The aimed point is on the pool's surface, so the hint changes to the refusal.
            run(scene, client, 5);
            assertTrue(drawn(client).contains("Needs an empty space or a tank"));
            // Using the block under the end commits the hose; with the outlet taken, the hint goes
            // back to asking for a socket.
            scene.use(scene.player, new BlockPos(3, 64, 0), new Vec3(3.5, 65.0, 0.5), hoses, false);
            run(scene, client, 1);
            assertNotNull(pumpEntity.hose(WaterHoses.Port.OUTLET));
            assertEquals(List.of("Use an inlet or outlet socket"), drawn(client));

            ItemStack planner = new ItemStack(Powerworks.DRAINAGE_PLANNER);
            // Using the top of the pump with the planner starts an area plan for this pump.
            scene.use(scene.player, pump, Vec3.atCenterOf(pump).add(0, 0.5, 0), planner, false);
            lookAt(scene.player, new Vec3(-0.5, 65.9, -2.5));
            run(scene, client, 1);
            // With no corner set, the preview is the one aimed column, block -1, 65, -3.
            assertEquals(List.of("Use the first corner on the water surface", "Use to confirm", "1 x 1, 1 deep, 1 water blocks"),
                    drawn(client));
            // Using in the air fixes the first corner at the aimed column; aiming at -1, 65, -2
            // then gives a 1 x 2 area that does not reach the intake at 0, 65, -1.
            scene.useInAir(scene.player, planner, false);
            lookAt(scene.player, new Vec3(-0.5, 65.9, -1.5));
            run(scene, client, 1);
            assertEquals(List.of("Use the opposite corner", "Intake at 0, 65, -1", "Extend the area sideways to the pump intake",
                    "1 x 2, 1 deep, 2 water blocks"), drawn(client));
            // Aiming at 1, 65, -1 spans x -1 to 1 and z -3 to -1: 3 x 3, 9 water blocks, with the
            // intake inside, so the plan can be confirmed.
            lookAt(scene.player, new Vec3(1.5, 65.9, -0.5));
            run(scene, client, 1);
            frame = client.renderFrame();
            assertEquals(List.of("Use the opposite corner", "Use to confirm", "3 x 3, 1 deep, 9 water blocks"), frame.gui().strings());
            // One surface quad per wet column.
            assertEquals(9 * 4, frame.level().vertices(RenderTypes.debugQuads()).size());
            scene.useInAir(scene.player, planner, false);
            run(scene, client, 1);
            // Confirming gives the pump an area job and clears both the quads and the lines.
            assertNotNull(pumpEntity.areaJob());
            frame = client.renderFrame();
            assertEquals(List.of("Area set"), frame.gui().strings());
            assertTrue(frame.level().vertices(RenderTypes.debugQuads()).isEmpty());
            assertTrue(frame.level().vertices(RenderTypes.linesTranslucent()).isEmpty());
        }
    }
}
