// Stand-in for net.minecraft.world.item.ItemStack, written from the mod's calls.
package net.minecraft.world.item;

import com.google.common.collect.Multimap;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.Objects;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    /** EMPTY: shared, never mutated. */
    public static final ItemStack f_41583_ = new ItemStack(null, 0, null);
    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this(item == null ? null : item.asItem(), count, null);
    }

    private ItemStack(Item item, int count, CompoundTag tag) {
        this.item = item;
        this.count = count;
        this.tag = tag;
    }

    /** isEmpty: EMPTY, air, or count <= 0. */
    public boolean m_41619_() {
        return this == f_41583_ || item == null || item == Items.AIR || count <= 0;
    }

    /** getItem: air for an empty stack. */
    public Item m_41720_() {
        return m_41619_() ? Items.AIR : item;
    }

    /** getAttributeModifiers: the item's modifiers for the slot. */
    public Multimap<Attribute, AttributeModifier> m_41638_(EquipmentSlot slot) {
        return m_41720_().m_7167_(slot);
    }

    public boolean is(Item other) {
        return m_41720_() == other;
    }

    /** is(TagKey): membership of the item in the item tag. */
    public boolean m_204117_(TagKey<Item> tagKey) {
        return m_41720_().m_204114_().is(tagKey);
    }

    /** getCount */
    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    /** setCount */
    public void m_41764_(int count) {
        this.count = count;
    }

    /** grow */
    public void m_41769_(int amount) {
        m_41764_(count + amount);
    }

    /** shrink */
    public void m_41774_(int amount) {
        m_41769_(-amount);
    }

    /** copy: item, count and a deep copy of the tag. */
    public ItemStack m_41777_() {
        return m_41619_() ? f_41583_ : new ItemStack(item, count, tag == null ? null : tag.m_6426_());
    }

    /** copyWithCount */
    public ItemStack m_255036_(int count) {
        if (m_41619_()) {
            return f_41583_;
        }
        ItemStack copy = m_41777_();
        copy.m_41764_(count);
        return copy;
    }

    /** getMaxStackSize */
    public int m_41741_() {
        return m_41720_().getMaxStackSize();
    }

    /** hasTag */
    public boolean m_41782_() {
        return !m_41619_() && tag != null && !tag.m_128456_();
    }

    /** getTag (nullable) */
    public CompoundTag m_41783_() {
        return tag;
    }

    public void setTag(CompoundTag tag) {
        this.tag = tag;
    }

    public CompoundTag getOrCreateTag() {
        if (tag == null) {
            tag = new CompoundTag();
        }
        return tag;
    }

    /** isSameItemSameTags: same item and equal tags; counts ignored. */
    public static boolean m_150942_(ItemStack a, ItemStack b) {
        if (!a.is(b.m_41720_())) {
            return false;
        }
        return a.m_41619_() && b.m_41619_() || Objects.equals(a.tag, b.tag);
    }

    /** save: writes id, Count (byte) and the optional tag into the given tag and returns it. */
    public CompoundTag m_41739_(CompoundTag out) {
        out.m_128359_("id", BuiltInRegistries.f_257033_.m_7981_(m_41720_()).toString());
        out.putByte("Count", (byte) count);
        if (tag != null) {
            out.m_128365_("tag", tag.m_6426_());
        }
        return out;
    }

    /** of: the stack saved in the tag; EMPTY for an empty tag, unknown id or air. */
    public static ItemStack m_41712_(CompoundTag in) {
        ResourceLocation id = ResourceLocation.m_135820_(in.m_128461_("id"));
        if (id == null) {
            return f_41583_;
        }
        ItemStack stack = new ItemStack(BuiltInRegistries.f_257033_.m_7745_(id), in.getByte("Count"), null);
        if (in.contains("tag", Tag.TAG_COMPOUND)) {
            stack.tag = in.m_128469_("tag").m_6426_();
        }
        return stack.m_41619_() ? f_41583_ : stack;
    }

    /** hasCustomHoverName: display.Name is set. */
    public boolean m_41788_() {
        return tag != null && tag.m_128469_("display").contains("Name", Tag.TAG_STRING);
    }

    /** Stores the custom name as vanilla does: JSON text under display.Name. */
    public void setHoverName(Component name) {
        CompoundTag display = getOrCreateTag().m_128469_("display");
        JsonObject json = new JsonObject();
        json.addProperty("text", name.getString());
        display.m_128359_("Name", json.toString());
        tag.m_128365_("display", display);
    }

    /** getHoverName: the custom name, else the item's name. */
    public Component m_41786_() {
        if (m_41788_()) {
            String raw = tag.m_128469_("display").m_128461_("Name");
            try {
                JsonElement json = JsonParser.parseString(raw);
                if (json.isJsonObject() && json.getAsJsonObject().has("text")) {
                    return Component.m_237113_(json.getAsJsonObject().get("text").getAsString());
                }
                if (json.isJsonPrimitive()) {
                    return Component.m_237113_(json.getAsString());
                }
            } catch (RuntimeException e) {
                // not JSON: show it as it is
            }
            return Component.m_237113_(raw);
        }
        return m_41720_().getName();
    }

    /** getDisplayName: "[hover name]" in the rarity colour. */
    public Component m_41611_() {
        MutableComponent result = Component.m_237113_("[").m_7220_(m_41786_()).m_7220_(Component.m_237113_("]"));
        return m_41619_() ? result : result.m_130940_(m_41791_().color);
    }

    /** getRarity: the item's rarity, raised one step (to at least RARE) when enchanted. */
    public Rarity m_41791_() {
        Rarity base = m_41720_().getRarity();
        if (tag == null || tag.m_128437_("Enchantments", Tag.TAG_COMPOUND).isEmpty()) {
            return base;
        }
        return base == Rarity.COMMON || base == Rarity.UNCOMMON ? Rarity.RARE : Rarity.EPIC;
    }

    /** isDamageableItem */
    public boolean m_41763_() {
        return !m_41619_() && item.getMaxDamage() > 0 && (tag == null || !tag.m_128471_("Unbreakable"));
    }

    /** getDamageValue */
    public int m_41773_() {
        return tag == null ? 0 : tag.m_128451_("Damage");
    }

    public void setDamageValue(int damage) {
        getOrCreateTag().m_128405_("Damage", Math.max(0, damage));
    }

    /** getMaxDamage */
    public int m_41776_() {
        return m_41720_().getMaxDamage();
    }

    private String enchantmentKey() {
        return is(Items.f_42690_) ? "StoredEnchantments" : "Enchantments";
    }

    /** The enchantment entries ({id, lvl}); an enchanted book keeps them under StoredEnchantments. */
    public ListTag getEnchantmentTags() {
        return tag == null ? new ListTag() : tag.m_128437_(enchantmentKey(), Tag.TAG_COMPOUND);
    }

    /** Adds {id, lvl} to the enchantment list, as vanilla stores it. */
    public void enchant(Enchantment enchantment, int level) {
        CompoundTag root = getOrCreateTag();
        String key = enchantmentKey();
        if (!root.contains(key, Tag.TAG_LIST)) {
            root.m_128365_(key, new ListTag());
        }
        CompoundTag entry = new CompoundTag();
        entry.m_128359_("id", String.valueOf(BuiltInRegistries.ENCHANTMENT.m_7981_(enchantment)));
        entry.putShort("lvl", (short) level);
        root.m_128437_(key, Tag.TAG_COMPOUND).add(entry);
    }

    @Override
    public String toString() {
        return m_41613_() + " " + m_41720_();
    }
}
