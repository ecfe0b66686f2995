/*
 * Renders machines through a test client and checks where their geometry lands in a captured
 * frame. Server and client tick in turn through ClientPlay.run, and client.renderFrame collects
 * the submitted geometry. Drawn parts are told apart by render type, matched through the vanilla
 * block texture each one uses. gap gives the distance from a point to the nearest drawn vertex, so
 * each check allows a small tolerance rather than demanding exact positions.
 */
package com.cynovio.powerworks.client;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.compat.automobility.Cars;
import com.cynovio.powerworks.distribution.OverheadWire;
import com.cynovio.powerworks.overhead.OverheadWires;
import com.cynovio.powerworks.testing.Scene;
import com.cynovio.powerworks.water.WaterHoses;
import com.cynovio.powerworks.water.WaterPumpBlockEntity;
import com.cynovio.powerworks.wind.WindTurbineBlockEntity;
import io.github.foundationgames.automobility.entity.AutomobileEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.cynovio.powerworks.client.ClientPlay.*;
import static org.junit.jupiter.api.Assertions.*;

class BlockEntityRenderersTest {
    /**
     * These render types are built the same way as in material and compared with equals against
     * what the frame submitted.
     */
    private static final RenderType BLACK = material("black_concrete");
    private static final RenderType STEEL = material("netherite_block");
    private static final RenderType COPPER = material("copper_block");

    private static RenderType material(String name) {
        return RenderTypes.entitySolid(Identifier.fromNamespaceAndPath("minecraft", "textures/block/" + name + ".png"));
    }

    /** The drawn vertex nearest to the point. */
    private static double gap(List<SubmitNodeStorage.Vertex> vertices, Vec3 point) {
        // An empty vertex list gives Double.MAX_VALUE, so a missing part fails the distance checks
        // instead of throwing.
        return vertices.stream().mapToDouble(vertex -> vertex.position().distanceTo(point)).min().orElse(Double.MAX_VALUE);
    }

    /**
     * Builds a fresh render type on each call and keeps the parts whose type equals it, in
     * submission order.
     */
    private static List<SubmitNodeStorage.ModelPartSubmit> parts(Minecraft.Frame frame, String texture) {
        return frame.level().modelParts().stream()
                .filter(part -> part.renderType().equals(material(texture))).toList();
    }

    @Test
    void windRotorAndMotorShaftTurnInFrontOfTheirMachines() {
        try (Scene scene = new Scene()) {
            // Loads chunks x -1 to 1 and z -2 to 1, covering the turbine near (-4, -4) and the
            // workshop starting at (0, 3).
            for (int x = -1; x <= 1; x++) for (int z = -2; z <= 1; z++) scene.level.loadChunk(x, z);
            BlockPos base = new BlockPos(-4, 65, -4);
            scene.place(Powerworks.WIND_TURBINE_BASE, base);
            // Seven tower segments fill heights 1 to 7, so the small turbine sits eight blocks
            // above its base.
            for (int height = 1; height < 8; height++) scene.place(Powerworks.WIND_TURBINE_TOWER, base.above(height));
            BlockPos gondola = base.above(8);
            scene.place(Powerworks.WIND_TURBINE_SMALL, gondola);
            scene.place(Powerworks.BATTERY, base.east());

            Minecraft client = scene.client(scene.player);
            BlockPos motor = workshop(scene, client, new BlockPos(0, 65, 3));
            // Forty paired ticks pass before any frame is taken.
            run(scene, client, 40);

            // The two frames are one tick apart, so the same point moving between them shows the
            // part is turning.
            Minecraft.Frame first = client.renderFrame();
            run(scene, client, 1);
            Minecraft.Frame second = client.renderFrame();
            // The rotor turns about the hub one block in front of the gondola; blades run along the model's y axis.
            WindTurbineBlockEntity turbine = scene.entity(gondola);
            Vec3 hub = Vec3.atCenterOf(gondola.relative(turbine.facing()));
            SubmitNodeStorage.ModelPartSubmit blade = parts(first, "white_concrete").getFirst();
            // This point lies 16 model units along the blade; the next checks place it one block
            // from the hub, so 16 units come out as one block.
            Vec3 tip = blade.transform(0, 16, 0);
            assertEquals(0.0, blade.transform(0, 0, 0).distanceTo(hub), 1e-4);
            assertEquals(1.0, tip.distanceTo(hub), 1e-4);
            assertTrue(tip.distanceTo(parts(second, "white_concrete").getFirst().transform(0, 16, 0)) > 1e-3);

            // The shaft sits on the motor's front face, and its key goes round with it.
            SubmitNodeStorage.ModelPartSubmit key = parts(first, "copper_block").getFirst();
            // The motor faces east, so its front-face centre is its block centre moved half a
            // block along x.
            assertEquals(0.0, key.transform(0, 0, 0).distanceTo(Vec3.atCenterOf(motor).add(0.5, 0, 0)), 1e-4);
            // The shaft's own axis does not move as it turns, so an off-axis point on the key is
            // compared instead.
            assertTrue(key.transform(0, 2.5F, -1).distanceTo(parts(second, "copper_block").getFirst().transform(0, 2.5F, -1)) > 1e-3);
        }
    }

