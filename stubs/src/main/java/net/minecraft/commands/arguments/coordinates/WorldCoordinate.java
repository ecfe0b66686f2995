// Stand-in for Minecraft's WorldCoordinate: one coordinate, absolute or relative (~).
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.network.chat.Component;

public record WorldCoordinate(boolean relative, double value) {
    public static final SimpleCommandExceptionType ERROR_EXPECTED_INT =
            new SimpleCommandExceptionType(Component.translatableWithFallback("argument.pos.missing.int", "Expected a block position"));
    public static final SimpleCommandExceptionType ERROR_MIXED_TYPE =
            new SimpleCommandExceptionType(Component.translatableWithFallback("argument.pos.mixed",
                    "Cannot mix world & local coordinates (everything must either use ^ or not)"));

    public double get(double origin) { return relative ? value + origin : value; }

    public static WorldCoordinate parseInt(StringReader reader) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '^') throw ERROR_MIXED_TYPE.createWithContext(reader);
        if (!reader.canRead()) throw ERROR_EXPECTED_INT.createWithContext(reader);
        boolean relative = reader.peek() == '~';
        if (relative) reader.skip();
        if (reader.canRead() && reader.peek() != ' ') {
            double value = relative ? reader.readDouble() : reader.readInt();
            return new WorldCoordinate(relative, value);
        }
        if (!relative) throw ERROR_EXPECTED_INT.createWithContext(reader);
        return new WorldCoordinate(true, 0.0);
    }
}
