// Stand-in for net.minecraft.world.item.enchantment.EnchantmentHelper, written from the mod's calls.
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class EnchantmentHelper {
    private EnchantmentHelper() {
    }

    /** getEnchantments: the stack's enchantment list in stored order; unknown ids are skipped. */
    public static Map<Enchantment, Integer> m_44831_(ItemStack stack) {
        Map<Enchantment, Integer> result = new LinkedHashMap<>();
        ListTag list = stack.getEnchantmentTags();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            ResourceLocation id = ResourceLocation.m_135820_(entry.m_128461_("id"));
            // The stored lvl is used as is; Minecraft clamps it to 0 through 255.
            BuiltInRegistries.ENCHANTMENT.m_6612_(id).ifPresent(e -> result.put(e, entry.m_128451_("lvl")));
        }
        return result;
    }
}
