package com.example.examplemod.trade.network;

import com.example.examplemod.trade.TradeManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * The client asks to settle the locked trade by a coin flip. No session is sent: the server finds the sender's own session.
 */
public class RequestCoinflipC2S {

    public static void encode(RequestCoinflipC2S packet, FriendlyByteBuf buf) {
    }

    public static RequestCoinflipC2S decode(FriendlyByteBuf buf) {
        return new RequestCoinflipC2S();
    }

    public static void handle(RequestCoinflipC2S packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            TradeManager.requestCoinflip(player);
        });
        ctx.get().setPacketHandled(true);
    }
}
