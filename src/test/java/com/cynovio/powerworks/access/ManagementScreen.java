package com.cynovio.powerworks.access;

import com.cynovio.powerworks.client.NetworkAccessScreen;
import com.cynovio.powerworks.testing.Scene;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.server.level.ServerPlayer;

import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/** The network management screen on the client stand-in, driven by its buttons; each press lets the server answer. */
final class ManagementScreen {
    final Scene scene;
    final Minecraft client;

    private ManagementScreen(Scene scene, Minecraft client) {
        this.scene = scene;
        this.client = client;
    }

    /** Attaches the client to the player, who opens management with the bare command. */
    static ManagementScreen open(Scene scene, ServerPlayer player) {
        ManagementScreen screen = attach(scene, player);
        assertEquals(1, scene.command(player, "/powerworks_access"));
        screen.client.tick();
        return screen;
    }

    static ManagementScreen attach(Scene scene, ServerPlayer player) {
        return new ManagementScreen(scene, scene.client(player));
    }

    NetworkAccessScreen screen() {
        client.tick();
        return assertInstanceOf(NetworkAccessScreen.class, client.gui.screen());
    }

    NetworkSnapshotPayload snapshot() {
        return screen().getMenu().clientSnapshot();
    }

    List<String> labels() {
        return screen().children().stream().filter(w -> w instanceof Button).map(w -> ((Button) w).getMessage().getString()).toList();
    }

    Button button(String label) {
        return screen().children().stream().filter(w -> w instanceof Button).map(w -> (Button) w)
                .filter(b -> b.getMessage().getString().startsWith(label)).findFirst()
                .orElseThrow(() -> new AssertionError("no button " + label + " in " + labels()));
    }

    /** Presses the first button whose text starts with the label, then one server tick and one client tick. */
    void press(String label) {
        Button button = button(label);
        assertTrue(button.active, label + " is inactive");
        button.onPress();
        scene.tick(1);
        client.tick();
    }

    EditBox field(int index) {
        return screen().children().stream().filter(w -> w instanceof EditBox).map(w -> (EditBox) w).toList().get(index);
    }

    /** Creates a network with the New and Create buttons; the new one becomes the selection. */
    UUID create(String name) {
        press("New");
        field(0).setValue(name);
        press("Create");
        assertEquals("updated", snapshot().status());
        return snapshot().selected();
    }
}
