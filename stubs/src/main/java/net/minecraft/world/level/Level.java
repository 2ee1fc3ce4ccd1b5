// Stand-in for net.minecraft.world.level.Level, written from the mod's calls.
package net.minecraft.world.level;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

/** A dimension, on the server (ServerLevel) or the client (isClientSide). */
public class Level implements LevelAccessor {
    public static final ResourceKey<Registry<Level>> DIMENSION_REGISTRY =
        ResourceKey.createRegistryKey(new ResourceLocation("dimension"));
    public static final ResourceKey<Level> OVERWORLD =
        ResourceKey.create(DIMENSION_REGISTRY, new ResourceLocation("overworld"));

    public final boolean f_46443_;
    private final ResourceKey<Level> dimension;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.f_46443_ = isClientSide;
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public RegistryAccess m_9598_() {
        return RegistryAccess.BUILTIN;
    }

    @Override
    public MinecraftServer m_7654_() {
        // Null here; in Minecraft, server levels return their server and only client levels give
        // null.
        return null;
    }
}
