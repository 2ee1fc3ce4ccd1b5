// Stand-in for the game's network connection (one TCP stream between a client and the server), written from the mod's calls.
package net.minecraft.network;

import com.mojang.logging.LogUtils;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;
import org.slf4j.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Frames over one socket: each is a length, a frame type and a body written with FriendlyByteBuf.
 * A reader thread hands every frame's type and body to the owner, which decides on which thread to
 * handle it.
 */
public class FrameLink {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final int MAX_FRAME = 8 * 1024 * 1024;

    /** What a frame carries; the comments give the body. */
    public enum Type {
        /** client: name, channel count, (channel, version)... */
        LOGIN,
        /** server: player uuid, name, channel count, (channel, version)... */
        LOGIN_OK,
        /** server: reason; the link closes after it */
        DISCONNECT,
        /** either: channel, message id, payload length, payload (the bytes the mod's encoder wrote) */
        MOD,
        /** server: text, action bar? */
        SYSTEM_MESSAGE,
        /** client: the command line without its slash */
        COMMAND,
        /** server: open container id, carried stack, inventory stacks, open menu's slot stacks */
        INVENTORY,
        /** server: container id, menu type id, title */
        OPEN_MENU,
        /** client: container id, slot id, button, click type */
        CLICK,
        /** client: container id */
        CLOSE_MENU,
        /** server: the player was replaced by a new one (death) */
        RESPAWN,
        /** either: number; answered by PONG with the same number once all before it is handled */
        PING,
        PONG
    }

    private final Socket socket;
    private final DataOutputStream out;

    public FrameLink(Socket socket) throws IOException {
        this.socket = socket;
        socket.setTcpNoDelay(true);
        this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    /** Writes one frame; a closed link drops it. */
    public synchronized void send(Type type, Consumer<FriendlyByteBuf> body) {
        ByteBuf raw = Unpooled.buffer();
        FriendlyByteBuf buf = new FriendlyByteBuf(raw);
        buf.m_130068_(type);
        body.accept(buf);
        byte[] bytes = new byte[raw.readableBytes()];
        raw.readBytes(bytes);
        try {
            out.writeInt(bytes.length);
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            LOGGER.debug("Dropped {} frame: {}", type, e.toString());
        }
    }

    /** Sends a mod channel message as a MOD frame. */
    public void sendMod(ResourceLocation channel, int id, byte[] payload) {
        send(Type.MOD, out -> {
            out.m_130070_(channel.toString());
            out.m_130130_(id);
            out.m_130130_(payload.length);
            out.writeBytes(payload);
        });
    }

    /** Reads a MOD frame's body and hands the message to its channel (an unknown channel drops it). */
    public static void dispatchMod(FriendlyByteBuf in, NetworkEvent.Context context) {
        SimpleChannel channel = NetworkRegistry.channel(new ResourceLocation(in.m_130277_()));
        int id = in.m_130242_();
        byte[] payload = new byte[in.m_130242_()];
        in.readBytes(payload);
        if (channel != null) {
            channel.dispatch(id, payload, context);
        }
    }

    /** Starts the reader thread: each frame goes to onFrame; onClosed runs once when the stream ends. */
    public void startReading(String name, BiConsumer<Type, FriendlyByteBuf> onFrame, Runnable onClosed) {
        Thread reader = new Thread(() -> {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
                while (true) {
                    int length = in.readInt();
                    if (length < 0 || length > MAX_FRAME) {
                        throw new IOException("Bad frame length " + length);
                    }
                    byte[] bytes = new byte[length];
                    in.readFully(bytes);
                    FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
                    onFrame.accept(buf.m_130066_(Type.class), buf);
                }
            } catch (EOFException e) {
                LOGGER.debug("{} ended", name);
            } catch (IOException e) {
                LOGGER.debug("{} closed: {}", name, e.toString());
            } finally {
                close();
                onClosed.run();
            }
        }, name);
        reader.setDaemon(true);
        reader.start();
    }

    public boolean isOpen() {
        return !socket.isClosed();
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