    @Test
    void wiresHosesAndTheChargerCableJoinTheirTwoEndsUntilTheyAreUndone() {
        try (Scene scene = new Scene()) {
            BlockPos near = new BlockPos(-6, 65, -6);
            BlockPos far = new BlockPos(-6, 65, -1);
            scene.place(Powerworks.HV_POLE, near);
            scene.place(Powerworks.HV_POLE, far);
            // Using the coil on one pole and then the other strings a wire between them.
            ItemStack coil = new ItemStack(Powerworks.HV_WIRE_COIL, 4);
            scene.use(scene.player, near, Direction.UP, coil, false);
            scene.use(scene.player, far, Direction.UP, coil, false);

            BlockPos pump = new BlockPos(3, 65, 0);
            BlockPos tank = new BlockPos(5, 65, 0);
            scene.place(Powerworks.WATER_PUMP, pump);
            scene.place(Powerworks.WATER_TANK, tank);
            WaterPumpBlockEntity pumpEntity = scene.entity(pump);
            Vec3 socket = WaterHoses.socketBox(pump, pumpEntity.facing(), WaterHoses.Port.OUTLET).getCenter();
            // The player is moved beside the pump and tank before laying the hose, and moved back
            // here later to undo it.
            scene.player.setPos(4.5, 65, -1.5);
            ItemStack hoses = new ItemStack(Powerworks.WATER_HOSE, 4);
            scene.use(scene.player, pump, socket, hoses, false);
            scene.use(scene.player, tank, Vec3.atCenterOf(tank).add(0, 0.5, 0), hoses, false);

            BlockPos charger = new BlockPos(0, 65, 2);
            scene.place(Powerworks.LV_CHARGER, charger);
            scene.player.setPos(0.5, 65, -2.5);
            Minecraft client = scene.client(scene.player);
            // An empty-handed use of the charger makes the player hold its plug, which the frame
            // then draws at the hand.
            scene.use(charger, false);
            run(scene, client, 1);
            Minecraft.Frame frame = client.renderFrame();

            // The same wire is rebuilt from both pole points, so its sampled curve gives the
            // expected positions.
            OverheadWire wire = new OverheadWire(OverheadWires.point(near), OverheadWires.point(far));
            Vec3 middle = position(wire.sampleAt(0.5));
            // Exactly one black submission passes near the wire's midpoint, so the wire is drawn
            // once.
            assertEquals(1, frame.level().geometry().stream()
                    .filter(submit -> submit.renderType().equals(BLACK) && gap(submit.vertices(), middle) < 0.03).count());
            assertTrue(gap(frame.level().vertices(BLACK), position(wire.sampleAt(0))) < 0.03);
            assertTrue(gap(frame.level().vertices(BLACK), position(wire.sampleAt(1))) < 0.03);
            // The middle hangs lower than the near end, which is the wire's sag.
            assertTrue(middle.y < position(wire.sampleAt(0)).y);

            // The hose's first curve point should meet black geometry and its last point copper
            // geometry, each within a small tolerance.
            Vec3[] hose = WaterHoses.curve(pump, pumpEntity.facing(), WaterHoses.Port.OUTLET, pumpEntity.hose(WaterHoses.Port.OUTLET));
            assertTrue(gap(frame.level().vertices(BLACK), hose[0]) < 0.05);
            assertTrue(gap(frame.level().vertices(COPPER), hose[hose.length - 1]) < 0.07);
            // The held plug hangs at the holder's hand.
            assertTrue(gap(frame.level().vertices(STEEL), scene.player.position().add(0, 1.17, 0)) < 0.5);

            AutomobileEntity car = Cars.place(scene, scene.player, 0, new BlockPos(-3, 65, 0));
            run(scene, client, 2);
            // After the click, the plug is drawn within 0.04 of whichever of the car's two sockets
            // it took.
            Cars.click(scene.player, car, false);
            run(scene, client, 1);
            VehicleCableGeometry sockets = VehicleCableGeometry.resolve(car, 1.0F);
            List<SubmitNodeStorage.Vertex> plug = client.renderFrame().level().vertices(STEEL);
            assertTrue(Math.min(gap(plug, sockets.leftSocket()), gap(plug, sockets.rightSocket())) < 0.04);

            // The sneaking use of the coil, the second charger use and the sneaking use of the
            // hose undo the wire, the plug and the hose, after which the frame has no geometry at
            // all.
            scene.use(scene.player, far, Direction.UP, coil, true);
            scene.use(charger, false);
            scene.player.setPos(4.5, 65, -1.5);
            scene.use(scene.player, pump, socket, hoses, true);
            run(scene, client, 1);
            assertTrue(client.renderFrame().level().geometry().isEmpty());
        }
    }

    /**
     * Copies the wire position's coordinates into a Vec3 for the distance checks.
     */
    private static Vec3 position(OverheadWire.Position position) {
        return new Vec3(position.x(), position.y(), position.z());
    }
}

