// Stand-in for Brigadier's LongArgumentType, written from the mod's calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Brigadier's LongArgumentType also has getMinimum, getMaximum and value equality; here the bounds
 * are used only inside parse.
 */
public class LongArgumentType implements ArgumentType<Long> {
    private final long minimum;
    private final long maximum;

    private LongArgumentType(long minimum, long maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static LongArgumentType longArg() {
        return longArg(Long.MIN_VALUE);
    }

    public static LongArgumentType longArg(long min) {
        return longArg(min, Long.MAX_VALUE);
    }

    public static LongArgumentType longArg(long min, long max) {
        return new LongArgumentType(min, max);
    }

    public static long getLong(CommandContext<?> context, String name) {
        return context.getArgument(name, Long.class);
    }

    @Override
    public Long parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        long value = reader.readLong();
        if (value < minimum) {
            reader.setCursor(start);
            throw new CommandSyntaxException(new LiteralMessage(
                "Long must not be less than " + minimum + ", found " + value), reader.getString(), start);
        }
        if (value > maximum) {
            reader.setCursor(start);
            throw new CommandSyntaxException(new LiteralMessage(
                "Long must not be more than " + maximum + ", found " + value), reader.getString(), start);
        }
        return value;
    }
}
