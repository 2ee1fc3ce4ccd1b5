/*
 * Carries a player's collect-screen purchase records from server to client as one NBT compound.
 * The server-side constructor builds the compound from PurchaseData, and encode and decode move
 * that single tag through the buffer. handle queues it onto the main thread and, only on the
 * client dist, passes it to ClientPacketHandler. ClientCollectDataCache is a static holder that
 * keeps the last tag set on it and reads its "purchases" list back out.
 */
package com.example.examplemod.network;

import com.example.examplemod.client.ClientPacketHandler;
import com.example.examplemod.marketplace.PurchaseData;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sync collect purchases data to client (server → client)
 * Uses vanilla NBT serialization
 */
public class SyncCollectDataS2C {
    private final CompoundTag collectData;

    public SyncCollectDataS2C(PurchaseData purchaseData, UUID playerUUID) {
        // Serialization happens here on the server, so after construction the packet only holds
        // the finished tag.
        this.collectData = serializePurchaseData(purchaseData, playerUUID);
    }

    public SyncCollectDataS2C(CompoundTag collectData) {
        this.collectData = collectData;
    }

    public CompoundTag getCollectData() {
        return collectData;
    }

    public static void encode(SyncCollectDataS2C packet, FriendlyByteBuf buf) {
        buf.m_130079_(packet.collectData);
    }

    public static SyncCollectDataS2C decode(FriendlyByteBuf buf) {
        CompoundTag nbt = buf.m_130260_();
        // A null read is replaced by an empty compound, so the client handler never receives null
        // and getPurchases on it yields an empty list.
        if (nbt == null) nbt = new CompoundTag();
        return new SyncCollectDataS2C(nbt);
    }

    public static void handle(SyncCollectDataS2C packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                ClientPacketHandler.handleSyncCollectData(packet.getCollectData());
            });
        });
        // Marked handled at once; the queued work runs later on the main thread.
        ctx.get().setPacketHandled(true);
    }

    /**
     * Serialize purchase data to NBT
     * NBT types: CompoundTag (UUID stored as int array), ListTag
     */
    private static CompoundTag serializePurchaseData(PurchaseData purchaseData, UUID playerUUID) {
        CompoundTag tag = new CompoundTag();
        ListTag purchasesList = new ListTag();

        // Items bought by this player
        for (CompoundTag purchase : purchaseData.getBuyerPurchases(playerUUID)) {
            purchasesList.add(purchase);
        }

        // Also include this player's sales to other buyers (own purchases are already listed above)
        for (CompoundTag sale : purchaseData.getSellerSales(playerUUID)) {
            // Each sale record must carry a "buyer" UUID. Sales where the seller was also the
            // buyer are skipped because getBuyerPurchases already added them, so such a record
            // appears once, not twice.
            UUID buyerId = sale.m_128342_("buyer");
            if (!buyerId.equals(playerUUID)) {
                purchasesList.add(sale);
            }
        }

        tag.m_128365_("purchases", purchasesList);
        return tag;
    }

    // ========== CLIENT-SIDE CACHE ==========
    public static class ClientCollectDataCache {
        /**
         * Starts as an empty compound so reads made before the first sync give an empty purchases
         * list rather than null.
         */
        private static CompoundTag cachedCollectData = new CompoundTag();

        public static void setCollectData(CompoundTag data) {
            cachedCollectData = data;
        }

        public static CompoundTag getCollectData() {
            return cachedCollectData;
        }

        public static ListTag getPurchases() {
            // 10 = compound tag type
            return cachedCollectData.m_128437_("purchases", 10);
        }
    }
}
