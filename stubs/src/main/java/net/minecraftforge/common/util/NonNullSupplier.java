// Stand-in for net.minecraftforge.common.util.NonNullSupplier, written from the mod's calls.
package net.minecraftforge.common.util;

import javax.annotation.Nonnull;

@FunctionalInterface
public interface NonNullSupplier<T> {
    @Nonnull
    T get();
}
