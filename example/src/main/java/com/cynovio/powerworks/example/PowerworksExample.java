/*
 * Runs a scripted scene from start to finish. It boots the client, builds a server whose overworld
 * is held at noon, and adds one player. It then runs the access command as that player and places
 * four devices in a row by simulated right-clicks. After 100 server ticks it prints the block
 * names, the panel and battery readings, the lamp's LIT state and every chat and action-bar
 * message the player got, then stops the server. The stone row is laid before any placement
 * because each placement clicks the top of the block below its target.
 */
package com.cynovio.powerworks.example;

import java.util.UUID;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.block.ElectricLampBlock;
import com.cynovio.powerworks.block.PowerNodeBlockEntity;
import com.mojang.authlib.GameProfile;
import net.fabricmc.loader.impl.launch.StandInLaunch;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A short scene on the host stand-in: a player builds a solar panel, an LV cable, a battery and a lamp at noon,
 * asks /powerworks_access for the home network, and the run prints what came back.
 */
public final class PowerworksExample {
    private PowerworksExample() {
    }

    public static void main(String[] args) {
        StandInLaunch.bootClient();

        MinecraftServer server = new MinecraftServer();
        ServerLevel level = server.overworld();
        // 6000 ticks into the 24000-tick day is noon.
        level.setDayTime(6000L);
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Alex"));
        player.setPos(1.5, 65.0, -2.5);
        server.getPlayerList().placeNewPlayer(player);

        // The command runs before any device exists, and any reply sent to the player is printed
        // with the other messages at the end.
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), "/powerworks_access info");

        BlockPos panel = new BlockPos(0, 65, 0);
        BlockPos cable = new BlockPos(1, 65, 0);
        BlockPos battery = new BlockPos(2, 65, 0);
        BlockPos lamp = new BlockPos(3, 65, 0);
        // Flag 3 is the usual block-update plus client-notify combination. The stone at y = 64
        // gives every target at x = 0..3 a solid top face to click.
        for (int x = 0; x <= 3; x++) level.setBlock(new BlockPos(x, 64, 0), Blocks.STONE.defaultBlockState(), 3);
        place(player, level, Powerworks.SOLAR_PANEL, panel);
        place(player, level, Powerworks.LV_CABLE, cable);
        place(player, level, Powerworks.BATTERY, battery);
        place(player, level, Powerworks.ELECTRIC_LAMP, lamp);

        // All readings below are taken only after these 100 ticks.
        server.tickServer(100);

        // A failed placement leaves no entity, so the cast yields null and the checks below skip
        // the print; an entity of another type would throw ClassCastException instead.
        PowerNodeBlockEntity panelNode = (PowerNodeBlockEntity) level.getBlockEntity(panel);
        PowerNodeBlockEntity batteryNode = (PowerNodeBlockEntity) level.getBlockEntity(battery);
        System.out.println("Blocks: " + name(level, panel) + ", " + name(level, cable) + ", " + name(level, battery)
                + ", " + name(level, lamp));
        if (panelNode != null) {
            System.out.println("Solar panel at noon: generated " + panelNode.metrics().generated() + " per tick, daylight "
                    + panelNode.solarConditions().daylight());
        }
        if (batteryNode != null) {
            System.out.println("Battery after 100 ticks: " + batteryNode.energy().stored() + " / " + batteryNode.energy().capacity());
        }
        // getValue throws if the block at lamp has no LIT property, as happens when the lamp was
        // not placed and the spot is still air.
        System.out.println("Lamp lit: " + level.getBlockState(lamp).getValue(ElectricLampBlock.LIT));
        for (Component message : player.getSystemMessages()) System.out.println("Chat: " + message.getString());
        for (Component message : player.getOverlayMessages()) System.out.println("Action bar: " + message.getString());
        server.stop();
    }

    private static String name(ServerLevel level, BlockPos pos) {
        // Gives the translated name of whatever block is at pos, so a failed placement shows up in
        // the printed list.
        return level.getBlockState(pos).getBlock().getName().getString();
    }

    /** The player right-clicks the top of the block below the target with the item in the main hand. */
    private static void place(ServerPlayer player, ServerLevel level, ItemLike item, BlockPos target) {
        ItemStack stack = new ItemStack(item);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        BlockPos below = target.below();
        // The hit point is the centre of below's top face. For target (2,65,0), below is (2,64,0)
        // and the hit is (2.5, 65.0, 0.5); clicking the UP face puts the new block at target.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(below).add(0.0, 0.5, 0.0), Direction.UP, below, false);
        player.gameMode.useItemOn(player, level, stack, InteractionHand.MAIN_HAND, hit);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }
}
