package com.cynovio.powerworks.testing;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import java.util.List;
import java.util.UUID;

/**
 * A server at noon on the booted mod, with one player, "Alex", standing on a stone floor at y 64. Players act the
 * way the game has them act (the Fabric callbacks, the block, then the item), so a test goes through the mod as
 * onInitialize joined it. Closing stops the server, which fires SERVER_STOPPED.
 */
public final class Scene implements AutoCloseable {
    public static final int FLOOR = 64;
    public final MinecraftServer server;
    public final ServerLevel level;
    public final ServerPlayer player;

    public Scene() {
        GameBoot.client();
        server = new MinecraftServer();
        level = server.overworld();
        level.setDayTime(6000L);
        for (int x = -8; x <= 8; x++) {
            for (int z = -8; z <= 8; z++) level.setBlock(new BlockPos(x, FLOOR, z), Blocks.STONE.defaultBlockState(), 3);
        }
        player = player("Alex");
    }

    /** Another player near the origin, joined through the player list. */
    public ServerPlayer player(String name) {
        ServerPlayer joined = new ServerPlayer(server, level,
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name));
        joined.setPos(0.5, FLOOR + 1, -2.5);
        server.getPlayerList().placeNewPlayer(joined);
        return joined;
    }

    /** The player places the item on top of the block below {@code pos}, looking {@code facing}. */
    public InteractionResult place(ServerPlayer who, ItemLike item, BlockPos pos, Direction facing) {
        return place(who, new ItemStack(item), pos, facing);
    }

    public InteractionResult place(ServerPlayer who, ItemStack stack, BlockPos pos, Direction facing) {
        who.setYRot(facing.toYRot());
        BlockPos below = pos.below();
        return use(who, stack, new BlockHitResult(Vec3.atCenterOf(below).add(0, 0.5, 0), Direction.UP, below, false));
    }

    public InteractionResult place(ItemLike item, BlockPos pos) {
        return place(player, item, pos, Direction.NORTH);
    }

    /** A right-click on the {@code face} of the block at {@code pos} with {@code stack} in the main hand. */
    public InteractionResult use(ServerPlayer who, BlockPos pos, Direction face, ItemStack stack, boolean sneaking) {
        who.setShiftKeyDown(sneaking);
        try {
            return use(who, stack, new BlockHitResult(Vec3.atCenterOf(pos).relative(face, 0.5), face, pos, false));
        } finally {
            who.setShiftKeyDown(false);
        }
    }

    public InteractionResult use(BlockPos pos, boolean sneaking) {
        return use(player, pos, Direction.UP, ItemStack.EMPTY, sneaking);
    }

    private InteractionResult use(ServerPlayer who, ItemStack stack, BlockHitResult hit) {
        who.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return who.gameMode.useItemOn(who, level, stack, InteractionHand.MAIN_HAND, hit);
    }

    /** The player breaks the block (Fabric's break events, removal, drops). */
    public boolean destroy(ServerPlayer who, BlockPos pos) {
        return who.gameMode.destroyBlock(pos);
    }

    /** Runs a chat command as the player; returns the command's result (0 on failure). */
    public int command(ServerPlayer who, String command) {
        return server.getCommands().performPrefixedCommand(who.createCommandSourceStack(), command);
    }

    public void tick(int ticks) {
        server.tickServer(ticks);
    }

    public BlockState state(BlockPos pos) {
        return level.getBlockState(pos);
    }

    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> T entity(BlockPos pos) {
        return (T) level.getBlockEntity(pos);
    }

    /** Translation keys of the messages the player received (system and action bar), in order. */
    public static List<String> keys(ServerPlayer who) {
        return who.getMessages().stream().map(message -> key(message.text())).toList();
    }

    public static String key(Component component) {
        return component.getContents() instanceof net.minecraft.network.chat.contents.TranslatableContents translatable
                ? translatable.getKey() : component.getString();
    }

    /** Attaches the client stand-in to {@code who}; tick it with {@link Minecraft#tick()}. */
    public Minecraft client(ServerPlayer who) {
        Minecraft client = Minecraft.getInstance();
        client.attach(who);
        return client;
    }

    @Override
    public void close() {
        if (Minecraft.getInstance().player != null) Minecraft.getInstance().disconnect();
        server.stop();
    }
}
