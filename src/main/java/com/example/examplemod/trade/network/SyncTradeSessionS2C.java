/*
 * Carries a snapshot of one trade session from the server to a client. The server builds a
 * SessionData in one of three ways: from a TradeSession with the opponent's market inventory
 * (sendToParticipants), from a TradeSession with an empty one (sendToPlayer), or as a made-up
 * CLOSED snapshot (sendClosedToPlayer). encode writes that snapshot field by field, and decode
 * reads the fields back in exactly the same order. handle then passes the result to
 * ClientPacketHandler on the client's main thread. SessionData, CoinFlipOverlayData and OfferItem
 * have only final fields, so a built packet's references are fixed, though the lists are held as
 * passed in.
 */
package com.example.examplemod.trade.network;

import com.example.examplemod.capability.MarketInventoryAttachment;
import com.example.examplemod.capability.MarketInventoryCapability;
import com.example.examplemod.client.ClientPacketHandler;
import com.example.examplemod.network.NetworkHandler;
import com.example.examplemod.trade.CoinFlipOverlayState;
import com.example.examplemod.trade.TradeOffer;
import com.example.examplemod.trade.TradeSession;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;

/**
 * Server-to-client packet to sync full trade session state.
 */
public class SyncTradeSessionS2C {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Set once in the constructor; encode reads it directly and the client handler receives it
     * through getSessionData.
     */
    private final SessionData sessionData;

    public SyncTradeSessionS2C(SessionData sessionData) {
        this.sessionData = sessionData;
    }

    public SessionData getSessionData() {
        return sessionData;
    }

    /**
     * Immutable snapshot of session data for network transfer.
     */
    public static class SessionData {
        public final UUID sessionId;
        public final UUID listerId;
        public final String listerName;
        /**
         * Null while the session has no joiner; encode writes a presence flag before it so decode
         * can restore the null.
         */
        public final UUID joinerId;
        /**
         * Written with no presence flag, so it must be non-null for encode; in a packet from
         * sendClosedToPlayer it carries the close message instead of a name.
         */
        public final String joinerName;
        public final TradeSession.SessionState state;
        public final int listerDeclineCount;
        public final int maxDeclines;
        public final List<OfferItem> listerOfferItems;
        public final boolean listerCoinflipAccepted;
        public final boolean listerOfferLocked;
        public final List<OfferItem> joinerOfferItems;
        public final boolean joinerCoinflipAccepted;
        public final boolean joinerOfferLocked;
        public final UUID coinflipRequesterId;
        /**
         * Three states: null means no result. encode writes a presence flag and then the value, so
         * false goes out as the two booleans true,false and null as a single false.
         */
        public final Boolean coinflipResult;
        public final CoinFlipOverlayData coinFlipOverlay;
        /**
         * Empty unless built by sendToParticipants with the other participant found; holds only
         * the opponent's slots for which m_41619_ returned false.
         */
        public final List<ItemStack> opponentMarketInventory;  // Market items from opponent

        public SessionData(UUID sessionId, UUID listerId, String listerName,
                          UUID joinerId, String joinerName,
                          TradeSession.SessionState state,
                          int listerDeclineCount, int maxDeclines,
                          List<OfferItem> listerOfferItems, boolean listerCoinflipAccepted, boolean listerOfferLocked,
                          List<OfferItem> joinerOfferItems, boolean joinerCoinflipAccepted, boolean joinerOfferLocked,
                          UUID coinflipRequesterId, Boolean coinflipResult,
                          CoinFlipOverlayData coinFlipOverlay,
                          List<ItemStack> opponentMarketInventory) {
            this.sessionId = sessionId;
            this.listerId = listerId;
            this.listerName = listerName;
            this.joinerId = joinerId;
            this.joinerName = joinerName;
            this.state = state;
            this.listerDeclineCount = listerDeclineCount;
            this.maxDeclines = maxDeclines;
            this.listerOfferItems = listerOfferItems;
            this.listerCoinflipAccepted = listerCoinflipAccepted;
            this.listerOfferLocked = listerOfferLocked;
            this.joinerOfferItems = joinerOfferItems;
            this.joinerCoinflipAccepted = joinerCoinflipAccepted;
            this.joinerOfferLocked = joinerOfferLocked;
            this.coinflipRequesterId = coinflipRequesterId;
            this.coinflipResult = coinflipResult;
            this.coinFlipOverlay = coinFlipOverlay;
            this.opponentMarketInventory = opponentMarketInventory;
        }
    }

