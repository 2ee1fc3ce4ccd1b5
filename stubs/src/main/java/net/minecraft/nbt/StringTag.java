// Stand-in for net.minecraft.nbt.StringTag, written from the mod's calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class StringTag implements Tag {
    private final String value;

    public StringTag(String value) {
        this.value = value;
    }

    public String getAsString() {
        return value;
    }

    @Override
    public byte getId() {
        return TAG_STRING;
    }

    @Override
    public StringTag m_6426_() {
        return this; // immutable
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeUTF(value);
    }

    /** SNBT form of a string: double-quoted, with backslash and quote escaped. */
    public static String quote(String s) {
        // The game single-quotes a string holding double but not single quotes; this always
        // double-quotes.
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    @Override
    public String toString() {
        return quote(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StringTag s && s.value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
