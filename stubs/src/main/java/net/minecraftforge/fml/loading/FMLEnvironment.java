// Stand-in for net.minecraftforge.fml.loading.FMLEnvironment, written from the mod's calls.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
    /** The side this process runs as; a client sets CLIENT before loading mods. */
    public static Dist dist = Dist.DEDICATED_SERVER;

    private FMLEnvironment() {
    }
}
