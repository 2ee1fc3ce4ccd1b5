// Stand-in for Brigadier's StringArgumentType, written from the mod's calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;

/**
 * Only word and greedy modes; Brigadier's quotable string() mode is absent.
 */
public class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    /** One unquoted word (letters, digits, {@code _ - . +}). */
    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    /** The rest of the line. */
    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) {
        if (greedy) {
            String text = reader.getRemaining();
            reader.setCursor(reader.getString().length());
            return text;
        }
        return reader.readUnquotedString();
    }
}
