// Stand-in for net.minecraft.world.entity.ai.attributes.Attributes, written from the mod's calls.
package net.minecraft.world.entity.ai.attributes;

public final class Attributes {
    /** ATTACK_DAMAGE */
    public static final Attribute f_22281_ = new Attribute("generic.attack_damage");
    /** ATTACK_SPEED */
    public static final Attribute f_22283_ = new Attribute("generic.attack_speed");

    private Attributes() {
    }
}
