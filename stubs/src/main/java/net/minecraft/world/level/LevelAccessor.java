// Stand-in for net.minecraft.world.level.LevelAccessor, written from the mod's calls.
package net.minecraft.world.level;

import net.minecraft.server.MinecraftServer;

public interface LevelAccessor {
    /** The server running this level; null on the client. */
    MinecraftServer m_7654_();
}
