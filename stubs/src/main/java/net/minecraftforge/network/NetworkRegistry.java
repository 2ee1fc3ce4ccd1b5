// Stand-in for net.minecraftforge.network.NetworkRegistry, written from the mod's calls.
package net.minecraftforge.network;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.network.Connection;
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
}
