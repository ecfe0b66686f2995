// Stand-in for Minecraft's Commands: the server's command dispatcher; building it fires Fabric's CommandRegistrationCallback.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Predicate;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;

public class Commands {
    public static final int LEVEL_OWNERS = 4;

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands(CommandSelection selection, CommandBuildContext context) {
        // Only commands added through this callback exist in this stub; the game also registers
        // its own commands here.
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, context, selection);
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) { return LiteralArgumentBuilder.literal(name); }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public static Predicate<CommandSourceStack> hasPermission(int level) { return source -> source.hasPermission(level); }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    /** Runs a command line (a leading '/' is dropped). Errors go to the source as failures; returns the command's result or 0. */
    public int performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        return performCommand(dispatcher.parse(line, source), line);
    }

    public int performCommand(ParseResults<CommandSourceStack> parse, String command) {
        CommandSourceStack source = parse.getContext().getSource();
        try {
            return dispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            source.sendFailure(e.getRawMessage() instanceof Component c ? c : Component.literal(e.getRawMessage().getString()));
            // The raw context string is sent in gray, whereas the game shows a shortened piece of
            // the input ending with a marker where parsing failed.
            if (e.getContext() != null) source.sendFailure(Component.literal(e.getContext()).withStyle(ChatFormatting.GRAY));
            return 0;
        } catch (Exception e) {
            Component detail = Component.literal(e.getMessage() == null ? e.getClass().getName() : e.getMessage());
            source.sendFailure(Component.translatableWithFallback("command.failed", "An unexpected error occurred trying to execute that command")
                    .withStyle(style -> style.withHoverEvent(new HoverEvent.ShowText(detail))));
            return 0;
        }
    }

    public enum CommandSelection {
        DEDICATED
    }
}
