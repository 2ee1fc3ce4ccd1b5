// Stand-in for net.minecraft.world.entity.ai.attributes.AttributeModifier, written from the mod's calls.
package net.minecraft.world.entity.ai.attributes;

/** An amount added to an attribute's base value. */
public class AttributeModifier {
    private final double amount;

    public AttributeModifier(double amount) {
        this.amount = amount;
    }

    /** getAmount */
    public double m_22218_() {
        return amount;
    }
}
