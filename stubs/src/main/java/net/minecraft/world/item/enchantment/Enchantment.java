// Stand-in for net.minecraft.world.item.enchantment.Enchantment, written from the mod's calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;

public class Enchantment {
    private static final String[] ROMAN = {"I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};
    private final int maxLevel;

    public Enchantment(int maxLevel) {
        this.maxLevel = maxLevel;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    /** getFullname: the name from the id, plus the level in roman numerals unless both level and max are 1. */
    public Component m_44700_(int level) {
        String name = BuiltInRegistries.ENCHANTMENT.m_7981_(this).toDisplayName();
        if (level != 1 || maxLevel != 1) {
            name += " " + (level >= 1 && level <= ROMAN.length ? ROMAN[level - 1] : String.valueOf(level));
        }
        return Component.m_237113_(name);
    }

    @Override
    public String toString() {
        return "Enchantment{" + BuiltInRegistries.ENCHANTMENT.m_7981_(this) + "}";
    }
}
