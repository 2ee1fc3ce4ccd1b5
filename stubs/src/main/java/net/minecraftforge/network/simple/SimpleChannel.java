// Stand-in for net.minecraftforge.network.simple.SimpleChannel, written from the mod's calls.
package net.minecraftforge.network.simple;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A mod channel: messages by id, written by their encoder and read back by their decoder. */
public class SimpleChannel {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleChannel.class);

    private record Codec<M>(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
    }

    private final ResourceLocation name;
    private final String version;
    private final Predicate<String> clientAcceptedVersions;
    private final Predicate<String> serverAcceptedVersions;
    private final Map<Integer, Codec<?>> byId = new ConcurrentHashMap<>();
    private final Map<Class<?>, Codec<?>> byType = new ConcurrentHashMap<>();

    public SimpleChannel(ResourceLocation name, String version, Predicate<String> clientAcceptedVersions,
            Predicate<String> serverAcceptedVersions) {
        this.name = name;
        this.version = version;
        this.clientAcceptedVersions = clientAcceptedVersions;
        this.serverAcceptedVersions = serverAcceptedVersions;
    }

    public ResourceLocation getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    /** Whether a client with this channel version may join (tested on the server). */
    public boolean acceptsClientVersion(String clientVersion) {
        return clientAcceptedVersions.test(clientVersion);
    }

    /** Whether a server with this channel version may be joined (tested on the client). */
    public boolean acceptsServerVersion(String serverVersion) {
        return serverAcceptedVersions.test(serverVersion);
    }

    public <MSG> void registerMessage(int index, Class<MSG> messageType, BiConsumer<MSG, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, MSG> decoder, BiConsumer<MSG, Supplier<NetworkEvent.Context>> messageConsumer) {
        Codec<MSG> codec = new Codec<>(index, messageType, encoder, decoder, messageConsumer);
        if (byId.putIfAbsent(index, codec) != null) {
            throw new IllegalArgumentException("Message id " + index + " already registered on " + name);
        }
        byType.put(messageType, codec);
    }

    /** Encodes once and hands the bytes to each target player's connection (none: skipped). */
    public <MSG> void send(PacketDistributor.PacketTarget target, MSG message) {
        Codec<MSG> codec = codecOf(message);
        byte[] payload = encode(codec, message);
        for (ServerPlayer player : target.players()) {
            Connection connection = player.connection;
            if (connection != null) {
                connection.sendModMessage(name, codec.id(), payload);
            }
        }
    }

    /**
     * With no connection this stub logs a warning and drops the message, while Forge's
     * SimpleChannel reads the client's current connection directly and fails when there is none.
     */
    public <MSG> void sendToServer(MSG message) {
        Connection connection = NetworkRegistry.clientConnection;
        if (connection == null) {
            LOGGER.warn("No server connection; dropped {} on {}", message.getClass().getName(), name);
            return;
        }
        sendTo(connection, message);
    }

    /** Encodes the message and hands its bytes to this connection. */
    public <MSG> void sendTo(Connection connection, MSG message) {
        Codec<MSG> codec = codecOf(message);
        connection.sendModMessage(name, codec.id(), encode(codec, message));
    }

    /** Receiving side: decodes the payload of message id and calls its handler. */
    public void dispatch(int id, byte[] payload, NetworkEvent.Context context) {
        Codec<?> codec = byId.get(id);
        if (codec == null) {
            LOGGER.error("Unknown message id {} on channel {}", id, name);
            return;
        }
        handle(codec, payload, context);
    }

    /** Decodes the payload of message id as its registered decoder reads it (null for an unknown id). */
    public Object decode(int id, byte[] payload) {
        Codec<?> codec = byId.get(id);
        return codec == null ? null : decode(codec, payload);
    }

    private <M> void handle(Codec<M> codec, byte[] payload, NetworkEvent.Context context) {
        M message = decode(codec, payload);
        codec.handler().accept(message, () -> context);
    }

    private <M> M decode(Codec<M> codec, byte[] payload) {
        ByteBuf raw = Unpooled.wrappedBuffer(payload);
        M message = codec.decoder().apply(new FriendlyByteBuf(raw));
        if (raw.readableBytes() > 0) {
            LOGGER.error("Decoding {} (id {}) on channel {} left {} of {} bytes unread", codec.type().getName(),
                codec.id(), name, raw.readableBytes(), payload.length);
        }
        return message;
    }

    @SuppressWarnings("unchecked")
    private <MSG> Codec<MSG> codecOf(MSG message) {
        Codec<?> codec = byType.get(message.getClass());
        if (codec == null) {
            throw new IllegalArgumentException("Message " + message.getClass().getName() + " not registered on " + name);
        }
        return (Codec<MSG>) codec;
    }

    /**
     * The bytes hold only the encoder's output and the id travels beside them, while Forge's
     * SimpleChannel writes the message id as a leading discriminator byte into the same buffer.
     */
    private static <M> byte[] encode(Codec<M> codec, M message) {
        ByteBuf raw = Unpooled.buffer();
        codec.encoder().accept(message, new FriendlyByteBuf(raw));
        byte[] bytes = new byte[raw.readableBytes()];
        raw.readBytes(bytes);
        return bytes;
    }
}
