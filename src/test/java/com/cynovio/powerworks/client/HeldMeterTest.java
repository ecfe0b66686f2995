/*
 * Tests the energy meter held in hand. While a meter is held and aimed at a node, the client asks
 * the server for a snapshot at intervals and draws each reply as text on the meter in the rendered
 * hand. The tests advance the server and client together through run. They gather the snapshot
 * payloads sent to the player into a list that grows as ticks pass, and read the meter's lines
 * back from the rendered frame. They also check when no request goes out, and what a player
 * without access sees.
 */
package com.cynovio.powerworks.client;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.diagnostics.MeterHandSnapshotPayload;
import com.cynovio.powerworks.testing.Scene;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.cynovio.powerworks.client.ClientPlay.*;
import static org.junit.jupiter.api.Assertions.*;

class HeldMeterTest {
    /**
     * Renders a fresh frame and returns the strings drawn on the hand layer, which is where the
     * meter's display text ends up.
     */
    private static List<String> lcd(Minecraft client) {
        return client.renderFrame().hands().strings();
    }

    @Test
    void heldMeterAsksEveryFiveTicksAndDrawsTheLiveReadingOnTheMeter() {
        try (Scene scene = new Scene()) {
            BlockPos panel = new BlockPos(0, 65, 0);
            scene.place(Powerworks.SOLAR_PANEL, panel);
            scene.place(Powerworks.BATTERY, new BlockPos(1, 65, 0));
            Minecraft client = scene.client(scene.player);
            // This list keeps filling as the server sends snapshots to this player, so its size at
            // any point is the count of replies so far.
            List<MeterHandSnapshotPayload> replies = Scene.payloads(scene.player, MeterHandSnapshotPayload.class);
            scene.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Powerworks.ENERGY_METER));
            lookAt(scene.player, Vec3.atCenterOf(panel));
            run(scene, client, 1);
            // After one tick the request has gone out but no reply is back, so the meter shows the
            // placeholder pair.
            assertEquals(List.of("—", "Loading"), lcd(client));
            run(scene, client, 1);
            // By the second tick the first reply is drawn: tier, output rate and a status line.
            assertEquals(List.of("LV", "12 E/t", "Reduced"), lcd(client));
            run(scene, client, 20);
            // Requests at ticks 1, 6, 11, 16 and 21 of the 22 ticks run give five replies; a
            // shorter interval would give more.
            assertEquals(5, replies.size());
            // Each reply names the aimed panel, not the battery beside it, so the request follows
            // the look target.
            assertTrue(replies.stream().allMatch(reply -> reply.position().equals(panel)));

            // Each new reply replaces the reading: the panel's output falls in the evening.
            scene.level.setDayTime(11500L);
            run(scene, client, 5);
            // Only the rate line is compared, since the tier and status lines may stay the same.
            assertNotEquals("12 E/t", lcd(client).get(1));
        }
    }

    @Test
    void meterAsksOnlyInFirstPersonWithNoScreenAndShowsNoAccessOnAnotherOwnersNode() {
        try (Scene scene = new Scene()) {
            BlockPos panel = new BlockPos(0, 65, 0);
            scene.place(Powerworks.SOLAR_PANEL, panel);
            Minecraft client = scene.client(scene.player);
            List<MeterHandSnapshotPayload> replies = Scene.payloads(scene.player, MeterHandSnapshotPayload.class);
            scene.player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Powerworks.ENERGY_METER));
            lookAt(scene.player, Vec3.atCenterOf(panel));
            try {
                // The third-person camera alone stops requests; the finally restores first person
                // so a failure leaves no changed camera behind.
                client.options.setCameraType(CameraType.THIRD_PERSON_BACK);
                run(scene, client, 10);
                assertEquals(0, replies.size());
            } finally {
                client.options.setCameraType(CameraType.FIRST_PERSON);
            }
            // Any open screen, here chat, also stops requests.
            client.setScreen(new ChatScreen(""));
            run(scene, client, 10);
            assertEquals(0, replies.size());
            client.setScreen(null);
            // Two ticks after the screen closes a reading is drawn, with the meter in the off
            // hand; the panel has no battery beside it and reads 0 E/t.
            run(scene, client, 2);
            assertEquals(List.of("LV", "0 E/t", "Reduced"), lcd(client));

            // A second player who does not own the panel's network, standing at the same spot.
            ServerPlayer blake = scene.player("Blake");
            blake.setPos(scene.player.position());
            blake.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Powerworks.ENERGY_METER));
            lookAt(blake, Vec3.atCenterOf(panel));
            Minecraft blakes = scene.client(blake);
            run(scene, blakes, 2);
            // The second player's meter shows "No access" instead of a reading.
            assertEquals(List.of("—", "No access"), lcd(blakes));
        }
    }
}
