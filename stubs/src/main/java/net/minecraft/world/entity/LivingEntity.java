// Stand-in for net.minecraft.world.entity.LivingEntity, written from the mod's calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

import java.util.UUID;

public class LivingEntity extends Entity {
    public LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level, UUID uuid) {
        super(type, level, uuid);
    }

    /** The type's maximum health (zombie 20, pig 10, wither 300 ...). */
    public float m_21233_() {
        return m_6095_().maxHealth;
    }
}
