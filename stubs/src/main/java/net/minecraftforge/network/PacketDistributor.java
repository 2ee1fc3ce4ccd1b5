// Stand-in for net.minecraftforge.network.PacketDistributor, written from the mod's calls.
package net.minecraftforge.network;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Chooses the players a server-to-client message goes to. */
public class PacketDistributor<T> {
    /** The one player supplied. */
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(player -> List.of(player.get()));
    /** Every player online on the current server. */
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>(unused -> {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? List.of() : List.copyOf(server.m_6846_().m_11314_());
    });

    private final Function<Supplier<T>, List<ServerPlayer>> resolver;

    private PacketDistributor(Function<Supplier<T>, List<ServerPlayer>> resolver) {
        this.resolver = resolver;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(() -> resolver.apply(input));
    }

    public PacketTarget noArg() {
        return with(() -> null);
    }

    /** The players are resolved when the message is sent. */
    public static final class PacketTarget {
        private final Supplier<List<ServerPlayer>> players;

        private PacketTarget(Supplier<List<ServerPlayer>> players) {
            this.players = players;
        }

        public List<ServerPlayer> players() {
            return players.get();
        }
    }
}
