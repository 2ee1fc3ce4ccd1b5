// Stand-in for net.minecraftforge.api.distmarker.Dist, written from the mod's calls.
package net.minecraftforge.api.distmarker;

/** The physical side: a game client or a dedicated server. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
