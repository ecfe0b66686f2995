// Stand-in for Minecraft's CommandSourceStack: who runs a command, where, with which permission level.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    public static final SimpleCommandExceptionType ERROR_NOT_PLAYER = new SimpleCommandExceptionType(
            Component.translatableWithFallback("permissions.requires.player", "A player is required to run this command here"));
    public static final SimpleCommandExceptionType ERROR_NOT_ENTITY = new SimpleCommandExceptionType(
            Component.translatableWithFallback("permissions.requires.entity", "An entity is required to run this command here"));

    private final CommandSource source;
    private final Vec3 worldPosition;
    private final Vec2 rotation;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;
    private final boolean silent;

    public CommandSourceStack(CommandSource source, Vec3 worldPosition, Vec2 rotation, ServerLevel level, int permissionLevel,
                              String textName, Component displayName, MinecraftServer server, Entity entity) {
        this(source, worldPosition, rotation, level, permissionLevel, textName, displayName, server, entity, false);
    }

    private CommandSourceStack(CommandSource source, Vec3 worldPosition, Vec2 rotation, ServerLevel level, int permissionLevel,
                               String textName, Component displayName, MinecraftServer server, Entity entity, boolean silent) {
        this.source = source;
        this.worldPosition = worldPosition;
        this.rotation = rotation;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
    }

    /** Stand-in helper: a player's command source (feedback goes to the player's messages). */
    public static CommandSourceStack forPlayer(ServerPlayer player, int permissionLevel) {
        ServerLevel level = (ServerLevel) player.level();
        return new CommandSourceStack(player::sendSystemMessage, player.position(), new Vec2(player.getXRot(), player.getYRot()), level,
                permissionLevel, player.getName().getString(), player.getDisplayName(), level.getServer(), player);
    }

    /** Stand-in helper: the server console (permission level 4) in the overworld, feedback to output. */
    public static CommandSourceStack forServer(MinecraftServer server, CommandSource output) {
        ServerLevel level = server.overworld();
        return new CommandSourceStack(output, Vec3.ZERO, Vec2.ZERO, level, 4, "Server", Component.literal("Server"), server, null);
    }

    public CommandSourceStack withPermission(int level) {
        return new CommandSourceStack(source, worldPosition, rotation, this.level, level, textName, displayName, server, entity, silent);
    }

    public CommandSourceStack withEntity(Entity e) {
        return new CommandSourceStack(source, worldPosition, rotation, level, permissionLevel, e.getName().getString(), e.getDisplayName(), server, e, silent);
    }

    public CommandSourceStack withPosition(Vec3 pos) {
        return new CommandSourceStack(source, pos, rotation, level, permissionLevel, textName, displayName, server, entity, silent);
    }

    public CommandSourceStack withLevel(ServerLevel l) {
        return new CommandSourceStack(source, worldPosition, rotation, l, permissionLevel, textName, displayName, server, entity, silent);
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(source, worldPosition, rotation, level, permissionLevel, textName, displayName, server, entity, true);
    }

    public boolean hasPermission(int level) { return permissionLevel >= level; }
    public int getPermissionLevel() { return permissionLevel; }
    public Vec3 getPosition() { return worldPosition; }
    public Vec2 getRotation() { return rotation; }
    public ServerLevel getLevel() { return level; }
    public MinecraftServer getServer() { return server; }
    public RegistryAccess registryAccess() { return server.registryAccess(); }
    public String getTextName() { return textName; }
    public Component getDisplayName() { return displayName; }
    public Entity getEntity() { return entity; }
    public boolean isPlayer() { return entity instanceof ServerPlayer; }
    public ServerPlayer getPlayer() { return entity instanceof ServerPlayer p ? p : null; }
    public boolean isSilent() { return silent; }

    public Entity getEntityOrException() throws CommandSyntaxException {
        if (entity == null) throw ERROR_NOT_ENTITY.create();
        return entity;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw ERROR_NOT_PLAYER.create();
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        if (source.acceptsSuccess() && !silent) source.sendSystemMessage(message.get());
    }

    public void sendFailure(Component message) {
        if (source.acceptsFailure() && !silent) source.sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }

    public void sendSystemMessage(Component message) {
        if (!silent) source.sendSystemMessage(message);
    }
}
