/*
 * Returns to the sender those of their own market orders that still have quantity left, as a
 * SyncMyOrdersS2C. The orders come from the MarketData of the ServerLevel that the server holds
 * for the sender's current level.
 */
package com.example.examplemod.network;

import com.example.examplemod.marketplace.MarketData;
import com.example.examplemod.marketplace.MarketOrder;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Packet sent from client to server to request player's active orders.
 */
public class RequestMyOrdersC2S {

    public static void encode(RequestMyOrdersC2S packet, FriendlyByteBuf buf) {
        // No data needed
    }

    public static RequestMyOrdersC2S decode(FriendlyByteBuf buf) {
        return new RequestMyOrdersC2S();
    }

    public static void handle(RequestMyOrdersC2S packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            // Each lookup that yields null ends the request with no reply: no server, or no
            // ServerLevel under the key from the sender's level.
            MinecraftServer server = player.m_20194_();
            if (server == null) return;

            ServerLevel level = server.m_129880_(player.m_9236_().m_46472_());
            if (level == null) return;

            MarketData marketData = MarketData.get(level);
            // Orders whose remaining quantity is zero or less are dropped after this call, so
            // remaining amounts of 5, 0 and 2 send two orders; toList returns an unmodifiable
            // list.
            List<MarketOrder> playerOrders = marketData.getPlayerOrders(player.m_20148_());
            // Filter to only orders with remaining quantity > 0
            List<MarketOrder> activeOrders = playerOrders.stream()
                    .filter(o -> o.getRemainingQuantity() > 0)
                    .toList();

            // Send active orders back to client
            NetworkHandler.sendToPlayer(player, new SyncMyOrdersS2C(activeOrders));
        });
        ctx.get().setPacketHandled(true);
    }
}
