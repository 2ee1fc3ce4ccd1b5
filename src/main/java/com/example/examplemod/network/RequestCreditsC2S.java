/*
 * Looks up the sender's credit balance in the CreditsManager of the sender's ServerLevel and sends
 * it back as a SyncCreditsS2C, inside queued work.
 */
package com.example.examplemod.network;

import com.example.examplemod.CreditsManager;

/**
 * Client -> Server: Request current credit balance.
 */
public class RequestCreditsC2S {

    public static void encode(RequestCreditsC2S packet, net.minecraft.network.FriendlyByteBuf buf) {}

    public static RequestCreditsC2S decode(net.minecraft.network.FriendlyByteBuf buf) {
        return new RequestCreditsC2S();
    }

    public static void handle(RequestCreditsC2S packet, java.util.function.Supplier<net.minecraftforge.network.NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            net.minecraft.server.level.ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            // Get server level and credits manager
            net.minecraft.server.level.ServerLevel serverLevel = player.m_284548_();
            CreditsManager creditsManager = CreditsManager.get(serverLevel);
            // The balance is a long and goes into SyncCreditsS2C as read; there is no try block,
            // so an exception here leaves the client without a reply.
            long credits = creditsManager.getCredits(player.m_20148_());

            // Send credit balance back to client
            NetworkHandler.sendToPlayer(player, new SyncCreditsS2C(credits));
        });
        ctx.get().setPacketHandled(true);
    }
}
