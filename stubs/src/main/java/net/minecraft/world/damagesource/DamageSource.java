// Stand-in for net.minecraft.world.damagesource.DamageSource, written from the mod's calls.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

/** The cause of a death: the attacking entity, or null for environmental damage. */
public class DamageSource {
    private final Entity attacker;

    public DamageSource(Entity attacker) {
        this.attacker = attacker;
    }

    public Entity m_7639_() {
        return attacker;
    }
}
