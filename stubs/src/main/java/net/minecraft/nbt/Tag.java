// Stand-in for net.minecraft.nbt.Tag, written from the mod's calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    byte TAG_SHORT = 2;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;
    /** Accepted by {@link CompoundTag#contains(String, int)} for any numeric tag. */
    int TAG_ANY_NUMERIC = 99;

    byte getId();

    /** copy: deep copy. */
    Tag m_6426_();

    /** Writes the payload (without id and name). */
    void write(DataOutput out) throws IOException;
}
