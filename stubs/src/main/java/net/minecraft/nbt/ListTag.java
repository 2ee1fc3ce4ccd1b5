// Stand-in for net.minecraft.nbt.ListTag, written from the mod's calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type;

    public ListTag() {
    }

    ListTag(byte type) {
        this.type = type;
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    /** Id of the elements (0 while nothing was ever added). */
    public byte getElementType() {
        return type;
    }

    private void checkType(Tag tag) {
        if (tag.getId() == TAG_END) {
            throw new UnsupportedOperationException("Cannot add an end tag to a list");
        }
        if (list.isEmpty()) {
            type = tag.getId();
        } else if (tag.getId() != type) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        }
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public Tag set(int index, Tag tag) {
        // A one-element list may change its type here, and an end tag is not rejected; the game
        // throws on both once the element type is set.
        if (list.size() > 1 && tag.getId() != type) {
            throw new UnsupportedOperationException("Trying to set tag of type " + tag.getId() + " in list of " + type);
        }
        type = tag.getId();
        return list.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        checkType(tag);
        list.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        // Removing the last element keeps the old element type here; the game resets it to 0.
        return list.remove(index);
    }

    /** getCompound(index): the element, or a new empty tag if out of range or not a compound. */
    public CompoundTag m_128728_(int index) {
        if (index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag c) {
            return c;
        }
        return new CompoundTag();
    }

    @Override
    public ListTag m_6426_() {
        ListTag copy = new ListTag(type);
        for (Tag t : list) {
            copy.list.add(t.m_6426_());
        }
        return copy;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(list.isEmpty() ? TAG_END : type);
        out.writeInt(list.size());
        for (Tag t : list) {
            t.write(out);
        }
    }

    @Override
    public String toString() {
        StringJoiner j = new StringJoiner(",", "[", "]");
        for (Tag t : list) {
            j.add(t.toString());
        }
        return j.toString();
    }
}
