// Stand-in for net.minecraft.server.packs.resources.ResourceManager, written from the mod's calls.
package net.minecraft.server.packs.resources;

import net.minecraft.resources.ResourceLocation;

import java.net.URL;
import java.util.Optional;

/** The server's data packs. */
public interface ResourceManager {
    Optional<Resource> m_213713_(ResourceLocation location);

    /** Data packs read from the class path: {@code ns:path} is {@code data/<ns>/<path>}. */
    static ResourceManager fromClassPath(ClassLoader loader) {
        return location -> {
            String id = location.toString();
            int colon = id.indexOf(':');
            URL url = loader.getResource("data/" + id.substring(0, colon) + "/" + id.substring(colon + 1));
            return url == null ? Optional.empty() : Optional.of(new Resource(url));
        };
    }
}
