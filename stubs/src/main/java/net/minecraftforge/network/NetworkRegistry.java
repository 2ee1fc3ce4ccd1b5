// Stand-in for net.minecraftforge.network.NetworkRegistry, written from the mod's calls.
package net.minecraftforge.network;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

/** Keeps every mod channel by name. */
public final class NetworkRegistry {
    private static final Map<ResourceLocation, SimpleChannel> CHANNELS = new ConcurrentHashMap<>();

    /** A client's link to its server, set by the client; null when not connected. */
    public static volatile Connection clientConnection;

    private NetworkRegistry() {
    }

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
            Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        SimpleChannel channel = new SimpleChannel(name, networkProtocolVersion.get(), clientAcceptedVersions,
            serverAcceptedVersions);
        CHANNELS.put(name, channel);
        return channel;
    }

    /** The channel of that name, or null. */
    public static SimpleChannel channel(ResourceLocation name) {
        return CHANNELS.get(name);
    }

    public static Collection<SimpleChannel> channels() {
        return Collections.unmodifiableCollection(CHANNELS.values());
    }

    /** Writes every channel's name and version, for the login handshake. */
    public static void writeVersions(FriendlyByteBuf buf) {
        buf.m_130130_(CHANNELS.size());
        CHANNELS.forEach((name, channel) -> {
            buf.m_130070_(name.toString());
            buf.m_130070_(channel.getVersion());
        });
    }

    public static Map<String, String> readVersions(FriendlyByteBuf buf) {
        Map<String, String> versions = new HashMap<>();
        for (int n = buf.m_130242_(); n > 0; n--) {
            versions.put(buf.m_130277_(), buf.m_130277_());
        }
        return versions;
    }

    /**
     * The handshake check: every channel here must accept the other side's version of it (a missing
     * channel counts as version null). Null when all accept, else the reason to refuse.
     */
    public static String checkVersions(Map<String, String> otherSide, boolean otherIsClient) {
        for (SimpleChannel channel : CHANNELS.values()) {
            String version = otherSide.get(channel.getName().toString());
            boolean accepted = version != null
                && (otherIsClient ? channel.acceptsClientVersion(version) : channel.acceptsServerVersion(version));
            if (!accepted) {
                return "Incompatible mod channel " + channel.getName() + ": this side has version "
                    + channel.getVersion() + ", the other " + (version == null ? "none" : version);
            }
        }
        return null;
    }
}
