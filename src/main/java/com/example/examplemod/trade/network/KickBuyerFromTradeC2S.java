/*
 * Handles a client request in which a trade session's lister removes the buyer who joined it. The
 * packet carries only a session id. handle queues work that finds the session in the level's
 * TradeData and checks that the sender is its lister. It then returns the joiner's escrow through
 * TradeManager and asks TradeData to kick the buyer. On success it resyncs the lister's session
 * view, tells the buyer that the session closed, and rebroadcasts listings to every online player.
 */
package com.example.examplemod.trade.network;

import com.example.examplemod.trade.TradeData;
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

public class KickBuyerFromTradeC2S {

    private static final Logger LOGGER = LogUtils.getLogger();

    private final UUID sessionId;

    public KickBuyerFromTradeC2S(UUID sessionId) {
        this.sessionId = sessionId;
    }

    public UUID getSessionId() {
        return sessionId;
    }

    public static void encode(KickBuyerFromTradeC2S packet, FriendlyByteBuf buf) {
        buf.m_130077_(packet.sessionId);
    }

    public static KickBuyerFromTradeC2S decode(FriendlyByteBuf buf) {
        return new KickBuyerFromTradeC2S(buf.m_130259_());
    }

    /**
     * The lambda is only queued here and runs later on the server thread; setPacketHandled at the
     * end is reached before any of that work happens.
     */
    public static void handle(KickBuyerFromTradeC2S packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            System.out.println("[TRADE_SERVER] KickBuyerFromTradeC2S received from " + player.m_7755_().getString() + " for session " + packet.sessionId);
            LOGGER.info("Player {} kicking buyer from session {}", player.m_7755_().getString(), packet.sessionId);

            ServerLevel level = player.m_284548_();
            TradeData data = TradeData.get(level);
            TradeSession session = data.getSession(packet.sessionId);

            if (session == null) {
                System.out.println("[TRADE_SERVER] Kick failed: session not found");
                LOGGER.warn("Session {} not found", packet.sessionId);
                return;
            }

            // Only the lister may kick. A joiner, or any other player who sends this session id,
            // is rejected before any escrow or session state changes.
            if (!session.getListerId().equals(player.m_20148_())) {
                System.out.println("[TRADE_SERVER] Kick failed: player is not the lister");
                LOGGER.warn("Player {} tried to kick but is not the lister", player.m_7755_().getString());
                return;
            }

            // The buyer is resolved before kickBuyer runs. The result may be null, and then the
            // close notice below is skipped.
            UUID buyerId = session.getJoinerId();
            ServerPlayer buyer = level.m_7654_().m_6846_().m_11259_(buyerId);
            TradeManager manager = TradeManager.get(level);
            // Escrow is returned before kickBuyer is called and whether or not kickBuyer then
            // succeeds.
            manager.returnJoinerEscrowWithLogging(session, "kick");

            boolean success = data.kickBuyer(packet.sessionId, player.m_20148_());

            // Order on success: the lister gets a fresh session sync, the buyer (if found) gets a
            // BUYER_KICKED close with a message, and then every player's listing view is
            // refreshed.
            if (success) {
                System.out.println("[TRADE_SERVER] Kick successful");
                SyncTradeSessionS2C.sendToPlayer(player, session);
                
                if (buyer != null) {
                    SyncTradeSessionS2C.sendClosedToPlayer(buyer, packet.sessionId,
                        TradeSession.CloseReason.BUYER_KICKED,
                        "You were kicked by " + session.getListerName() + ". 5 minute cooldown.");
                }

                SyncTradeListingsS2C.broadcastToAll(level);
            } else {
                System.out.println("[TRADE_SERVER] Kick failed");
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
