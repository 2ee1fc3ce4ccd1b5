// Stand-in for net.minecraftforge.event.level.BlockEvent, written from the mod's calls.
package net.minecraftforge.event.level;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.eventbus.api.Event;

/**
 * Unlike Forge's, holds no block position and has no getPos; Forge's BreakEvent also tracks
 * experience to drop.
 */
public class BlockEvent extends Event {
    private final LevelAccessor level;
    private final BlockState state;

    public BlockEvent(LevelAccessor level, BlockState state) {
        this.level = level;
        this.state = state;
    }

    public LevelAccessor getLevel() {
        return level;
    }

    public BlockState getState() {
        return state;
    }

    /** Posted before a player's broken block is removed; canceling it keeps the block. */
    public static class BreakEvent extends BlockEvent {
        private final Player player;

        public BreakEvent(Level level, BlockState state, Player player) {
            super(level, state);
            this.player = player;
        }

        @Override
        public boolean isCancelable() {
            return true;
        }

        public Player getPlayer() {
            return player;
        }
    }
}
