/*
 * Client request to lock or unlock the sender's trade offer, carried as a single boolean. handle
 * queues the work on the server thread and drops packets that have no sending player. It sends
 * true to TradeManager.lockOffer and false to unlockOffer.
 */
package com.example.examplemod.trade.network;

import com.example.examplemod.trade.TradeManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class LockOfferC2S {

    private final boolean lock;

    public LockOfferC2S(boolean lock) {
        this.lock = lock;
    }

    public boolean isLock() {
        return lock;
    }

    /**
     * One boolean on the wire; decode reads it back from the same position.
     */
    public static void encode(LockOfferC2S packet, FriendlyByteBuf buf) {
        buf.writeBoolean(packet.lock);
    }

    public static LockOfferC2S decode(FriendlyByteBuf buf) {
        return new LockOfferC2S(buf.readBoolean());
    }

    public static void handle(LockOfferC2S packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            if (packet.lock) {
                TradeManager.lockOffer(player);
            } else {
                TradeManager.unlockOffer(player);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
