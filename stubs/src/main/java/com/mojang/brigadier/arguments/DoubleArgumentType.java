// Stand-in: Brigadier's double argument with a lower bound.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public final class DoubleArgumentType implements ArgumentType<Double> {
    private final double min;

    private DoubleArgumentType(double min) {
        this.min = min;
    }

    public static DoubleArgumentType doubleArg(double min) { return new DoubleArgumentType(min); }

    public static double getDouble(CommandContext<?> context, String name) {
        return context.getArgument(name, Double.class);
    }

    @Override
    public Double parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        double value = reader.readDouble();
        // Only a lower bound exists here, whereas Brigadier also offers an upper one, and this
        // message leaves out the value found, which Brigadier's names.
        if (value < min) {
            reader.setCursor(start);
            throw new SimpleCommandExceptionType(new LiteralMessage("Double must not be less than " + min))
                    .createWithContext(reader);
        }
        return value;
    }
}
