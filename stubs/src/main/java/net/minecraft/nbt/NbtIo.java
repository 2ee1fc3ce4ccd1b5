// Stand-in for net.minecraft.nbt.NbtIo, written from the mod's calls.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Binary NBT: a root compound written as id 10, empty name, payload; files are gzip-compressed. */
public final class NbtIo {
    private static final int MAX_DEPTH = 512;

    private NbtIo() {
    }

    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(Files.newOutputStream(file))))) {
            write(tag, out);
        }
    }

    public static CompoundTag readCompressed(Path file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(Files.newInputStream(file))))) {
            return read(in);
        }
    }

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        tag.write(out);
    }

    public static CompoundTag read(DataInput in) throws IOException {
        byte id = in.readByte();
        if (id != Tag.TAG_COMPOUND) {
            throw new IOException("Root tag must be a named compound tag, got type " + id);
        }
        in.readUTF();
        return (CompoundTag) readPayload(id, in, 0);
    }

    private static int length(DataInput in) throws IOException {
        int n = in.readInt();
        if (n < 0) {
            throw new IOException("Negative NBT length " + n);
        }
        return n;
    }

    private static Tag readPayload(byte id, DataInput in, int depth) throws IOException {
        if (depth > MAX_DEPTH) {
            throw new IOException("NBT nested deeper than " + MAX_DEPTH);
        }
        switch (id) {
            case Tag.TAG_BYTE:
                return new NumericTag(id, in.readByte());
            case Tag.TAG_SHORT:
                return new NumericTag(id, in.readShort());
            case Tag.TAG_INT:
                return new NumericTag(id, in.readInt());
            case Tag.TAG_LONG:
                return new NumericTag(id, in.readLong());
            case Tag.TAG_STRING:
                return new StringTag(in.readUTF());
            case Tag.TAG_LIST: {
                byte type = in.readByte();
                int n = length(in);
                if (type == Tag.TAG_END && n > 0) {
                    throw new IOException("Missing type on ListTag");
                }
                ListTag list = new ListTag(type);
                for (int i = 0; i < n; i++) {
                    list.add(readPayload(type, in, depth + 1));
                }
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag tag = new CompoundTag();
                for (byte t = in.readByte(); t != Tag.TAG_END; t = in.readByte()) {
                    String key = in.readUTF();
                    tag.m_128365_(key, readPayload(t, in, depth + 1));
                }
                return tag;
            }
            case Tag.TAG_INT_ARRAY: {
                int[] data = new int[length(in)];
                for (int i = 0; i < data.length; i++) {
                    data[i] = in.readInt();
                }
                return new IntArrayTag(data);
            }
            // Float, double, byte-array and long-array tags, which the game reads, land here and
            // fail the whole read.
            default:
                throw new IOException("Unknown NBT tag type " + id);
        }
    }
}
