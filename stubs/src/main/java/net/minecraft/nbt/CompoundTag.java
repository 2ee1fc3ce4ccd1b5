// Stand-in for net.minecraft.nbt.CompoundTag, written from the mod's calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Only byte, short, int, long, string, list, compound and int-array tags exist here; the game also
 * has float, double, byte-array and long-array tags.
 */
public class CompoundTag implements Tag {
    private static final Pattern SIMPLE_KEY = Pattern.compile("[A-Za-z0-9._+-]+");
    private final Map<String, Tag> tags = new HashMap<>();

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    public Set<String> getAllKeys() {
        return tags.keySet();
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public Tag remove(String key) {
        return tags.remove(key);
    }

    /** Id of the tag under key, or 0 when absent. */
    public byte getTagType(String key) {
        Tag t = tags.get(key);
        return t == null ? TAG_END : t.getId();
    }

    /** contains(key, type); type 99 accepts any numeric tag. */
    public boolean contains(String key, int type) {
        byte id = getTagType(key);
        if (id == type) {
            return true;
        }
        return type == TAG_ANY_NUMERIC && tags.get(key) instanceof NumericTag;
    }

    /** put: stores the reference, no copy. */
    public Tag m_128365_(String key, Tag value) {
        if (value == null) {
            throw new NullPointerException("Invalid null NBT value with key " + key);
        }
        return tags.put(key, value);
    }

    public void m_128359_(String key, String value) {
        m_128365_(key, new StringTag(value));
    }

    public void m_128356_(String key, long value) {
        m_128365_(key, new NumericTag(TAG_LONG, value));
    }

    public void m_128405_(String key, int value) {
        m_128365_(key, new NumericTag(TAG_INT, value));
    }

    public void putByte(String key, byte value) {
        m_128365_(key, new NumericTag(TAG_BYTE, value));
    }

    public void putShort(String key, short value) {
        m_128365_(key, new NumericTag(TAG_SHORT, value));
    }

    public void m_128379_(String key, boolean value) {
        putByte(key, (byte) (value ? 1 : 0));
    }

    public void m_128362_(String key, UUID uuid) {
        long most = uuid.getMostSignificantBits();
        long least = uuid.getLeastSignificantBits();
        m_128365_(key, new IntArrayTag(new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least}));
    }

    /** getUUID: throws when the key is missing or not an int[4]. */
    public UUID m_128342_(String key) {
        if (!(tags.get(key) instanceof IntArrayTag t) || t.getAsIntArray().length != 4) {
            throw new IllegalArgumentException("Expected UUID int array under '" + key + "'");
        }
        int[] a = t.getAsIntArray();
        return new UUID((long) a[0] << 32 | (a[1] & 0xFFFFFFFFL), (long) a[2] << 32 | (a[3] & 0xFFFFFFFFL));
    }

    public boolean m_128403_(String key) {
        return tags.get(key) instanceof IntArrayTag t && t.getAsIntArray().length == 4;
    }

    private Number number(String key) {
        return tags.get(key) instanceof NumericTag n ? n.getAsNumber() : 0;
    }

    public byte getByte(String key) {
        return number(key).byteValue();
    }

    public short getShort(String key) {
        return number(key).shortValue();
    }

    public int m_128451_(String key) {
        return number(key).intValue();
    }

    public long m_128454_(String key) {
        return number(key).longValue();
    }

    public String m_128461_(String key) {
        return tags.get(key) instanceof StringTag s ? s.getAsString() : "";
    }

    public boolean m_128471_(String key) {
        return getByte(key) != 0;
    }

    /** getCompound: the live child, or a new detached empty tag. */
    public CompoundTag m_128469_(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** getList(key, elementType): the live list, or a new empty list if missing or of another type. */
    public ListTag m_128437_(String key, int type) {
        if (tags.get(key) instanceof ListTag l && (l.isEmpty() || l.getElementType() == type)) {
            return l;
        }
        return new ListTag();
    }

    public boolean m_128441_(String key) {
        return tags.containsKey(key);
    }

    public boolean m_128456_() {
        return tags.isEmpty();
    }

    @Override
    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((k, v) -> copy.tags.put(k, v.m_6426_()));
        return copy;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().getId());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }

    /** SNBT with keys in sorted order. */
    @Override
    public String toString() {
        StringJoiner j = new StringJoiner(",", "{", "}");
        new TreeMap<>(tags).forEach((k, v) -> j.add((SIMPLE_KEY.matcher(k).matches() ? k : StringTag.quote(k)) + ":" + v));
        return j.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag c && c.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }
}
