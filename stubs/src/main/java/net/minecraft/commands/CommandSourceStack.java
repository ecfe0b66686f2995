// Stand-in for Minecraft's CommandSourceStack: who runs a command, where, with which permission level.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    public static final SimpleCommandExceptionType ERROR_NOT_PLAYER = new SimpleCommandExceptionType(
            Component.translatableWithFallback("permissions.requires.player", "A player is required to run this command here"));

    private final CommandSource source;
    private final Vec3 worldPosition;
    private final ServerLevel level;
    private final int permissionLevel;
    private final MinecraftServer server;
    private final Entity entity;

    private CommandSourceStack(CommandSource source, Vec3 worldPosition, ServerLevel level, int permissionLevel,
                               MinecraftServer server, Entity entity) {
        this.source = source;
        this.worldPosition = worldPosition;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.server = server;
        this.entity = entity;
    }

    /** Stand-in helper: a player's command source (feedback goes to the player's messages). */
    public static CommandSourceStack forPlayer(ServerPlayer player, int permissionLevel) {
        ServerLevel level = (ServerLevel) player.level();
        return new CommandSourceStack(player::sendSystemMessage, player.position(), level, permissionLevel, level.getServer(), player);
    }

    public boolean hasPermission(int level) { return permissionLevel >= level; }
    public Vec3 getPosition() { return worldPosition; }
    public ServerLevel getLevel() { return level; }
    public MinecraftServer getServer() { return server; }
    public Entity getEntity() { return entity; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw ERROR_NOT_PLAYER.create();
    }

    /**
     * broadcastToAdmins is ignored and the message always goes to the source, unlike the game,
     * which can also tell operators and skips sources that do not accept success messages.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        source.sendSystemMessage(message.get());
    }

    public void sendFailure(Component message) {
        source.sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }
}
