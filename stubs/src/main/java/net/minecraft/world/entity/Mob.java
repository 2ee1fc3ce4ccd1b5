// Stand-in for net.minecraft.world.entity.Mob, written from the mod's calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** A non-player living entity (pig, cow, ender dragon; monsters extend it). */
public class Mob extends LivingEntity {
    public Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }
}