    /**
     * Snapshot of coin flip overlay state.
     */
    public static class CoinFlipOverlayData {
        public final CoinFlipOverlayState.Status status;
        public final UUID requestedBy;
        public final UUID requestedTo;
        public final UUID resultWinner;
        public final CoinFlipOverlayState.CoinSide resultSide;

        public CoinFlipOverlayData(CoinFlipOverlayState.Status status,
                                  UUID requestedBy, UUID requestedTo,
                                  UUID resultWinner, CoinFlipOverlayState.CoinSide resultSide) {
            this.status = status;
            this.requestedBy = requestedBy;
            this.requestedTo = requestedTo;
            this.resultWinner = resultWinner;
            this.resultSide = resultSide;
        }

        /**
         * NONE is the only status reported as inactive; sendClosedToPlayer always uses NONE, so a
         * closed-session packet never shows an active overlay.
         */
        public boolean isActive() {
            return status != CoinFlipOverlayState.Status.NONE;
        }
    }

    /**
     * Pairs a stack with a count taken from an escrow entry; the count travels on the wire as its
     * own int next to the stack.
     */
    public static class OfferItem {
        public final ItemStack stack;
        public final int count;

        public OfferItem(ItemStack stack, int count) {
            this.stack = stack;
            this.count = count;
        }
    }

    /**
     * The write order here is the wire format. decode must read the same fields in the same order,
     * so a new field has to go into both methods at the same position. state, coinFlipOverlay, its
     * status and all three lists are dereferenced and must be non-null. Nullable UUIDs and the
     * result side are each guarded by a presence boolean.
     */
    public static void encode(SyncTradeSessionS2C packet, FriendlyByteBuf buffer) {
        SessionData data = packet.sessionData;
        buffer.m_130077_(data.sessionId);
        buffer.m_130077_(data.listerId);
        // The 64 passed here for names matches the 64 decode passes when reading them back.
        buffer.m_130072_(data.listerName, 64);
        buffer.writeBoolean(data.joinerId != null);
        if (data.joinerId != null) {
            buffer.m_130077_(data.joinerId);
        }
        buffer.m_130072_(data.joinerName, 64);
        // The enum travels by its name; decode restores it with valueOf, which throws for a name
        // the receiving SessionState lacks.
        buffer.m_130072_(data.state.name(), 32);
        buffer.writeInt(data.listerDeclineCount);
        buffer.writeInt(data.maxDeclines);

        // Write lister offer items
        buffer.m_130130_(data.listerOfferItems.size());
        for (OfferItem item : data.listerOfferItems) {
            buffer.m_130055_(item.stack);
            buffer.writeInt(item.count);
        }
        buffer.writeBoolean(data.listerCoinflipAccepted);
        buffer.writeBoolean(data.listerOfferLocked);

        // Write joiner offer items
        buffer.m_130130_(data.joinerOfferItems.size());
        for (OfferItem item : data.joinerOfferItems) {
            buffer.m_130055_(item.stack);
            buffer.writeInt(item.count);
        }
        buffer.writeBoolean(data.joinerCoinflipAccepted);
        buffer.writeBoolean(data.joinerOfferLocked);

        // Write coinflip requester
        buffer.writeBoolean(data.coinflipRequesterId != null);
        if (data.coinflipRequesterId != null) {
            buffer.m_130077_(data.coinflipRequesterId);
        }

        // Write coinflip result
        buffer.writeBoolean(data.coinflipResult != null);
        if (data.coinflipResult != null) {
            buffer.writeBoolean(data.coinflipResult);
        }

        // Write coin flip overlay data
        CoinFlipOverlayData overlay = data.coinFlipOverlay;
        // Written with no presence flag, so the overlay and its status must be set even when no
        // coin flip is in progress.
        buffer.m_130072_(overlay.status.name(), 32);
        buffer.writeBoolean(overlay.requestedBy != null);
        if (overlay.requestedBy != null) {
            buffer.m_130077_(overlay.requestedBy);
        }
        buffer.writeBoolean(overlay.requestedTo != null);
        if (overlay.requestedTo != null) {
            buffer.m_130077_(overlay.requestedTo);
        }
        buffer.writeBoolean(overlay.resultWinner != null);
        if (overlay.resultWinner != null) {
            buffer.m_130077_(overlay.resultWinner);
        }
        buffer.writeBoolean(overlay.resultSide != null);
        if (overlay.resultSide != null) {
            // The 16 here is matched by the 16 decode uses for the result side, which is shorter
            // than the 32 used for the status.
            buffer.m_130072_(overlay.resultSide.name(), 16);
        }

        // Write opponent market inventory
        buffer.m_130130_(data.opponentMarketInventory.size());
        for (ItemStack stack : data.opponentMarketInventory) {
            buffer.m_130055_(stack);
        }
    }

