// Stand-in for net.minecraftforge.common.capabilities.CapabilityProvider, written from the mod's calls.
package net.minecraftforge.common.capabilities;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.INBTSerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;

/** Base of objects that carry capabilities attached through AttachCapabilitiesEvent. */
public abstract class CapabilityProvider<B> implements ICapabilityProvider {
    private final Class<B> baseClass;
    private Map<ResourceLocation, ICapabilityProvider> caps = new LinkedHashMap<>();
    private boolean valid = true;

    protected CapabilityProvider(Class<B> baseClass) {
        this.baseClass = baseClass;
    }

    /** Posts AttachCapabilitiesEvent for this object on MinecraftForge.EVENT_BUS and keeps what was added. */
    protected final void gatherCapabilities() {
        // No parent provider is taken in; Forge's version can also gather from a parent.
        AttachCapabilitiesEvent<B> event = new AttachCapabilitiesEvent<>(baseClass, baseClass.cast(this));
        MinecraftForge.EVENT_BUS.post(event);
        caps = new LinkedHashMap<>(event.getCapabilities());
    }

    /** The first attached provider's present result; empty after invalidateCaps(). */
    @Override
    @Nonnull
    public <T> LazyOptional<T> getCapability(@Nonnull Capability<T> cap, @Nullable Direction side) {
        if (valid) {
            for (ICapabilityProvider provider : caps.values()) {
                LazyOptional<T> result = provider.getCapability(cap, side);
                if (result.isPresent()) {
                    return result;
                }
            }
        }
        return LazyOptional.empty();
    }

    public void invalidateCaps() {
        // Only clears the flag; Forge also invalidates the dispatcher, running the listeners
        // attached providers registered for invalidation.
        valid = false;
    }

    public void reviveCaps() {
        valid = true;
    }

    /** One entry per attached serializable provider, under its id. */
    public CompoundTag serializeCaps() {
        // Empty tag when nothing is attached; Forge returns null then.
        CompoundTag tag = new CompoundTag();
        for (Map.Entry<ResourceLocation, ICapabilityProvider> entry : caps.entrySet()) {
            if (entry.getValue() instanceof INBTSerializable<?> serializable) {
                tag.m_128365_(entry.getKey().toString(), serializable.serializeNBT());
            }
        }
        return tag;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void deserializeCaps(CompoundTag tag) {
        for (Map.Entry<ResourceLocation, ICapabilityProvider> entry : caps.entrySet()) {
            Tag saved = tag.get(entry.getKey().toString());
            if (saved != null && entry.getValue() instanceof INBTSerializable serializable) {
                serializable.deserializeNBT(saved);
            }
        }
    }
}
