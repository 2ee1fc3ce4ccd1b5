/*
 * Lets a player join an existing trade listing, which opens a trade session between the joiner and
 * the lister. handle looks up the listing by the packet's UUID and asks TradeData.createSession
 * for a session. On success it broadcasts the updated listing list to all players and sends the
 * new session to the joiner, and to the lister if the lister is online.
 */
package com.example.examplemod.trade.network;

import com.example.examplemod.trade.TradeData;
import com.example.examplemod.trade.TradeListing;
import com.example.examplemod.trade.TradeSession;
import com.mojang.logging.LogUtils;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;

public class JoinTradeListingC2S {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final UUID listingId;
    
    public JoinTradeListingC2S(UUID listingId) {
        this.listingId = listingId;
    }
    
    public UUID getListingId() {
        return listingId;
    }
    
    public static void encode(JoinTradeListingC2S packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.listingId);
    }
    
    public static JoinTradeListingC2S decode(FriendlyByteBuf buffer) {
        return new JoinTradeListingC2S(buffer.m_130259_());
    }
    
    public static void handle(JoinTradeListingC2S packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) {
                return;
            }
            
            System.out.println("[TRADE_SERVER] JoinTradeListingC2S received from " + player.m_7755_().getString() + " for listing " + packet.listingId);
            LOGGER.info("Player {} joining trade listing {}", player.m_7755_().getString(), packet.listingId);
            
            ServerLevel level = player.m_284548_();
            TradeData tradeData = TradeData.get(level);
            
            TradeListing listing = tradeData.getListing(packet.listingId);
            // Only the listing's existence is checked here. Whether it may be joined is left to
            // createSession, whose null return is the only failure signal.
            if (listing == null) {
                System.out.println("[TRADE_SERVER] Listing not found: " + packet.listingId);
                LOGGER.warn("Listing {} not found", packet.listingId);
                return;
            }
            
            System.out.println("[TRADE_SERVER] Creating session for listing: " + listing.getName());
            
            // Create the session
            TradeSession session = tradeData.createSession(
                listing,
                player.m_20148_(),
                player.m_7755_().getString()
            );
            
            if (session != null) {
                System.out.println("[TRADE_SERVER] Session created: " + session.getSessionId());
                // Broadcast updated listings to all players
                SyncTradeListingsS2C.broadcastToAll(level);
                
                // Send session info to both players involved
                ServerPlayer lister = level.m_7654_().m_6846_().m_11259_(listing.getListerId());
                
                // Send to joiner
                System.out.println("[TRADE_SERVER] Sending session to joiner: " + player.m_7755_().getString());
                // The lister is looked up by UUID among the server's connected players, so the
                // lookup is null when the lister is offline. The joiner is always sent the
                // session; the lister only when found.
                SyncTradeSessionS2C.sendToPlayer(player, session);
                
                // Send to lister
                if (lister != null) {
                    System.out.println("[TRADE_SERVER] Sending session to lister: " + lister.m_7755_().getString());
                    SyncTradeSessionS2C.sendToPlayer(lister, session);
                } else {
                    // An offline lister gets no session packet from this handler; the case is only
                    // printed, not logged through LOGGER.
                    System.out.println("[TRADE_SERVER] Lister not online!");
                }
            } else {
                // On failure nothing is sent to the joiner, so the client gets no reply to its
                // join request.
                System.out.println("[TRADE_SERVER] Failed to create session!");
                LOGGER.warn("Failed to create session for listing {}", packet.listingId);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
