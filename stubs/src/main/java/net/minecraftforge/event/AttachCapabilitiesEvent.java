// Stand-in for net.minecraftforge.event.AttachCapabilitiesEvent, written from the mod's calls.
package net.minecraftforge.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.eventbus.api.Event;

/** Posted when a capability-carrying object is built; listeners add providers to it. */
public class AttachCapabilitiesEvent<T> extends Event {
    private final Class<T> type;
    private final T object;
    private final Map<ResourceLocation, ICapabilityProvider> caps = new LinkedHashMap<>();

    public AttachCapabilitiesEvent(Class<T> type, T object) {
        this.type = type;
        this.object = object;
    }

    /**
     * Forge makes this a GenericEvent filtered by this type; here nothing reads it, so listeners
     * get every AttachCapabilitiesEvent.
     */
    public Class<T> getGenericType() {
        return type;
    }

    public T getObject() {
        return object;
    }

    public void addCapability(ResourceLocation key, ICapabilityProvider cap) {
        if (caps.putIfAbsent(key, cap) != null) {
            throw new IllegalStateException("Duplicate Capability Key: " + key + " " + cap);
        }
    }

    public Map<ResourceLocation, ICapabilityProvider> getCapabilities() {
        return Collections.unmodifiableMap(caps);
    }
}
