// Stand-in for net.minecraft.server.level.ServerLevel, written from the mod's calls.
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

import java.nio.file.Path;

/** A server-side dimension with its own saved-data storage. */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path dataDir) {
        super(dimension, false);
        this.server = server;
        // Built directly here; the real ServerLevel gets this storage from its chunk source.
        this.dataStorage = new DimensionDataStorage(dataDir);
    }

    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }
}
