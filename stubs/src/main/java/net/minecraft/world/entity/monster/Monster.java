// Stand-in for net.minecraft.world.entity.monster.Monster, written from the mod's calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** A hostile mob (zombie, skeleton, creeper, wither). */
public class Monster extends Mob {
    public Monster(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }
}
