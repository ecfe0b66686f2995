// Stand-in for Minecraft's EntityArgument: an entity or player given by name, UUID or a plain selector (@s @p @a @e @r).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class EntityArgument implements ArgumentType<EntitySelector> {
    public static final SimpleCommandExceptionType ERROR_NOT_SINGLE_ENTITY = error("argument.entity.toomany",
            "Only one entity is allowed, but the provided selector allows more than one");
    public static final SimpleCommandExceptionType ERROR_NOT_SINGLE_PLAYER = error("argument.player.toomany",
            "Only one player is allowed, but the provided selector allows more than one");
    public static final SimpleCommandExceptionType ERROR_ONLY_PLAYERS_ALLOWED = error("argument.player.entities",
            "Only players may be affected by this command, but the provided selector includes entities");
    public static final SimpleCommandExceptionType NO_ENTITIES_FOUND = error("argument.entity.notfound.entity", "No entity was found");
    public static final SimpleCommandExceptionType NO_PLAYERS_FOUND = error("argument.entity.notfound.player", "No player was found");
    public static final SimpleCommandExceptionType ERROR_SELECTORS_NOT_ALLOWED = error("argument.entity.selector.not_allowed", "Selector not allowed");

    private final boolean single;
    private final boolean playersOnly;

    protected EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    private static SimpleCommandExceptionType error(String key, String english) {
        return new SimpleCommandExceptionType(Component.translatableWithFallback(key, english));
    }

    /**
     * Only the single-target factories exist in this stub, while Minecraft also offers entities()
     * and players(), which allow many targets.
     */
    public static EntityArgument entity() { return new EntityArgument(true, false); }
    public static EntityArgument player() { return new EntityArgument(true, true); }

    public static Entity getEntity(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSingleEntity(context.getSource());
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource());
    }

    /**
     * listSuggestions is not overridden here, so Brigadier's default offers no completions, while
     * Minecraft's version suggests player names and selectors.
     */
    @Override public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        EntitySelector selector = EntitySelector.parse(reader);
        if (selector.getMaxResults() > 1 && single) {
            reader.setCursor(start);
            throw (playersOnly ? ERROR_NOT_SINGLE_PLAYER : ERROR_NOT_SINGLE_ENTITY).createWithContext(reader);
        }
        if (selector.includesEntities() && playersOnly && !selector.isSelfSelector()) {
            reader.setCursor(start);
            throw ERROR_ONLY_PLAYERS_ALLOWED.createWithContext(reader);
        }
        return selector;
    }
}