    /**
     * Reads in encode's order. Overlay status and result side fall back on an unknown name, but
     * session state does not, so an unknown state name ends decoding with an
     * IllegalArgumentException.
     */
    public static SyncTradeSessionS2C decode(FriendlyByteBuf buffer) {
        UUID sessionId = buffer.m_130259_();
        UUID listerId = buffer.m_130259_();
        String listerName = buffer.m_130136_(64);
        UUID joinerId = buffer.readBoolean() ? buffer.m_130259_() : null;
        String joinerName = buffer.m_130136_(64);
        TradeSession.SessionState state = TradeSession.SessionState.valueOf(buffer.m_130136_(32));
        int listerDeclineCount = buffer.readInt();
        int maxDeclines = buffer.readInt();

        // Read lister offer items
        int listerItemCount = buffer.m_130242_();
        List<OfferItem> listerItems = new ArrayList<>(listerItemCount);
        for (int i = 0; i < listerItemCount; i++) {
            ItemStack stack = buffer.m_130267_();
            int count = buffer.readInt();
            listerItems.add(new OfferItem(stack, count));
        }
        boolean listerCoinflipAccepted = buffer.readBoolean();
        boolean listerOfferLocked = buffer.readBoolean();

        // Read joiner offer items
        int joinerItemCount = buffer.m_130242_();
        List<OfferItem> joinerItems = new ArrayList<>(joinerItemCount);
        for (int i = 0; i < joinerItemCount; i++) {
            ItemStack stack = buffer.m_130267_();
            int count = buffer.readInt();
            joinerItems.add(new OfferItem(stack, count));
        }
        boolean joinerCoinflipAccepted = buffer.readBoolean();
        boolean joinerOfferLocked = buffer.readBoolean();

        // Read coinflip requester
        UUID coinflipRequesterId = buffer.readBoolean() ? buffer.m_130259_() : null;

        // Read coinflip result
        Boolean coinflipResult = buffer.readBoolean() ? buffer.readBoolean() : null;

        // Read coin flip overlay data
        CoinFlipOverlayState.Status overlayStatus;
        // The string is consumed before valueOf runs, so even on the fallback the buffer stays at
        // the right position for the requester flag that follows. An unknown status becomes NONE.
        try {
            overlayStatus = CoinFlipOverlayState.Status.valueOf(buffer.m_130136_(32));
        } catch (IllegalArgumentException e) {
            overlayStatus = CoinFlipOverlayState.Status.NONE;
        }
        UUID overlayRequestedBy = buffer.readBoolean() ? buffer.m_130259_() : null;
        UUID overlayRequestedTo = buffer.readBoolean() ? buffer.m_130259_() : null;
        UUID overlayResultWinner = buffer.readBoolean() ? buffer.m_130259_() : null;
        CoinFlipOverlayState.CoinSide overlayResultSide = null;
        // The presence flag is checked first; an unknown side name leaves the side null instead of
        // failing the whole packet.
        if (buffer.readBoolean()) {
            try {
                overlayResultSide = CoinFlipOverlayState.CoinSide.valueOf(buffer.m_130136_(16));
            } catch (IllegalArgumentException e) {
                overlayResultSide = null;
            }
        }

        CoinFlipOverlayData coinFlipOverlay = new CoinFlipOverlayData(
            overlayStatus, overlayRequestedBy, overlayRequestedTo,
            overlayResultWinner, overlayResultSide);

        // Read opponent market inventory
        int opponentInvCount = buffer.m_130242_();
        List<ItemStack> opponentMarketInventory = new ArrayList<>(opponentInvCount);
        for (int i = 0; i < opponentInvCount; i++) {
            opponentMarketInventory.add(buffer.m_130267_());
        }

        return new SyncTradeSessionS2C(new SessionData(
            sessionId, listerId, listerName, joinerId, joinerName,
            state, listerDeclineCount, maxDeclines,
            listerItems, listerCoinflipAccepted, listerOfferLocked,
            joinerItems, joinerCoinflipAccepted, joinerOfferLocked,
            coinflipRequesterId, coinflipResult, coinFlipOverlay, opponentMarketInventory
        ));
    }

