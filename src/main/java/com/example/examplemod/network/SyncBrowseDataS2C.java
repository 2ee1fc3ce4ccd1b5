package com.example.examplemod.network;

import com.example.examplemod.client.ClientPacketHandler;
import com.example.examplemod.marketplace.MarketData;
import com.example.examplemod.marketplace.MarketOrder;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> Client: Sync filtered market browse data.
 */
public class SyncBrowseDataS2C {
    /**
     * One compound whose "orders" list holds each order's serializeNBT output.
     */
    private final CompoundTag browseData;

    /**
     * The snapshot is taken at construction, so later order changes are not reflected in this
     * packet.
     */
    public SyncBrowseDataS2C(MarketData marketData) {
        // Only sync SELL orders that are active - this is what players can browse and purchase
        this.browseData = serializeMarketData(marketData);
    }

    public SyncBrowseDataS2C(CompoundTag browseData) {
        this.browseData = browseData;
    }

    public CompoundTag getBrowseData() {
        return browseData;
    }

    public static void encode(SyncBrowseDataS2C packet, FriendlyByteBuf buf) {
        buf.m_130079_(packet.browseData);
    }

    public static SyncBrowseDataS2C decode(FriendlyByteBuf buf) {
        CompoundTag browseData = buf.m_130260_();
        // Guarantees the client handler a non-null compound.
        if (browseData == null) browseData = new CompoundTag();
        return new SyncBrowseDataS2C(browseData);
    }

    public static void handle(SyncBrowseDataS2C packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // DistExecutor keeps ClientPacketHandler from being touched on a dedicated server; the
            // nested supplier is the shape it requires.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandler.handleSyncBrowseData(packet.getBrowseData()));
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Filter orders to only include SELL orders that are ACTIVE.
     * These are the orders players can browse and purchase.
     *
     * Quantity calculation for logging: remaining = quantity - filledQuantity
     */
    private static CompoundTag serializeMarketData(MarketData marketData) {
        CompoundTag tag = new CompoundTag();
        ListTag ordersList = new ListTag();

        for (MarketOrder order : marketData.getAllOrders()) {
            // Only include ACTIVE sell orders
            if (order.getType() == MarketOrder.OrderType.SELL && order.isActive()) {
                CompoundTag orderData = order.serializeNBT();
                // Read quantity and filled quantity for logging
                long originalQty = orderData.m_128454_("quantity");
                long filledQty = orderData.m_128454_("filledQuantity");
                long remaining = originalQty - filledQty;

                // Log orders with partial purchases for debugging
                if (filledQty > 0) {
                    org.slf4j.LoggerFactory.getLogger("SyncBrowseDataS2C")
                            .debug("[Sync] Order {}: {}/{} remaining after partial purchase",
                                    order.getOrderId().substring(0, 8),
                                    remaining, originalQty);
                }

                ordersList.add(orderData);
            }
        }

        // This key must match the one ClientBrowseDataCache.getOrders reads.
        tag.m_128365_("orders", ordersList);
        return tag;
    }

    /**
     * Client-side holder that starts as an empty compound. Each setBrowseData replaces it whole,
     * with no merging.
     */
    public static class ClientBrowseDataCache {
        private static CompoundTag cachedBrowseData = new CompoundTag();

        public static void setBrowseData(CompoundTag data) {
            cachedBrowseData = data;
        }

        public static CompoundTag getBrowseData() {
            return cachedBrowseData;
        }

        public static ListTag getOrders() {
            return cachedBrowseData.m_128437_("orders", 10); // 10 = list of compounds
        }
    }
}
