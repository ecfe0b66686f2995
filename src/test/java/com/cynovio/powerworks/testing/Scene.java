package com.cynovio.powerworks.testing;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.block.PowerNodeBlockEntity;
import com.cynovio.powerworks.item.BatteryItemData;
import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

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

    /** The player places the item looking {@code facing}; returns the placed block's entity. */
    public <T extends BlockEntity> T placed(ItemLike item, BlockPos pos, Direction facing) {
        place(player, item, pos, facing);
        return entity(pos);
    }

    /** A battery item holding {@code stored} energy. */
    public static ItemStack batteryItem(long stored) {
        ItemStack stack = new ItemStack(Powerworks.BATTERY);
        BatteryItemData.write(stack, stored);
        return stack;
    }

    /** The player places a battery holding {@code stored} energy. */
    public PowerNodeBlockEntity battery(BlockPos pos, long stored) {
        place(player, batteryItem(stored), pos, Direction.NORTH);
        return entity(pos);
    }

    /** A right-click on the {@code face} of the block at {@code pos} with {@code stack} in the main hand. */
    public InteractionResult use(ServerPlayer who, BlockPos pos, Direction face, ItemStack stack, boolean sneaking) {
        return use(who, stack, new BlockHitResult(Vec3.atCenterOf(pos).relative(face, 0.5), face, pos, false), sneaking);
    }

    /** The same at an exact point of the block, from above (a pump socket, a hose's end). */
    public InteractionResult use(ServerPlayer who, BlockPos pos, Vec3 at, ItemStack stack, boolean sneaking) {
        return use(who, stack, new BlockHitResult(at, Direction.UP, pos, false), sneaking);
    }

    public InteractionResult use(BlockPos pos, boolean sneaking) {
        return use(player, pos, Direction.UP, ItemStack.EMPTY, sneaking);
    }

    private InteractionResult use(ServerPlayer who, ItemStack stack, BlockHitResult hit) {
        who.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return who.gameMode.useItemOn(who, level, stack, InteractionHand.MAIN_HAND, hit);
    }

    private InteractionResult use(ServerPlayer who, ItemStack stack, BlockHitResult hit, boolean sneaking) {
        who.setShiftKeyDown(sneaking);
        try {
            return use(who, stack, hit);
        } finally {
            who.setShiftKeyDown(false);
        }
    }

    /** A right-click with {@code stack} at nothing (in the air). */
    public void useInAir(ServerPlayer who, ItemStack stack, boolean sneaking) {
        who.setItemInHand(InteractionHand.MAIN_HAND, stack);
        who.setShiftKeyDown(sneaking);
        who.gameMode.useItem(who, level, stack, InteractionHand.MAIN_HAND);
        who.setShiftKeyDown(false);
    }

    /** Runs the action with the player sneaking (e.g. placing against a block whose use would take the click). */
    public void sneaking(Runnable action) {
        player.setShiftKeyDown(true);
        try {
            action.run();
        } finally {
            player.setShiftKeyDown(false);
        }
    }

    /** The player presses button {@code id} of the open menu, as its screen sends it. */
    public void button(int id) {
        player.connection.handlePacket(new ServerboundContainerButtonClickPacket(player.containerMenu.containerId, id));
    }

    /** The player shift-clicks {@code slot} of the open menu. */
    public void shiftClick(int slot) {
        player.connection.handlePacket(new ServerboundContainerClickPacket(player.containerMenu.containerId, slot, 0, ClickType.QUICK_MOVE));
    }

    /** The messages {@code who} gets for a sneak-use with empty hands (a node's chat meter, a refusal). */
    public List<String> sneakUse(ServerPlayer who, BlockPos pos) {
        who.clearMessages();
        use(who, pos, Direction.UP, ItemStack.EMPTY, true);
        return keys(who);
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

    public static String lastKey(ServerPlayer who) {
        return key(who.getMessages().getLast().text());
    }

    /** The translation key of a message, also when it is wrapped (command failures); else its text. */
    public static String key(Component component) {
        if (component.getContents() instanceof TranslatableContents translatable) return translatable.getKey();
        for (Component sibling : component.getSiblings()) {
            if (sibling.getContents() instanceof TranslatableContents translatable) return translatable.getKey();
        }
        return component.getString();
    }

    public static Object[] args(Component message) {
        return ((TranslatableContents) message.getContents()).getArgs();
    }

    public static Object[] lastArgs(ServerPlayer who) {
        return args(who.getMessages().getLast().text());
    }

    /** From now on, the payloads of {@code type} the server sends to the player, in order. */
    public static <T extends CustomPacketPayload> List<T> payloads(ServerPlayer who, Class<T> type) {
        List<T> payloads = new ArrayList<>();
        Consumer<Packet<?>> sink = who.connection.clientSink;
        who.connection.clientSink = packet -> {
            if (packet instanceof ClientboundCustomPayloadPacket custom && type.isInstance(custom.payload())) {
                payloads.add(type.cast(custom.payload()));
            }
            if (sink != null) sink.accept(packet);
        };
        return payloads;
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
