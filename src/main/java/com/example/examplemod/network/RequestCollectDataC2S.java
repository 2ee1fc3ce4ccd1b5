/*
 * Replies to an empty client request by sending the sender a SyncCollectDataS2C built from the
 * level's PurchaseData and the sender's m_20148_ value, with the work queued on the network
 * context.
 */
package com.example.examplemod.network;

import com.example.examplemod.marketplace.PurchaseData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkEvent;

public class RequestCollectDataC2S {

    public static void encode(RequestCollectDataC2S packet, FriendlyByteBuf buf) {}

    public static RequestCollectDataC2S decode(FriendlyByteBuf buf) {
        return new RequestCollectDataC2S();
    }

    public static void handle(RequestCollectDataC2S packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            try {
                Level level = player.m_9236_();
                // Any other level type, or any exception below, ends the request with no reply.
                if (level instanceof ServerLevel serverLevel) {
                    PurchaseData purchaseData = PurchaseData.get(serverLevel);

                    // Send sync packet with all collection data
                    NetworkHandler.sendToPlayer(player, new SyncCollectDataS2C(purchaseData, player.m_20148_()));
                }
            } catch (Exception e) {
                // Failures only reach the stack trace; unlike the browse request, the sender gets
                // no message.
                e.printStackTrace();
            }
        });
        // Set before the queued work runs, so the packet counts as handled even when that work
        // later fails.
        ctx.get().setPacketHandled(true);
    }
}
