package com.cynovio.powerworks.client;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.testing.Scene;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import java.util.List;

/** What the client-side tests do the way a player at the client would: ticks, looks and clicks. */
final class ClientPlay {
    private ClientPlay() {
    }

    /** Runs server and client ticks in turn. */
    static void run(Scene scene, Minecraft client, int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            scene.tick(1);
            client.tick();
        }
    }

    /**
     * A coal generator feeding an electric motor over an LV cable, the motor driving a crusher, all facing east from
     * {@code generator}; coal and cobblestone go in by shift-clicks in their screens. Returns the motor's position.
     */
    static BlockPos workshop(Scene scene, Minecraft client, BlockPos generator) {
        BlockPos motor = generator.east(2);
        scene.place(scene.player, Powerworks.COAL_GENERATOR, generator, Direction.EAST);
        scene.place(scene.player, Powerworks.LV_CABLE, generator.east(), Direction.EAST);
        scene.place(scene.player, Powerworks.ELECTRIC_MOTOR, motor, Direction.EAST);
        scene.place(scene.player, Powerworks.CRUSHER, motor.east(), Direction.EAST);
        scene.use(generator, true);
        shiftClick(scene, client, new ItemStack(Items.COAL, 8), 5);
        scene.use(motor.east(), false);
        shiftClick(scene, client, new ItemStack(Items.COBBLESTONE, 32), 2);
        return motor;
    }

    /** Puts the stack in the first inventory row and shift-clicks it into the open menu. */
    private static void shiftClick(Scene scene, Minecraft client, ItemStack stack, int menuSlot) {
        run(scene, client, 1);
        scene.player.getInventory().setItem(9, stack);
        run(scene, client, 1);
        client.gameMode.handleInventoryMouseClick(client.player.containerMenu.containerId, menuSlot, 0,
                ClickType.QUICK_MOVE, client.player);
        client.gui.screen().onClose();
    }

    /** Turns the server player (the client copies it on its tick) to look at the point. */
    static void lookAt(ServerPlayer player, Vec3 target) {
        Vec3 delta = target.subtract(player.getEyePosition());
        player.setYRot((float) Math.toDegrees(Math.atan2(-delta.x, delta.z)));
        player.setXRot((float) -Math.toDegrees(Math.atan2(delta.y, Math.hypot(delta.x, delta.z))));
    }

    /** The widget of the open screen whose text contains the label. */
    static AbstractWidget widget(Minecraft client, String label) {
        return client.gui.screen().children().stream()
                .filter(child -> child instanceof AbstractWidget widget && widget.getMessage().getString().contains(label))
                .map(AbstractWidget.class::cast).findFirst()
                .orElseThrow(() -> new AssertionError("no widget '" + label + "' in " + labels(client)));
    }

    /** A left click at the centre of the labelled widget; false when the screen did not take it. */
    static boolean click(Minecraft client, String label) {
        AbstractWidget widget = widget(client, label);
        Screen screen = client.gui.screen();
        return screen.mouseClicked(new MouseButtonEvent(widget.getX() + widget.getWidth() / 2.0,
                widget.getY() + widget.getHeight() / 2.0, 0), false);
    }

    static List<String> labels(Minecraft client) {
        return client.gui.screen().children().stream().filter(AbstractWidget.class::isInstance)
                .map(child -> ((AbstractWidget) child).getMessage().getString()).toList();
    }

    /** The strings the GUI draws in one frame (HUD and screen). */
    static List<String> drawn(Minecraft client) {
        return client.renderFrame().gui().strings();
    }
}
