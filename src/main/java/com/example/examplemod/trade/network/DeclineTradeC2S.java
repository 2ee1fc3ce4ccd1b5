/*
 * Carries a lister's refusal of a locked trade from client to server, then passes the sending
 * player to TradeManager.declineTrade on the game thread.
 */
package com.example.examplemod.trade.network;

import com.example.examplemod.trade.TradeManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * The lister declines the locked trade. No session is sent: the server finds the sender's own session.
 */
public class DeclineTradeC2S {

    /**
     * The packet has no fields, so nothing is written and decode just builds a fresh instance.
     */
    public static void encode(DeclineTradeC2S packet, FriendlyByteBuf buf) {
    }

    public static DeclineTradeC2S decode(FriendlyByteBuf buf) {
        return new DeclineTradeC2S();
    }

    public static void handle(DeclineTradeC2S packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // Without a sending player there is no session to look up, so the request is dropped.
            if (player == null) return;

            TradeManager.declineTrade(player);
        });
        ctx.get().setPacketHandled(true);
    }
}
