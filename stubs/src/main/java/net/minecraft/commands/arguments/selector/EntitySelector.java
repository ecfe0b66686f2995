// Stand-in for Minecraft's EntitySelector: a parsed target (player name, entity UUID, or @s @p @a @e @r without options).
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class EntitySelector {
    public static final SimpleCommandExceptionType ERROR_INVALID_NAME_OR_UUID =
            new SimpleCommandExceptionType(Component.translatableWithFallback("argument.entity.invalid", "Invalid name or UUID"));
    public static final SimpleCommandExceptionType ERROR_UNKNOWN_SELECTOR =
            new SimpleCommandExceptionType(Component.translatableWithFallback("argument.entity.selector.unknown", "Unknown selector type"));

    private enum Kind { NAME, UUID, SELF, NEAREST_PLAYER, ALL_PLAYERS, ALL_ENTITIES, RANDOM_PLAYER }

    private final Kind kind;
    private final String playerName;
    private final UUID entityUUID;

    private EntitySelector(Kind kind, String playerName, UUID entityUUID) {
        this.kind = kind;
        this.playerName = playerName;
        this.entityUUID = entityUUID;
    }

    public static EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            // A bare "@" gives the unknown-selector error in this stub, while Minecraft reports a
            // separate missing-selector-type error for it.
            if (!reader.canRead()) throw ERROR_UNKNOWN_SELECTOR.createWithContext(reader);
            char c = reader.read();
            Kind kind = switch (c) {
                case 's' -> Kind.SELF;
                case 'p' -> Kind.NEAREST_PLAYER;
                case 'a' -> Kind.ALL_PLAYERS;
                case 'e' -> Kind.ALL_ENTITIES;
                case 'r' -> Kind.RANDOM_PLAYER;
                default -> null;
            };
            // Selector options are never parsed here. Any character after the type letter other
            // than a space, such as the bracket in @e[type=pig], fails as an unknown selector.
            // Minecraft reads the options and leaves other trailing text to its caller.
            if (kind == null || (reader.canRead() && reader.peek() != ' ')) {
                reader.setCursor(start);
                throw ERROR_UNKNOWN_SELECTOR.createWithContext(reader);
            }
            return new EntitySelector(kind, null, null);
        }
        String text = reader.readString();
        try {
            return new EntitySelector(Kind.UUID, null, UUID.fromString(text));
        } catch (IllegalArgumentException e) {
            if (text.isEmpty() || text.length() > 16) {
                reader.setCursor(start);
                throw ERROR_INVALID_NAME_OR_UUID.createWithContext(reader);
            }
            return new EntitySelector(Kind.NAME, text, null);
        }
    }

    public int getMaxResults() { return kind == Kind.ALL_PLAYERS || kind == Kind.ALL_ENTITIES ? Integer.MAX_VALUE : 1; }
    public boolean includesEntities() { return kind == Kind.UUID || kind == Kind.ALL_ENTITIES || kind == Kind.SELF; }
    public boolean isSelfSelector() { return kind == Kind.SELF; }
    public boolean usesSelector() { return kind != Kind.NAME && kind != Kind.UUID; }

    private void checkPermissions(CommandSourceStack source) throws CommandSyntaxException {
        if (usesSelector() && !source.hasPermission(2)) throw EntityArgument.ERROR_SELECTORS_NOT_ALLOWED.create();
    }

    public Entity findSingleEntity(CommandSourceStack source) throws CommandSyntaxException {
        checkPermissions(source);
        List<? extends Entity> found = findEntities(source);
        if (found.isEmpty()) throw EntityArgument.NO_ENTITIES_FOUND.create();
        if (found.size() > 1) throw EntityArgument.ERROR_NOT_SINGLE_ENTITY.create();
        return found.get(0);
    }

    public List<? extends Entity> findEntities(CommandSourceStack source) throws CommandSyntaxException {
        checkPermissions(source);
        MinecraftServer server = source.getServer();
        switch (kind) {
            case NAME -> {
                ServerPlayer player = server.getPlayerList().getPlayerByName(playerName);
                return player == null ? List.of() : List.of(player);
            }
            case UUID -> {
                ServerPlayer player = server.getPlayerList().getPlayer(entityUUID);
                if (player != null) return List.of(player);
                for (ServerLevel level : server.getAllLevels()) {
                    Entity entity = level.getEntity(entityUUID);
                    if (entity != null) return List.of(entity);
                }
                return List.of();
            }
            case SELF -> {
                return source.getEntity() == null ? List.of() : List.of(source.getEntity());
            }
            case ALL_ENTITIES -> {
                List<Entity> all = new ArrayList<>();
                for (ServerLevel level : server.getAllLevels()) {
                    for (Entity entity : level.getAllEntities()) if (entity.isAlive()) all.add(entity);
                }
                return all;
            }
            default -> {
                return findPlayers(source);
            }
        }
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        checkPermissions(source);
        List<ServerPlayer> found = findPlayers(source);
        if (found.size() != 1) throw EntityArgument.NO_PLAYERS_FOUND.create();
        return found.get(0);
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        checkPermissions(source);
        List<ServerPlayer> players = source.getServer().getPlayerList().getPlayers();
        return switch (kind) {
            case NAME, UUID, SELF -> {
                List<ServerPlayer> out = new ArrayList<>();
                for (Entity e : findEntities(source)) if (e instanceof ServerPlayer p) out.add(p);
                yield out;
            }
            case NEAREST_PLAYER -> players.stream().filter(Entity::isAlive)
                    .min(Comparator.comparingDouble(p -> p.position().distanceToSqr(source.getPosition()))).map(List::of).orElse(List.of());
            case RANDOM_PLAYER -> {
                List<ServerPlayer> alive = players.stream().filter(Entity::isAlive).toList();
                yield alive.isEmpty() ? List.of() : List.of(alive.get(source.getLevel().getRandom().nextInt(alive.size())));
            }
            default -> List.copyOf(players);
        };
    }
}
