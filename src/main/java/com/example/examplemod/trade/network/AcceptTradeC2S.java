package com.example.examplemod.trade.network;

import com.example.examplemod.trade.TradeManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * The lister accepts the locked trade, which swaps both offers. No session is sent: the server finds the sender's own session.
 */
public class AcceptTradeC2S {

    public static void encode(AcceptTradeC2S packet, FriendlyByteBuf buf) {
    }

    public static AcceptTradeC2S decode(FriendlyByteBuf buf) {
        return new AcceptTradeC2S();
    }

    public static void handle(AcceptTradeC2S packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            TradeManager.acceptTrade(player);
        });
        ctx.get().setPacketHandled(true);
    }
}
