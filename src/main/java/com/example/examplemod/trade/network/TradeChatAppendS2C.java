/*
 * Carries one chat line (sender name, text, timestamp) from server to client. Encode and decode
 * mirror each other field for field, and handle passes the decoded values to ClientPacketHandler
 * on the game thread.
 */
package com.example.examplemod.trade.network;

import com.example.examplemod.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * One trade chat line, sent by the server to both participants of the session.
 */
public class TradeChatAppendS2C {

    private final String senderName;
    private final String message;
    private final long timestamp;

    public TradeChatAppendS2C(String senderName, String message, long timestamp) {
        this.senderName = senderName;
        this.message = message;
        this.timestamp = timestamp;
    }

    public String getSenderName() { return senderName; }
    public String getMessage() { return message; }
    public long getTimestamp() { return timestamp; }

    public static void encode(TradeChatAppendS2C packet, FriendlyByteBuf buf) {
        // The 64 and 200 here must equal the values decode passes, and the write order must match
        // the read order, or the buffer is read out of step.
        buf.m_130072_(packet.senderName, 64);
        buf.m_130072_(packet.message, 200);
        buf.writeLong(packet.timestamp);
    }

    public static TradeChatAppendS2C decode(FriendlyByteBuf buf) {
        return new TradeChatAppendS2C(buf.m_130136_(64), buf.m_130136_(200), buf.readLong());
    }

    public static void handle(TradeChatAppendS2C packet, Supplier<NetworkEvent.Context> ctx) {
        // The work runs only on the client dist, so ClientPacketHandler is never reached on a
        // server.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
            ClientPacketHandler.handleTradeChatAppend(packet.senderName, packet.message, packet.timestamp)));
        ctx.get().setPacketHandled(true);
    }
}
