// Stand-in for Brigadier's ArgumentType, written from the mod's calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    /** Reads one value at the reader's cursor; leaves the cursor after it. */
    T parse(StringReader reader) throws CommandSyntaxException;
}
