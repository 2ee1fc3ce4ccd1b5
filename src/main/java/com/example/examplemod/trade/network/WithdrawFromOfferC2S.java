/*
 * Tells the server which entry of the sending player's own trade offer to take back. handle
 * forwards the index and player to TradeManager.withdrawFromOffer on the main thread.
 */
package com.example.examplemod.trade.network;

import com.example.examplemod.trade.TradeManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Packet sent from client to server when a player withdraws an item from their own offer.
 */
public class WithdrawFromOfferC2S {

    /**
     * Sent as a raw int and not range-checked here, so any value, negative or too large, reaches
     * TradeManager unchanged.
     */
    private final int offerIndex; // Index within their own trade offer

    public WithdrawFromOfferC2S(int offerIndex) {
        this.offerIndex = offerIndex;
    }

    public int getOfferIndex() {
        return offerIndex;
    }

    public static void encode(WithdrawFromOfferC2S packet, FriendlyByteBuf buffer) {
        buffer.writeInt(packet.offerIndex);
    }

    public static WithdrawFromOfferC2S decode(FriendlyByteBuf buffer) {
        return new WithdrawFromOfferC2S(buffer.readInt());
    }

    public static void handle(WithdrawFromOfferC2S packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // enqueueWork moves the call onto the main thread; a packet whose context has no sender
        // player is dropped without effect.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;

            TradeManager.withdrawFromOffer(player, packet.offerIndex);
        });
        context.setPacketHandled(true);
    }
}
