// Stand-in for net.minecraft.network.FriendlyByteBuf, written from the mod's calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.SwappedByteBuf;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * A ByteBuf that delegates every call to the wrapped buffer (same bytes and indexes) and adds the game's
 * encodings. The delegation comes from netty's SwappedByteBuf over the little-endian view of the source:
 * swapping twice leaves the source's own big-endian order.
 */
@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends SwappedByteBuf {
    public static final int MAX_STRING_LENGTH = 32767;
    private static final int MAX_NBT_BYTES = 2097152;

    public FriendlyByteBuf(ByteBuf source) {
        super(source.order(ByteOrder.LITTLE_ENDIAN));
    }

    /** writeVarInt */
    public FriendlyByteBuf m_130130_(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    /** readVarInt */
    public int m_130242_() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalStateException("VarInt too big");
    }

    /** writeVarLong */
    public FriendlyByteBuf m_130103_(long value) {
        while ((value & ~0x7FL) != 0) {
            writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte((int) value);
        return this;
    }

    /** readVarLong */
    public long m_130258_() {
        long value = 0;
        for (int shift = 0; shift < 70; shift += 7) {
            byte b = readByte();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalStateException("VarLong too big");
    }

    /** writeUtf (max 32767 characters) */
    public FriendlyByteBuf m_130070_(String s) {
        return m_130072_(s, MAX_STRING_LENGTH);
    }

    /** writeUtf(s, maxLength): VarInt byte length + UTF-8; throws when s is longer than maxLength. */
    public FriendlyByteBuf m_130072_(String s, int maxLength) {
        if (s.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) {
            throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        }
        m_130130_(bytes.length);
        writeBytes(bytes);
        return this;
    }

    /** readUtf (max 32767 characters) */
    public String m_130277_() {
        return m_130136_(MAX_STRING_LENGTH);
    }

    /** readUtf(maxLength): throws when the string is longer than maxLength. */
    public String m_130136_(int maxLength) {
        int length = m_130242_();
        if (length < 0 || length > maxLength * 3) {
            throw new IllegalStateException("The received encoded string buffer length is invalid: " + length + " (max " + maxLength * 3 + ")");
        }
        byte[] bytes = new byte[length];
        readBytes(bytes);
        String s = new String(bytes, StandardCharsets.UTF_8);
        if (s.length() > maxLength) {
            throw new IllegalStateException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        }
        return s;
    }

    /** writeUUID: two longs */
    public FriendlyByteBuf m_130077_(UUID uuid) {
        writeLong(uuid.getMostSignificantBits());
        writeLong(uuid.getLeastSignificantBits());
        return this;
    }

    /** readUUID */
    public UUID m_130259_() {
        return new UUID(readLong(), readLong());
    }

    /** writeNbt: null is written as a single end tag. */
    public FriendlyByteBuf m_130079_(CompoundTag tag) {
        if (tag == null) {
            writeByte(0);
            return this;
        }
        try {
            NbtIo.write(tag, new ByteBufOutputStream(this));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    /** readNbt: null when an end tag was written; at most 2 MiB. */
    public CompoundTag m_130260_() {
        int start = readerIndex();
        if (readByte() == 0) {
            return null;
        }
        readerIndex(start);
        try {
            CompoundTag tag = NbtIo.read(new ByteBufInputStream(this));
            if (readerIndex() - start > MAX_NBT_BYTES) {
                throw new IllegalStateException("NBT tag too big: " + (readerIndex() - start) + " bytes, max " + MAX_NBT_BYTES);
            }
            return tag;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** writeItem: present flag, then item id, count as a byte and the tag (nullable). */
    public FriendlyByteBuf m_130055_(ItemStack stack) {
        if (stack.m_41619_()) {
            writeBoolean(false);
            return this;
        }
        writeBoolean(true);
        m_130070_(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString());
        writeByte(stack.m_41613_());
        m_130079_(stack.m_41783_());
        return this;
    }

    /** readItem: EMPTY when absent or the id is unknown. */
    public ItemStack m_130267_() {
        if (!readBoolean()) {
            return ItemStack.f_41583_;
        }
        ResourceLocation id = new ResourceLocation(m_130277_());
        ItemStack stack = new ItemStack(BuiltInRegistries.f_257033_.m_7745_(id), readByte());
        stack.setTag(m_130260_());
        return stack.m_41619_() ? ItemStack.f_41583_ : stack;
    }

    /** writeEnum: VarInt ordinal */
    public FriendlyByteBuf m_130068_(Enum<?> value) {
        return m_130130_(value.ordinal());
    }

    /** readEnum */
    public <T extends Enum<T>> T m_130066_(Class<T> type) {
        return type.getEnumConstants()[m_130242_()];
    }
}
