package com.example.examplemod.trade.network;

import com.example.examplemod.trade.TradeManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * The client declines the coin flip its opponent asked for. No session is sent: the server finds the sender's own session.
 */
public class DeclineCoinflipC2S {

    public static void encode(DeclineCoinflipC2S packet, FriendlyByteBuf buf) {
    }

    public static DeclineCoinflipC2S decode(FriendlyByteBuf buf) {
        return new DeclineCoinflipC2S();
    }

    public static void handle(DeclineCoinflipC2S packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            TradeManager.declineCoinflip(player);
        });
        ctx.get().setPacketHandled(true);
    }
}
