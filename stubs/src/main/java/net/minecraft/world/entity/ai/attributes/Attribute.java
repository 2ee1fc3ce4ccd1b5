// Stand-in for net.minecraft.world.entity.ai.attributes.Attribute, written from the mod's calls.
package net.minecraft.world.entity.ai.attributes;

/** A named attribute; the mod only uses it as a key of an item's modifiers. */
public class Attribute {
    private final String name;

    public Attribute(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
