package com.example.examplemod.client;

import com.example.examplemod.capability.MarketInventoryCapability;
import com.example.examplemod.marketplace.gui.CustomMarketScreen;
import com.example.examplemod.marketplace.gui.TradeTab;
import com.example.examplemod.network.SyncBrowseDataS2C;
import com.example.examplemod.network.SyncCollectDataS2C;
import com.example.examplemod.network.SyncCreditsS2C;
import com.example.examplemod.network.SyncMyOrdersS2C;
import com.example.examplemod.trade.network.SyncTradeSessionS2C;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side packet handlers for receiving server commands
 * All methods here are only called on the client
 */
@OnlyIn(Dist.CLIENT)
public class ClientPacketHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClientPacketHandler.class);

    /**
     * Handle market inventory synchronization from server
     */
    public static void handleSyncMarketInventory(Map<Integer, ItemStack> slotItems, int version) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player != null) {
            // Requires the local player to carry the capability. Nothing below checks for null.
            MarketInventoryCapability marketInventory = MarketInventoryCapability.getMarketInventory(player);
            LOGGER.debug("[SyncMarketInventory] Received sync with {} items, version {}", slotItems.size(), version);

            // Clear ALL slots first to remove stale items
            // This is necessary because the packet might only contain non-empty slots
            for (int i = 0; i < marketInventory.getSlots(); i++) {
                marketInventory.setStackInSlot(i, ItemStack.f_41583_);
            }

            // Now set the items from the packet
            for (Map.Entry<Integer, ItemStack> entry : slotItems.entrySet()) {
                int slot = entry.getKey();
                ItemStack stack = entry.getValue();
                // Slots outside this inventory's size are ignored. For example, slot 60 is ignored
                // with 54 slots.
                if (slot >= 0 && slot < marketInventory.getSlots()) {
                    // Stored as a copy, so the inventory does not share stack objects with the
                    // packet map.
                    marketInventory.setStackInSlot(slot, stack.m_41777_());
                }
            }
        }
    }

    /**
     * Handle incoming browse data from server
     */
    public static void handleSyncBrowseData(net.minecraft.nbt.CompoundTag browseData) {
        // If setBrowseData throws, markSynced is skipped and only the message is logged as a
        // warning.
        try {
            // Store the browse data in the cache so it can be used by the browse tab
            SyncBrowseDataS2C.ClientBrowseDataCache.setBrowseData(browseData);
            // Mark data as synced so freshness indicator updates
            com.example.examplemod.marketplace.gui.widget.MarketDataFreshnessTracker.markSynced();
        } catch (Exception e) {
            LOGGER.warn("Failed to handle browse data: {}", e.getMessage());
        }
    }

    /**
     * Handle incoming collect data from server
     */
    public static void handleSyncCollectData(net.minecraft.nbt.CompoundTag collectData) {
        // Not wrapped in a try block, unlike browse data, so any exception reaches the caller.
        SyncCollectDataS2C.ClientCollectDataCache.setCollectData(collectData);
    }

    /**
     * Handle incoming order data from server
     */
    public static void handleSyncMyOrders(net.minecraft.nbt.ListTag ordersData) {
        SyncMyOrdersS2C.ClientMyOrdersCache.setOrders(ordersData);
    }

    /**
     * Handle incoming credits sync from server
     */
    public static void handleSyncCredits(long credits) {
        LOGGER.info("SyncCreditsS2C received with credits={}", credits);
        SyncCreditsS2C.ClientCreditsCache.setCredits(credits);
    }

    /**
     * Handle buy failed notification from server
     */
    public static void handleBuyFailed(String reason) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            // The reason from the server is appended after a section-sign colour code.
            mc.f_91074_.m_5661_(Component.m_237113_("§cPurchase failed: " + reason), false);
        }
    }

    /**
     * Handle buy result from server by showing its message
     */
    public static void handleBuyResult(boolean success, String message, int purchasedQuantity, long creditsSpent) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            // Only the success flag picks the colour. The message is shown as sent.
            if (success) {
                mc.f_91074_.m_5661_(Component.m_237113_("§a" + message), false);
            } else {
                mc.f_91074_.m_5661_(Component.m_237113_("§c" + message), false);
            }
        }
    }

    /**
     * Handle trade session sync from server
     */
    public static void handleSyncTradeSession(SyncTradeSessionS2C.SessionData sessionData) {
        TradeSessionClientCache.updateSession(sessionData);
    }

    /**
     * Handle trade listings sync from server
     * Updates the TradeTab cache with active listings from the server
     */
    public static void handleSyncTradeListings(java.util.List<com.example.examplemod.trade.network.SyncTradeListingsS2C.ListingData> listings) {
        // Copies each network record field for field into a GUI entry. The listing order is kept.
        java.util.List<com.example.examplemod.marketplace.gui.TradeTab.TradeListingEntry> entries = new java.util.ArrayList<>();
        for (com.example.examplemod.trade.network.SyncTradeListingsS2C.ListingData data : listings) {
            entries.add(new com.example.examplemod.marketplace.gui.TradeTab.TradeListingEntry(
                data.listingId,
                data.listerId,
                data.listerName,
                data.name,
                data.description,
                data.iconStack,
                data.remainingTimeMs,
                data.isLocked,
                data.isBannedForPlayer,
                data.banRemainingMs
            ));
        }
        TradeTab.updateListings(entries);
    }

    /**
     * Handle trade chat append from server
     */
    public static void handleTradeChatAppend(String senderName, String message, long timestamp) {
        TradeSessionClientCache.appendChatMessage(senderName, message, timestamp);
    }

    /**
     * Handle market screen open request from server
     */
    public static void handleOpenMarketScreen() {
        Minecraft minecraft = Minecraft.m_91087_();
        // The player is checked before scheduling. The lambda reads the player again when it runs.
        if (minecraft.f_91074_ != null) {
            // Schedule on main client thread to avoid rendering on network thread
            minecraft.execute(() -> {
                minecraft.m_91152_(new CustomMarketScreen(minecraft.f_91074_));
            });
        }
    }
}
