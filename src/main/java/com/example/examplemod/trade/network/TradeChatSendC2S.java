/*
 * Carries one trade chat line from a client to the server, where handle passes it on the main
 * thread, together with the sending player, to TradeManager.sendChatMessage.
 */
package com.example.examplemod.trade.network;

import com.example.examplemod.trade.TradeManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Packet sent from client to server when a player sends a chat message in trade.
 */
public class TradeChatSendC2S {

    private final String message;

    public TradeChatSendC2S(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public static void encode(TradeChatSendC2S packet, FriendlyByteBuf buffer) {
        // encode and decode both pass 200 for the message, so the two sides agree on the same
        // limit.
        buffer.m_130072_(packet.message, 200);
    }

    public static TradeChatSendC2S decode(FriendlyByteBuf buffer) {
        return new TradeChatSendC2S(buffer.m_130136_(200));
    }

    public static void handle(TradeChatSendC2S packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            // Without a sender player, nothing is sent to TradeManager, yet the packet is still
            // marked handled below.
            if (sender == null) return;

            TradeManager.sendChatMessage(sender, packet.message);
        });
        context.setPacketHandled(true);
    }
}
