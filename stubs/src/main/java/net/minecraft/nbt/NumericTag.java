// Stand-in for net.minecraft.nbt.NumericTag and its byte, short, int and long tags, written from the mod's calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** An immutable number tag of one of the integer types; the id says which. */
public final class NumericTag implements Tag {
    private final byte id;
    private final Number value;

    public NumericTag(byte id, Number value) {
        this.id = id;
        this.value = value;
    }

    public Number getAsNumber() {
        return value;
    }

    @Override
    public byte getId() {
        return id;
    }

    @Override
    public NumericTag m_6426_() {
        return this;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        switch (id) {
            case TAG_BYTE -> out.writeByte(value.byteValue());
            case TAG_SHORT -> out.writeShort(value.shortValue());
            case TAG_INT -> out.writeInt(value.intValue());
            default -> out.writeLong(value.longValue());
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NumericTag t && t.id == id && t.value.longValue() == value.longValue();
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value.longValue()) * 31 + id;
    }

    @Override
    public String toString() {
        return switch (id) {
            case TAG_BYTE -> value + "b";
            case TAG_SHORT -> value + "s";
            case TAG_LONG -> value + "L";
            default -> value.toString();
        };
    }
}
