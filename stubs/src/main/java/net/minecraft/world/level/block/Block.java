// Stand-in for net.minecraft.world.level.block.Block, written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    /**
     * One fixed state per block; Minecraft blocks can have many property states.
     */
    private final BlockState defaultState = new BlockState(this);

    public BlockState defaultBlockState() {
        return defaultState;
    }

    /** builtInRegistryHolder */
    public Holder.Reference<Block> m_204297_() {
        return BuiltInRegistries.BLOCK.holder(this);
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.m_7981_(this) + "}";
    }
}
