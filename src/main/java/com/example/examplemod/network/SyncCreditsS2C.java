/*
 * Pushes a player's credit balance, a single long, from server to client. encode writes that one
 * value and decode reads it back in the same form. handle queues the update onto the main thread
 * and forwards it to ClientPacketHandler only on the client dist. ClientCreditsCache is a static
 * holder for the last value the client stored.
 */
package com.example.examplemod.network;

import com.example.examplemod.client.ClientPacketHandler;
import com.mojang.logging.LogUtils;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;

/**
 * Sync player credits to client from server
 */
public class SyncCreditsS2C {

    private static final Logger LOGGER = LogUtils.getLogger();

    private final long credits;

    public SyncCreditsS2C(long credits) {
        this.credits = credits;
    }

    public long getCredits() {
        return credits;
    }

    // ========== ENCODE ==========
    public static void encode(SyncCreditsS2C packet, FriendlyByteBuf buf) {
        buf.m_130103_(packet.credits);
    }

    // ========== DECODE ==========
    public static SyncCreditsS2C decode(FriendlyByteBuf buf) {
        return new SyncCreditsS2C(buf.m_130258_());
    }

    // ========== HANDLE ==========
    public static void handle(SyncCreditsS2C packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // Client-side: Update client credits cache
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                ClientPacketHandler.handleSyncCredits(packet.getCredits());
            });
        });
        // Set outside the queued work, so the packet counts as consumed even before the credit
        // update has run.
        ctx.get().setPacketHandled(true);
    }

    // ========== CLIENT-SIDE CACHE ==========
    /**
     * Client-side credits cache
     * This is used to store credits received from server
     */
    public static class ClientCreditsCache {
        /**
         * Any read made before the first sync returns 0.
         */
        private static long cachedCredits = 0;

        public static void setCredits(long credits) {
            cachedCredits = credits;
        }

        public static long getCredits() {
            return cachedCredits;
        }
    }
}
