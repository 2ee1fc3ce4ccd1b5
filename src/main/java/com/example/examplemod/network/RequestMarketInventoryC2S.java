/*
 * Sends the sender a full snapshot of their market inventory capability. It compresses the
 * inventory first, then reads its version and each non-empty slot into a map, and replies with
 * SyncMarketInventoryS2C.
 */
package com.example.examplemod.network;

import com.example.examplemod.capability.MarketInventoryCapability;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client -> Server: Request current market inventory.
 * Server responds with SyncMarketInventoryS2C.
 */
public class RequestMarketInventoryC2S {
    private static final Logger LOGGER = LoggerFactory.getLogger(RequestMarketInventoryC2S.class);

    public static void encode(RequestMarketInventoryC2S packet, FriendlyByteBuf buf) {
        // Empty packet - no data needed
    }

    public static RequestMarketInventoryC2S decode(FriendlyByteBuf buf) {
        return new RequestMarketInventoryC2S();
    }

    public static void handle(RequestMarketInventoryC2S packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            // Compression runs before the version and the slots are read, so the snapshot and its
            // version both describe the inventory after compression.
            MarketInventoryCapability marketInventory = MarketInventoryCapability.getMarketInventory(player);

            // Compress before syncing
            marketInventory.compressIfNeeded();

            // Get current version
            int version = marketInventory.getVersion();

            // Build map of non-empty slots
            Map<Integer, ItemStack> slotItems = new HashMap<>();
            // Keys are slot indexes, and slots where m_41619_ is true are left out: a 27-slot
            // inventory holding stacks in slots 0 and 5 gives a two-entry map keyed 0 and 5, with
            // no entry for the other 25.
            for (int i = 0; i < marketInventory.getSlots(); i++) {
                ItemStack stack = marketInventory.getStackInSlot(i);
                if (!stack.m_41619_()) {
                    slotItems.put(i, stack.m_41777_());
                }
            }

            LOGGER.debug("[RequestMarketInventory] Sending {} items to client, version {}", slotItems.size(), version);

            // Send full resync
            NetworkHandler.sendToPlayer(player, new SyncMarketInventoryS2C(slotItems, version));
        });
        ctx.get().setPacketHandled(true);
    }
}