    public static void handle(SyncTradeSessionS2C packet, Supplier<NetworkEvent.Context> contextSupplier) {
        // The work is queued for the main thread rather than run on the network thread.
        // DistExecutor runs the inner lambda only on a client, and the nested supplier keeps
        // ClientPacketHandler from being loaded on a dedicated server.
        contextSupplier.get().enqueueWork(() -> {
            // Dispatch to client-side handler
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                ClientPacketHandler.handleSyncTradeSession(packet.getSessionData()));
        });
        // Marked handled at once, before the queued work has run.
        contextSupplier.get().setPacketHandled(true);
    }

    // ==================== SESSION DATA BUILDER ====================

    /**
     * Send session data to a single player.
     */
    public static void sendToPlayer(ServerPlayer player, TradeSession session) {
        // The snapshot carries an empty opponent inventory; use sendToParticipants when each side
        // needs the other's market items.
        SessionData data = buildSessionData(session);
        NetworkHandler.sendToPlayer(player, new SyncTradeSessionS2C(data));
    }

    /**
     * Send session data to both participants with their respective opponent info.
     */
    public static void sendToParticipants(TradeSession session, MinecraftServer server) {
        // The joiner lookup is skipped while no joiner id is set; a participant whose lookup
        // yields null receives no packet.
        ServerPlayer lister = server.m_6846_().m_11259_(session.getListerId());
        ServerPlayer joiner = session.getJoinerId() != null
            ? server.m_6846_().m_11259_(session.getJoinerId())
            : null;

        // Send to lister with joiner's market inventory
        if (lister != null) {
            // Each participant gets a separate snapshot because only the opponent inventory
            // differs: the lister's packet holds the joiner's items, and the joiner's packet holds
            // the lister's. With no joiner found, the lister's list stays empty.
            SessionData listerData = buildSessionDataForPlayer(session, lister, joiner);
            NetworkHandler.sendToPlayer(lister, new SyncTradeSessionS2C(listerData));
        }

        // Send to joiner with lister's market inventory
        if (joiner != null) {
            SessionData joinerData = buildSessionDataForPlayer(session, joiner, lister);
            NetworkHandler.sendToPlayer(joiner, new SyncTradeSessionS2C(joinerData));
        }
    }

    /**
     * Build session data for a specific player, including their opponent's market inventory.
     */
    private static SessionData buildSessionDataForPlayer(TradeSession session, ServerPlayer recipient, ServerPlayer other) {
        // Build lister offer items
        List<OfferItem> listerItems = new ArrayList<>();
        // A missing offer gives an empty list here and false for its coinflip and locked flags
        // below, so the client never sees a null offer.
        if (session.getListerOffer() != null) {
            for (TradeOffer.EscrowEntry entry : session.getListerOffer().getEntries()) {
                listerItems.add(new OfferItem(entry.getStack(), entry.getCount()));
            }
        }

        // Build joiner offer items
        List<OfferItem> joinerItems = new ArrayList<>();
        if (session.getJoinerOffer() != null) {
            for (TradeOffer.EscrowEntry entry : session.getJoinerOffer().getEntries()) {
                joinerItems.add(new OfferItem(entry.getStack(), entry.getCount()));
            }
        }

        // Get coinflip and lock state from joiner offer
        boolean joinerCoinflipAccepted = session.getJoinerOffer() != null
            && session.getJoinerOffer().isCoinflipAccepted();
        boolean joinerOfferLocked = session.getJoinerOffer() != null
            && session.getJoinerOffer().isLocked();

        // Get opponent's market inventory (other player)
        List<ItemStack> opponentMarketInventory = new ArrayList<>();
        // Empty slots are left out, so list positions do not match slot numbers. For example, with
        // slots 0 and 2 filled and slot 1 empty, the list has two entries and the second comes
        // from slot 2.
        if (other != null) {
            MarketInventoryCapability marketInv = MarketInventoryAttachment.getMarketInventory(other);
            for (int i = 0; i < marketInv.getSlots(); i++) {
                ItemStack stack = marketInv.getStackInSlot(i);
                if (!stack.m_41619_()) {
                    opponentMarketInventory.add(stack.m_41777_());
                }
            }
        }

        return new SessionData(
            session.getSessionId(),
            session.getListerId(),
            session.getListerName(),
            session.getJoinerId(),
            session.getJoinerName(),
            session.getState(),
            session.getListerDeclineCount(),
            session.getMaxDeclines(),
            listerItems,
            session.getListerOffer() != null && session.getListerOffer().isCoinflipAccepted(),
            session.getListerOffer() != null && session.getListerOffer().isLocked(),
            joinerItems,
            joinerCoinflipAccepted,
            joinerOfferLocked,
            session.getCoinflipRequesterId(),
            session.getCoinflipResult(),
            buildCoinFlipOverlayData(session),
            opponentMarketInventory
        );
    }

    /**
     * Build the CoinFlipOverlayData from a trade session.
     */
    private static CoinFlipOverlayData buildCoinFlipOverlayData(TradeSession session) {
        // The five overlay values are read when the packet is built, so the snapshot holds what
        // the session's overlay returned at that moment.
        CoinFlipOverlayState overlay = session.getCoinFlipOverlay();
        return new CoinFlipOverlayData(
            overlay.getStatus(),
            overlay.getRequestedBy(),
            overlay.getRequestedTo(),
            overlay.getResultWinner(),
            overlay.getResultSide()
        );
    }

    /**
     * Build session data from a trade session (without market inventory).
     */
    private static SessionData buildSessionData(TradeSession session) {
        // Build lister offer items
        List<OfferItem> listerItems = new ArrayList<>();
        if (session.getListerOffer() != null) {
            for (TradeOffer.EscrowEntry entry : session.getListerOffer().getEntries()) {
                listerItems.add(new OfferItem(entry.getStack(), entry.getCount()));
            }
        }

        // Build joiner offer items
        List<OfferItem> joinerItems = new ArrayList<>();
        if (session.getJoinerOffer() != null) {
            for (TradeOffer.EscrowEntry entry : session.getJoinerOffer().getEntries()) {
                joinerItems.add(new OfferItem(entry.getStack(), entry.getCount()));
            }
        }

        // Get coinflip and lock state from joiner offer
        boolean joinerCoinflipAccepted = session.getJoinerOffer() != null
            && session.getJoinerOffer().isCoinflipAccepted();
        boolean joinerOfferLocked = session.getJoinerOffer() != null
            && session.getJoinerOffer().isLocked();


        // Mirrors buildSessionDataForPlayer argument for argument; only the opponent inventory
        // differs, always an empty List.of() here.
        return new SessionData(
            session.getSessionId(),
            session.getListerId(),
            session.getListerName(),
            session.getJoinerId(),
            session.getJoinerName(),
            session.getState(),
        session.getListerDeclineCount(),
            session.getMaxDeclines(),
            listerItems,
            session.getListerOffer() != null && session.getListerOffer().isCoinflipAccepted(),
            session.getListerOffer() != null && session.getListerOffer().isLocked(),
            joinerItems,
            joinerCoinflipAccepted,
            joinerOfferLocked,
            session.getCoinflipRequesterId(),
            session.getCoinflipResult(),
            buildCoinFlipOverlayData(session),
            List.of()  // Empty opponent inventory for simple send
        );
    }

    /**
     * Send a "session closed" packet to a single player.
     * The session data is built directly from the player and the given values.
     */
    public static void sendClosedToPlayer(ServerPlayer player, UUID sessionId,
                                          TradeSession.CloseReason reason, String message) {
        // reason appears only in this console line; the packet itself carries only the message, in
        // joinerName.
        System.out.println("[TRADE_SERVER] Sending closed session to " + player.m_7755_().getString() + ": " + reason + " - " + message);
        // Build minimal session data directly without reading from any session
        SessionData data = new SessionData(
            sessionId,
            player.m_20148_(),  // Use player's UUID as placeholder
            player.m_7755_().getString(),
            player.m_20148_(),  // Use player's UUID as placeholder
            message,  // Message is carried in the joinerName field
            TradeSession.SessionState.CLOSED,
            0,  // declineCount
            3,  // maxDeclines
            List.of(),  // listerOfferItems
            false,  // listerCoinflipAccepted
            false,  // listerOfferLocked
            List.of(),  // joinerOfferItems
            false,  // joinerCoinflipAccepted
            false,  // joinerOfferLocked
            null,  // coinflipRequesterId
            null,  // coinflipResult
            new CoinFlipOverlayData(CoinFlipOverlayState.Status.NONE, null, null, null, null),  // coinFlipOverlay
            List.of()  // opponentMarketInventory
        );
        // The client has to treat joinerName in a CLOSED packet as the message. The message goes
        // through the same 64 that encode passes for names, and the player's own UUID fills both
        // participant ids.
        NetworkHandler.sendToPlayer(player, new SyncTradeSessionS2C(data));
    }
}
