// Stand-in for net.minecraftforge.common.capabilities.Capability, written from the mod's calls.
package net.minecraftforge.common.capabilities;

/** One instance per capability type name, handed out by CapabilityManager; compared by identity. */
public final class Capability<T> {
    private final String name;
    private volatile boolean registered;

    Capability(String name) {
        this.name = name;
    }

    void markRegistered() {
        registered = true;
    }

    public String getName() {
        return name;
    }

    public boolean isRegistered() {
        return registered;
    }

    @Override
    public String toString() {
        return "Capability[" + name + "]";
    }
}
