package com.example.examplemod.util;

import com.mojang.logging.LogUtils;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

/**
 * Keys that tell item stacks apart by item and tag, never by count: two stacks get the same key
 * exactly when ItemStack.isSameItemSameTags holds for them.
 */
public final class ItemStackIdentity {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static volatile boolean debugEnabled;

    private ItemStackIdentity() {}

    public static String getIdentityKey(ItemStack stack) {
        if (stack.m_41619_()) {
            return "minecraft:air";
        }
        String key = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();
        if (stack.m_41782_()) {
            // The tag's text form lists compound keys in sorted order, so equal tags give equal text.
            key += "|" + stack.m_41783_().toString();
        }
        if (debugEnabled) {
            LOGGER.info("[Identity] {} x{} -> {}", stack.m_41720_(), stack.m_41613_(), key);
        }
        return key;
    }

    /** Short form for logs: item id and a hash of the tag part. */
    public static String getFingerprint(ItemStack stack) {
        String id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();
        return stack.m_41782_() ? id + "#" + Integer.toHexString(stack.m_41783_().toString().hashCode()) : id;
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
        LOGGER.info("[Identity] debug logging {}", enabled ? "enabled" : "disabled");
    }
}
