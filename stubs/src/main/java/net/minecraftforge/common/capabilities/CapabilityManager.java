// Stand-in for net.minecraftforge.common.capabilities.CapabilityManager, written from the mod's calls.
package net.minecraftforge.common.capabilities;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CapabilityManager {
    private static final Map<String, Capability<?>> CAPABILITIES = new ConcurrentHashMap<>();

    private CapabilityManager() {
    }

    /** The capability of the token's type; the same instance for every call with that type. */
    public static <T> Capability<T> get(CapabilityToken<T> type) {
        return byName(type.getType());
    }

    @SuppressWarnings("unchecked")
    static <T> Capability<T> byName(String name) {
        return (Capability<T>) CAPABILITIES.computeIfAbsent(name, Capability::new);
    }
}
