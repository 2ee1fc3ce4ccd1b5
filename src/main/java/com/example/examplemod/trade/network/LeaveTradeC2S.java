package com.example.examplemod.trade.network;

import com.example.examplemod.trade.TradeManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * The client leaves its trade session. No session is sent: the server finds the sender's own session.
 */
public class LeaveTradeC2S {

    public static void encode(LeaveTradeC2S packet, FriendlyByteBuf buf) {
    }

    public static LeaveTradeC2S decode(FriendlyByteBuf buf) {
        return new LeaveTradeC2S();
    }

    public static void handle(LeaveTradeC2S packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            TradeManager.leaveTrade(player);
        });
        ctx.get().setPacketHandled(true);
    }
}
