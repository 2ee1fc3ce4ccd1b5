/*
 * Wraps one market inventory per player as a Forge capability that can be saved to NBT, and
 * delegates saving and loading straight to that inventory. The LazyOptional is built once over the
 * same instance, so each lookup returns that inventory until invalidate is called.
 */
package com.example.examplemod.capability;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;

/**
 * Capability provider for market inventory
 */
public class MarketInventoryProvider implements ICapabilitySerializable<CompoundTag> {

    /**
     * One inventory per provider, created with the default 54 slots; lookups and NBT calls all
     * reach this instance.
     */
    private final MarketInventoryCapability marketInventory = new MarketInventoryCapability();
    private final LazyOptional<MarketInventoryCapability> lazyOptional = LazyOptional.of(() -> marketInventory);

    /**
     * Get the underlying market inventory capability directly.
     */
    public MarketInventoryCapability getMarketInventory() {
        return marketInventory;
    }

    @Nonnull
    @Override
    public <T> LazyOptional<T> getCapability(@Nonnull Capability<T> cap, @Nullable Direction side) {
        // The side argument is ignored; every other capability gets an empty optional.
        if (cap == MarketInventoryCapability.MARKET_INVENTORY_CAPABILITY) {
            return lazyOptional.cast();
        }
        return LazyOptional.empty();
    }

    @Override
    public CompoundTag serializeNBT() {
        return marketInventory.serializeNBT();
    }

    @Override
    public void deserializeNBT(CompoundTag nbt) {
        marketInventory.deserializeNBT(nbt);
    }

    /**
     * Invalidate the capability
     */
    public void invalidate() {
        // After this, any held optional reports the inventory as absent.
        lazyOptional.invalidate();
    }
}
