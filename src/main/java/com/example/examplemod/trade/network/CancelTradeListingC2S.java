/*
 * Handles a client request to cancel one of the sender's own trade listings. The packet carries
 * only the listing UUID, which encode writes and decode reads back. On the server thread, handle
 * rejects the request unless the listing exists, belongs to the sender and is still OPEN. It then
 * returns any escrow held in the listing's preparation session, tells the lister that session
 * closed, closes the listing and rebroadcasts the listing list to every player.
 */
package com.example.examplemod.trade.network;

import com.example.examplemod.trade.TradeData;
import com.example.examplemod.trade.TradeListing;
import com.example.examplemod.trade.TradeManager;
import com.example.examplemod.trade.TradeSession;
import com.mojang.logging.LogUtils;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;

public class CancelTradeListingC2S {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final UUID listingId;
    
    public CancelTradeListingC2S(UUID listingId) {
        this.listingId = listingId;
    }
    
    public UUID getListingId() {
        return listingId;
    }
    
    public static void encode(CancelTradeListingC2S packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.listingId);
    }
    
    public static CancelTradeListingC2S decode(FriendlyByteBuf buffer) {
        return new CancelTradeListingC2S(buffer.m_130259_());
    }
    
    public static void handle(CancelTradeListingC2S packet, Supplier<NetworkEvent.Context> ctx) {
        // The checks and changes run inside enqueueWork, so they happen on the server's main
        // thread and not the network thread. setPacketHandled is set outside the lambda, right
        // after the work is queued.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) {
                return;
            }
            
            System.out.println("[TRADE_SERVER] CancelTradeListingC2S received from " + player.m_7755_().getString() + " for listing " + packet.listingId);
            LOGGER.info("Player {} canceling trade listing {}", player.m_7755_().getString(), packet.listingId);
            
            ServerLevel level = player.m_284548_();
            TradeData tradeData = TradeData.get(level);
            
            TradeListing listing = tradeData.getListing(packet.listingId);
            // Each rejection below just returns after logging, and this handler sends no reply
            // packet to the client.
            if (listing == null) {
                System.out.println("[TRADE_SERVER] Listing not found: " + packet.listingId);
                LOGGER.warn("Listing {} not found", packet.listingId);
                return;
            }
            
            // Verify ownership
            if (!listing.getListerId().equals(player.m_20148_())) {
                System.out.println("[TRADE_SERVER] Player doesn't own listing. Lister=" + listing.getListerId() + " Player=" + player.m_20148_());
                LOGGER.warn("Player {} tried to cancel listing they don't own", player.m_7755_().getString());
                return;
            }
            
            // Only allow canceling if OPEN
            if (listing.getState() != TradeListing.ListingState.OPEN) {
                System.out.println("[TRADE_SERVER] Cannot cancel - state is " + listing.getState());
                LOGGER.warn("Cannot cancel listing {} - state is {}", packet.listingId, listing.getState());
                return;
            }
            
            // Cancel the listing. The items the lister already offered go back, as on every other
            // close path, and the lister's client is told the session closed.
            TradeSession prepSession = listing.getPreparationSessionId() == null ? null
                : tradeData.getSession(listing.getPreparationSessionId());
            // The preparation session is looked up through the listing before closeListing runs. A
            // listing with no preparation session id, or one whose id finds no session, is closed
            // with no escrow returned and no close notice sent.
            if (prepSession != null) {
                TradeManager.get(level).returnAllEscrowWithLogging(prepSession, "listing_cancelled");
                SyncTradeSessionS2C.sendClosedToPlayer(player, prepSession.getSessionId(),
                    TradeSession.CloseReason.LISTING_CLOSED, "Listing cancelled");
            }
            // The broadcast comes after closeListing, so the list every client receives already
            // reflects the closed listing.
            tradeData.closeListing(packet.listingId);
            System.out.println("[TRADE_SERVER] Listing cancelled successfully, broadcasting...");
            
            // Broadcast to all players
            SyncTradeListingsS2C.broadcastToAll(level);
        });
        ctx.get().setPacketHandled(true);
    }
}
