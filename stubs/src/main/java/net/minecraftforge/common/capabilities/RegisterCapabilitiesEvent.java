// Stand-in for net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent, written from the mod's calls.
package net.minecraftforge.common.capabilities;

import net.minecraftforge.eventbus.api.Event;

/** Posted by the loader on each mod bus at startup. */
public class RegisterCapabilitiesEvent extends Event {
    public <T> void register(Class<T> type) {
        CapabilityManager.<T>byName(type.getName()).markRegistered();
    }
}
