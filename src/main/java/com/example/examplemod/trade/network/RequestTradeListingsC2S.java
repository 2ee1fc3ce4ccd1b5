/*
 * Empty client request for the current trade listings. encode writes nothing and decode builds a
 * fresh instance, so the packet type alone is the message. On the server, handle queues the work,
 * ignores packets with no sender, and replies only to the requester through
 * SyncTradeListingsS2C.sendToPlayer.
 */
package com.example.examplemod.trade.network;

import com.mojang.logging.LogUtils;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;

public class RequestTradeListingsC2S {

    private static final Logger LOGGER = LogUtils.getLogger();

    public static void encode(RequestTradeListingsC2S packet, FriendlyByteBuf buf) {
    }

    public static RequestTradeListingsC2S decode(FriendlyByteBuf buf) {
        return new RequestTradeListingsC2S();
    }

    public static void handle(RequestTradeListingsC2S packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            LOGGER.debug("Player {} requesting trade listings", player.m_7755_().getString());
            SyncTradeListingsS2C.sendToPlayer(player);
        });
        ctx.get().setPacketHandled(true);
    }
}
