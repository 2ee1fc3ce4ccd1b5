package com.example.examplemod.trade.network;

import com.example.examplemod.trade.TradeManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * The client accepts the coin flip its opponent asked for. No session is sent: the server finds the sender's own session.
 */
public class AcceptCoinflipC2S {

    public static void encode(AcceptCoinflipC2S packet, FriendlyByteBuf buf) {
    }

    public static AcceptCoinflipC2S decode(FriendlyByteBuf buf) {
        return new AcceptCoinflipC2S();
    }

    public static void handle(AcceptCoinflipC2S packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            TradeManager.acceptCoinflip(player);
        });
        ctx.get().setPacketHandled(true);
    }
}
