/*
 * Carries a failure reason string from server to client and hands it to the client packet handler
 * on the queued work thread. A nested static cache keeps the latest failure with its timestamp and
 * treats it as expired after five seconds.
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
 * Packet: Server -> Client
 * Informs the player their purchase failed (e.g., item already sold)
 */
public class BuyFailedS2C {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final String reason;

    public BuyFailedS2C(String reason) {
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }

    public static void encode(BuyFailedS2C packet, FriendlyByteBuf buffer) {
        buffer.m_130070_(packet.reason);
    }

    public static BuyFailedS2C decode(FriendlyByteBuf buffer) {
        return new BuyFailedS2C(buffer.m_130277_());
    }

    public static void handle(BuyFailedS2C packet, Supplier<NetworkEvent.Context> ctx) {
        // The work is queued rather than run at once, and DistExecutor makes the body do nothing
        // outside the client distribution.
        ctx.get().enqueueWork(() -> {
            // Client-side: Show error message
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                // This will be handled by ClientPacketHandler
                ClientPacketHandler.handleBuyFailed(packet.getReason());
            });
        });
        ctx.get().setPacketHandled(true);
    }

    // Client-side cache for last buy failure
    public static class ClientBuyFailureCache {
        /**
         * Static, so one value is shared by every caller in the process; null means no recent
         * failure.
         */
        private static String lastFailure = null;
        private static long failureTime = 0;

        public static void setLastFailure(String reason) {
            lastFailure = reason;
            failureTime = System.currentTimeMillis();
        }

        public static String getLastFailure() {
            // Clear after 5 seconds
            if (System.currentTimeMillis() - failureTime > 5000) {
                lastFailure = null;
            }
            return lastFailure;
        }

        public static void clear() {
            // Leaves failureTime as it is; the next setLastFailure overwrites both fields anyway.
            lastFailure = null;
        }
    }
}
