/*
 * Answers a client's empty browse request by loading the level's MarketData and sending the sender
 * a SyncBrowseDataS2C built from it. The work is queued on the context, and the handler marks the
 * packet handled straight away. A failure is logged and shown to the sender instead of being
 * rethrown.
 */
package com.example.examplemod.network;

import com.example.examplemod.marketplace.MarketData;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> Server: Request current marketplace browse data.
 */
public class RequestBrowseDataC2S {

    public static void encode(RequestBrowseDataC2S packet, FriendlyByteBuf buf) {}

    public static RequestBrowseDataC2S decode(FriendlyByteBuf buf) {
        return new RequestBrowseDataC2S();
    }

    public static void handle(RequestBrowseDataC2S packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            try {
                Level level = player.m_9236_();
                if (level instanceof ServerLevel serverLevel) {
                    MarketData marketData = MarketData.get(serverLevel);

                    // Counts every order MarketData returns, but SyncBrowseDataS2C keeps only
                    // active SELL orders, so the logged figure can exceed what is sent: 10 orders
                    // with 3 active sells logs 10 and sends 3.
                    int orderCount = marketData.getAllOrders().size();
                    org.slf4j.LoggerFactory.getLogger("RequestBrowseDataC2S")
                            .debug("Player {} requested browse data - sending {} active orders",
                                    player.m_7755_().getString(), orderCount);

                    NetworkHandler.sendToPlayer(player, new SyncBrowseDataS2C(marketData));
                }
            } catch (Exception e) {
                org.slf4j.LoggerFactory.getLogger("RequestBrowseDataC2S")
                        .warn("Failed to handle browse data request for {}: {}",
                                player.m_7755_().getString(), e.getMessage());
                // The red text shows the exception message as it is; for an exception without a
                // message, string concatenation makes it read null.
                player.m_5661_(
                        Component.m_237113_("Failed to request browse data: " + e.getMessage())
                                .m_130940_(ChatFormatting.RED),
                        true
                );
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
