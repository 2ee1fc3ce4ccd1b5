/*
 * Runs player-to-player trading on the server. Packet handlers enter through static methods that
 * find or create one manager per ServerLevel, and that manager works on the level's TradeData. A
 * player creates a listing, and a second player joins it to open a session. Both then move items
 * from their player or market inventory into escrow offers, which they can withdraw, lock and
 * unlock. A session ends through an accepted swap, a coin flip whose winner takes both offers, too
 * many declines, leaving, disconnect, expiry or shutdown, and every ending path delivers or
 * returns the escrow before the session is removed. Timed work (flip resolution, post-flip close,
 * expiry and cleanup) is counted in tick(), and the delays of every level are queued on the
 * overworld's manager.
 */
package com.example.examplemod.trade;

import com.example.examplemod.capability.MarketInventoryAttachment;
import com.example.examplemod.capability.MarketInventoryCapability;
import com.example.examplemod.marketplace.PurchaseData;
import com.example.examplemod.network.NetworkHandler;
import com.example.examplemod.network.SyncMarketInventoryS2C;
import com.example.examplemod.trade.network.SyncTradeListingsS2C;
import com.example.examplemod.trade.network.SyncTradeSessionS2C;
import com.example.examplemod.trade.network.TradeChatAppendS2C;
import com.mojang.logging.LogUtils;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

/**
 * Manager for player-to-player trade sessions.
 * Handles listing creation, session management, escrow operations,
 * coin flip resolution, timer-based processing, and periodic cleanup.
 */
public class TradeManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * The single source of coin flip outcomes, shared by the managers of all levels.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    // Held weakly, so this manager, a value of MANAGERS, does not keep its own key alive.
    private final WeakReference<ServerLevel> level;
    /**
     * Loaded once in the constructor from TradeData.get. It holds the listings, the sessions and
     * the player-to-session lookup, and nearly every handler starts by reading that lookup.
     */
    private final TradeData data;
    /**
     * Counts calls to tick(). The expiry and cleanup intervals and each delayed task's deadline
     * are measured against it, so it only advances on a manager whose tick() is called.
     */
    private int tickCounter = 0;
    // Work due at a later tickCounter value. The server runs a queued TickTask as soon as it has
    // time to spare, whatever its tick, so delays are counted here and run from tick().
    private final List<Map.Entry<Integer, Runnable>> delayedTasks = new ArrayList<>();

    private static final int EXPIRY_CHECK_INTERVAL = 20;    // ticks between expiry checks (1 second)
    private static final int CLEANUP_INTERVAL = 6000;       // ticks between cleanup (5 minutes)

    /**
     * Maps each level to its one manager. Because the map is weak, an entry can disappear once its
     * level is no longer referenced elsewhere, and a later get() then builds a fresh manager.
     */
    private static final Map<ServerLevel, TradeManager> MANAGERS = new WeakHashMap<>();

    /**
     * Creates the manager on the first request for a level and returns the same instance
     * afterwards. Its delayedTasks, tickCounter and data reference therefore carry over from one
     * packet to the next.
     */
    public static TradeManager get(ServerLevel level) {
        return MANAGERS.computeIfAbsent(level, TradeManager::new);
    }

    public TradeManager(ServerLevel level) {
        this.level = new WeakReference<>(level);
        this.data = TradeData.get(level);
    }

    // --- Static entry points for packet handlers ---

    public static void depositToOffer(ServerPlayer player, int slot, int count, boolean fromMarketInventory) {
        // Each static entry point resolves the manager for the ServerLevel that player.m_284548_()
        // returns and forwards the call, so a packet handler never keeps a manager of its own.
        TradeManager manager = get(player.m_284548_());
        manager.doDepositToOffer(player, slot, count, fromMarketInventory);
    }

    public static void withdrawFromOffer(ServerPlayer player, int offerIndex) {
        TradeManager manager = get(player.m_284548_());
        manager.doWithdrawFromOffer(player, offerIndex);
    }

    public static void requestCoinflip(ServerPlayer player) {
        TradeManager manager = get(player.m_284548_());
        manager.doRequestCoinflip(player);
    }

    public static void acceptCoinflip(ServerPlayer player) {
        TradeManager manager = get(player.m_284548_());
        manager.doAcceptCoinflip(player);
    }

    public static void declineCoinflip(ServerPlayer player) {
        TradeManager manager = get(player.m_284548_());
        manager.doDeclineCoinflip(player);
    }

    public static void chooseCoinflipSide(ServerPlayer player, CoinFlipOverlayState.CoinSide choice) {
        TradeManager manager = get(player.m_284548_());
        manager.doChooseCoinflipSide(player, choice);
    }

    public static void declineTrade(ServerPlayer player) {
        TradeManager manager = get(player.m_284548_());
        // Goes to the public decline method, which re-checks the player's session and rights
        // itself.
        manager.decline(player);
    }

    public static void lockOffer(ServerPlayer player) {
        TradeManager manager = get(player.m_284548_());
        manager.doLockOffer(player);
    }

    public static void unlockOffer(ServerPlayer player) {
        TradeManager manager = get(player.m_284548_());
        manager.doUnlockOffer(player);
    }

    public static void acceptTrade(ServerPlayer player) {
        TradeManager manager = get(player.m_284548_());
        manager.doAcceptTrade(player);
    }

    public static void leaveTrade(ServerPlayer player) {
        TradeManager manager = get(player.m_284548_());
        // Leaving has two outcomes, decided in leaveSession: a buyer may be removed while the
        // session stays open, or the whole session may close.
        manager.leaveSession(player);
    }

    public static void sendChatMessage(ServerPlayer player, String message) {
        TradeManager manager = get(player.m_284548_());
        manager.doSendChatMessage(player, message);
    }

    public static void handlePlayerDisconnect(ServerPlayer player) {
        TradeManager manager = get(player.m_284548_());
        // Disconnect always goes through this manager, and every disconnect ends the player's
        // whole session, whichever side they were on.
        manager.doHandlePlayerDisconnect(player);
    }

    // --- Core listing operations ---

    public TradeListing createListing(ServerPlayer player, String name, String description, ItemStack iconStack) {
        // Names over 32 characters keep only their first 32, so a 40-character name loses its last
        // 8. A null name throws here; a null description does not.
        if (name.length() > 32) {
            name = name.substring(0, 32);
        }
        // Descriptions are cut to 128 characters the same way. Null is allowed and is stored as an
        // empty string below.
        if (description != null && description.length() > 128) {
            description = description.substring(0, 128);
        }

        TradeListing listing = data.createListing(
            player.m_20148_(),
            player.m_7755_().getString(),
            name,
            description != null ? description : "",
            iconStack
        );

        // data.createListing decides whether a listing may be made. On null, nothing is logged or
        // broadcast and the caller gets null back.
        if (listing != null) {
            // Debug logging
            TradeDebugLogger.logListingCreate(
                listing.getListingId(),
                player.m_20148_(),
                player.m_7755_().getString(),
                name
            );
            // All clients get the refreshed listings so the new entry shows at once.
            broadcastListings();
        }

        return listing;
    }

    public boolean cancelListing(ServerPlayer player, UUID listingId) {
        TradeListing listing = data.getListing(listingId);
        if (listing == null) {
            return false;
        }

        // Only the lister may cancel. Another player's attempt is logged and refused with no
        // change.
        if (!listing.getListerId().equals(player.m_20148_())) {
            LOGGER.warn("Player {} tried to cancel listing they don't own", player.m_7755_().getString());
            return false;
        }

        // A listing in any state other than OPEN is left alone, and false is returned just as for
        // a missing listing.
        if (listing.getState() != TradeListing.ListingState.OPEN) {
            return false;
        }

        TradeDebugLogger.logListingCancel(listingId, player.m_20148_(), "player_cancelled");
        // The debug log is written before data.closeListing, so it records the cancel even if
        // closing fails.
        data.closeListing(listingId);
        broadcastListings();
        return true;
    }

    public TradeSession joinListing(ServerPlayer joiner, UUID listingId) {
        TradeListing listing = data.getListing(listingId);
        if (listing == null) {
            LOGGER.warn("Player {} tried to join non-existent listing {}", joiner.m_7755_().getString(), listingId);
            return null;
        }

        // Whether the join is allowed is decided inside data.createSession. A null result means
        // refusal and is passed straight back with no broadcast or sync.
        TradeSession session = data.createSession(listing, joiner.m_20148_(), joiner.m_7755_().getString());
        if (session != null) {
            // Debug logging
            TradeDebugLogger.logListingJoin(
                listingId,
                joiner.m_20148_(),
                joiner.m_7755_().getString(),
                session.getSessionId()
            );
            TradeDebugLogger.logSessionStart(
                session.getSessionId(),
                listingId,
                session.getListerId(),
                session.getListerName(),
                session.getJoinerId(),
                session.getJoinerName()
            );

            // Check escrow ownership
            TradeInvariantChecker.checkEscrowOwnership(session);

            // Listings are broadcast first so other players see the listing taken. The two
            // participants then receive the new session.
            broadcastListings();
            syncSessionToParticipants(session);
        }

        return session;
    }

    // --- Escrow operations ---

    private void doDepositToOffer(ServerPlayer player, int inventorySlot, int count, boolean fromMarketInventory) {
        // canDeposit is given the session even when it is null. Passing this gate is the only
        // precondition for everything below, which calls methods on the session and its offer
        // directly.
        TradeSession session = data.getPlayerSession(player.m_20148_());
        if (!TradeInvariantChecker.canDeposit(session, player.m_20148_())) {
            LOGGER.warn("Cannot deposit - state gate check failed for {}", player.m_7755_().getString());
            return;
        }

        TradeOffer offer = session.getOfferFor(player.m_20148_());
        int invCountBefore;
        int invCountAfter;
        ItemStack removed;

        // Get item from player inventory or market inventory
        if (fromMarketInventory) {
            MarketInventoryCapability marketInventory = MarketInventoryAttachment.getMarketInventory(player);
            // The slot is range-checked against the market inventory's size before any read. With
            // 27 slots, for example, 27 and -1 are both rejected and nothing changes.
            if (inventorySlot < 0 || inventorySlot >= marketInventory.getSlots()) {
                LOGGER.warn("Invalid market inventory slot: {}", inventorySlot);
                return;
            }

            ItemStack stack = marketInventory.getStackInSlot(inventorySlot);
            if (stack.m_41619_()) {
                LOGGER.warn("Market inventory slot {} is empty", inventorySlot);
                return;
            }

            // Count how many items were in the slot before
            invCountBefore = stack.m_41613_();

            // Remove items from market inventory
            int actualCount = Math.min(count, stack.m_41613_());
            // Asking for more than the slot holds takes the whole slot: a count of 64 on a slot
            // holding 10 extracts 10.
            removed = marketInventory.extractItem(inventorySlot, actualCount, false);

            // Sync market inventory to client
            Map<Integer, ItemStack> slotItems = new HashMap<>();
            // The client's copy is rebuilt from every non-empty slot, keyed by slot index, so the
            // removal shows in the market view at once.
            for (int i = 0; i < marketInventory.getSlots(); i++) {
                ItemStack s = marketInventory.getStackInSlot(i);
                if (!s.m_41619_()) {
                    slotItems.put(i, s);
                }
            }
            NetworkHandler.sendToPlayer(player, new SyncMarketInventoryS2C(slotItems, 0));
        } else {
            Inventory inventory = player.m_150109_();
            // The player inventory path mirrors the market path: range-check the slot, refuse an
            // empty slot, then clamp the count.
            if (inventorySlot < 0 || inventorySlot >= inventory.m_6643_()) {
                LOGGER.warn("Invalid player inventory slot: {}", inventorySlot);
                return;
            }

            ItemStack stack = inventory.m_8020_(inventorySlot);
            if (stack.m_41619_()) {
                LOGGER.warn("Player inventory slot {} is empty", inventorySlot);
                return;
            }

            // Count how many items were in the slot before
            invCountBefore = stack.m_41613_();

            // Remove items from player inventory
            int actualCount = Math.min(count, stack.m_41613_());
            // From here the removed stack exists only in this local variable until it either lands
            // in escrow or is given back below.
            removed = inventory.m_7407_(inventorySlot, actualCount);
        }

        // An empty result means nothing left the inventory, so there is nothing to escrow and no
        // state has changed.
        if (removed.m_41619_()) {
            LOGGER.warn("Failed to remove items from inventory");
            return;
        }

        // Get players for snapshot
        ServerPlayer lister = level.get().m_7654_().m_6846_().m_11259_(session.getListerId());
        ServerPlayer joiner = level.get().m_7654_().m_6846_().m_11259_(session.getJoinerId());

        // Take snapshot before adding to escrow
        TradeInvariantChecker.ItemSnapshot before = TradeInvariantChecker.snapshotBefore(
            "DEPOSIT", session, lister, joiner
        );

        // The escrow total before the add is kept only for the debug log, next to the total after.
        int escrowCountBefore = offer.getTotalItemCount();

        // Add to escrow
        if (!offer.addItem(removed)) {
            // Failed to add - return items to inventory
            if (fromMarketInventory) {
                // If the offer refuses the stack, the stack goes back to where it came from:
                // through insertItem for the market, or through m_36054_ for the player inventory.
                MarketInventoryCapability marketInventory = MarketInventoryAttachment.getMarketInventory(player);
                marketInventory.insertItem(removed);
            } else {
                player.m_150109_().m_36054_(removed);
            }
            LOGGER.warn("Deposit failed - returned items to player");
            return;
        }

        // Log inventory reconciliation
        invCountAfter = fromMarketInventory
            ? MarketInventoryAttachment.getMarketInventory(player).getStackInSlot(inventorySlot).m_41613_()
            : player.m_150109_().m_8020_(inventorySlot).m_41613_();

        // invCountAfter was read from the same slot after removal. With a slot of 10 and a count
        // of 4, the log shows 10 before and 6 after, and the escrow total rises by 4.
        int escrowCountAfter = offer.getTotalItemCount();

        TradeDebugLogger.logDeposit(
            session.getSessionId(),
            player.m_20148_(),
            player.m_7755_().getString(),
            removed,
            removed.m_41613_(),
            inventorySlot,
            invCountBefore,
            invCountAfter,
            escrowCountBefore,
            escrowCountAfter
        );

        LOGGER.info("Deposited {} x{} from {} inventory slot {} to escrow",
                   removed.m_41786_().getString(),
                   removed.m_41613_(),
                   fromMarketInventory ? "market" : "player",
                   inventorySlot);

        // Verify conservation invariant
        TradeInvariantChecker.checkConservation("DEPOSIT", before, session, lister, joiner);
        // The results of these checks are not used here, so the deposit stands whatever they
        // report; they only write to the log.
        TradeInvariantChecker.checkEscrowOwnership(session);
        TradeInvariantChecker.logEscrowState("AFTER_DEPOSIT", session, lister, joiner);

        // The data is flagged and the session synced last, so both participants see the escrow as
        // it ends up.
        data.m_77762_();
        syncSessionToParticipants(session);
    }

    private void doWithdrawFromOffer(ServerPlayer player, int offerIndex) {
        TradeSession session = data.getPlayerSession(player.m_20148_());
        // canWithdraw is the only gate; unlike a failed deposit, a refusal here is not logged.
        if (!TradeInvariantChecker.canWithdraw(session, player.m_20148_())) {
            return;
        }

        TradeOffer offer = session.getOfferFor(player.m_20148_());
        // offerIndex indexes the offer's entry list. Values outside 0 to size-1 are ignored
        // silently.
        if (offerIndex < 0 || offerIndex >= offer.getEntries().size()) {
            return;
        }

        // Get players for snapshot
        ServerPlayer lister = level.get().m_7654_().m_6846_().m_11259_(session.getListerId());
        ServerPlayer joiner = level.get().m_7654_().m_6846_().m_11259_(session.getJoinerId());

        // Take snapshot before withdrawal
        TradeInvariantChecker.ItemSnapshot before = TradeInvariantChecker.snapshotBefore(
            "WITHDRAW", session, lister, joiner
        );

        int escrowCountBefore = offer.getTotalItemCount();
        // The before and after counts for the log come from countPlayerItems, which reads the
        // player inventory.
        int invCountBefore = countPlayerItems(player);

        // removeItem returns the stack taken from that entry. An empty result ends the call, and
        // the snapshot taken above is simply dropped.
        ItemStack removed = offer.removeItem(offerIndex);
        if (removed.m_41619_()) {
            return;
        }

        // Return to market inventory
        MarketInventoryCapability marketInventory = MarketInventoryAttachment.getMarketInventory(player);
        // Withdrawn items always go to the market inventory, whichever inventory they were
        // deposited from. Whatever does not fit is dropped at the player through m_36176_.
        ItemStack leftover = marketInventory.insertItem(removed.m_41777_());

        boolean dropped = false;
        if (!leftover.m_41619_()) {
            player.m_36176_(leftover, false);
            dropped = true;
        }

        // Sync market inventory to client
        Map<Integer, ItemStack> slotItems = new HashMap<>();
        for (int i = 0; i < marketInventory.getSlots(); i++) {
            ItemStack s = marketInventory.getStackInSlot(i);
            if (!s.m_41619_()) {
                slotItems.put(i, s);
            }
        }
        // The market view is re-sent after the insert, so the returned items or the space they
        // used appear at once.
        NetworkHandler.sendToPlayer(player, new SyncMarketInventoryS2C(slotItems, 0));

        int escrowCountAfter = offer.getTotalItemCount();
        int invCountAfter = countPlayerItems(player);

        TradeDebugLogger.logWithdraw(
            session.getSessionId(),
            player.m_20148_(),
            player.m_7755_().getString(),
            removed,
            removed.m_41613_(),
            offerIndex,
            escrowCountBefore,
            escrowCountAfter,
            invCountBefore,
            invCountAfter
        );

        // Verify conservation invariant
        TradeInvariantChecker.checkConservation("WITHDRAW", before, session, lister, joiner);
        TradeInvariantChecker.checkEscrowOwnership(session);
        TradeInvariantChecker.logEscrowState("AFTER_WITHDRAW", session, lister, joiner);

        data.m_77762_();
        syncSessionToParticipants(session);
    }

    /**
     * Sums the stack counts over every slot of the player inventory. Two slots holding 64 and 10,
     * with the rest empty, give 74.
     */
    private int countPlayerItems(ServerPlayer player) {
        int count = 0;
        Inventory inv = player.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++) {
            count += inv.m_8020_(i).m_41613_();
        }
        return count;
    }

    public void decline(ServerPlayer player) {
        TradeSession session = data.getPlayerSession(player.m_20148_());
        if (session == null) return;

        // A refusal is logged and leaves the session as it was, with no sync.
        if (!TradeInvariantChecker.canDecline(session, player.m_20148_())) {
            TradeDebugLogger.logDeclineRejected(session.getSessionId(), player.m_20148_(), "not_lister_or_invalid_state");
            return;
        }

        // session.decline updates the decline count and returns whether the session must close.
        // The log below reads the count after that update, next to getMaxDeclines.
        boolean shouldClose = session.decline(player.m_20148_());

        // Log decline
        TradeDebugLogger.logDecline(
            session.getSessionId(),
            player.m_20148_(),
            player.m_7755_().getString(),
            session.getListerDeclineCount(),
            session.getMaxDeclines(),
            shouldClose
        );

        if (shouldClose) {
            // Return all escrow to owners
            returnAllEscrowWithLogging(session, "third_decline");
            closeSessionSafely(session, "Trade declined 3 times");
            broadcastListings();
        } else {
            // Below the limit the session carries on. Only the count changed, and both clients are
            // sent it.
            data.m_77762_();
            syncSessionToParticipants(session);
        }
    }

    private void doLockOffer(ServerPlayer player) {
        TradeSession session = data.getPlayerSession(player.m_20148_());
        if (session == null) {
            LOGGER.warn("Player {} tried to lock offer but has no session", player.m_7755_().getString());
            return;
        }

        TradeOffer offer = session.getOfferFor(player.m_20148_());
        // A null or empty offer cannot be locked through this path, so a side locked here had at
        // least one item at that moment.
        if (offer == null || offer.isEmpty()) {
            LOGGER.warn("Player {} tried to lock empty offer", player.m_7755_().getString());
            return;
        }

        // session.lockOffer decides from the session state whether locking is allowed. The state
        // logged next shows the result, for example both sides locked.
        if (!session.lockOffer(player.m_20148_())) {
            LOGGER.warn("Player {} failed to lock offer - invalid state", player.m_7755_().getString());
            return;
        }

        LOGGER.info("Player {} locked their offer in session {} (state: {})",
                   player.m_7755_().getString(),
                   session.getSessionId(),
                   session.getState());

        data.m_77762_();
        syncSessionToParticipants(session);
    }

    private void doUnlockOffer(ServerPlayer player) {
        TradeSession session = data.getPlayerSession(player.m_20148_());
        if (session == null) return;

        // Whether an unlock is allowed in the current state is decided by session.unlockOffer. A
        // refusal changes nothing.
        if (!session.unlockOffer(player.m_20148_())) {
            LOGGER.warn("Player {} failed to unlock offer - invalid state", player.m_7755_().getString());
            return;
        }

        LOGGER.info("Player {} unlocked their offer in session {}", player.m_7755_().getString(), session.getSessionId());

        data.m_77762_();
        syncSessionToParticipants(session);
    }

    private void doAcceptTrade(ServerPlayer player) {
        TradeSession session = data.getPlayerSession(player.m_20148_());
        if (session == null) {
            LOGGER.warn("Player {} tried to accept trade but has no session", player.m_7755_().getString());
            return;
        }

        // Only the lister can accept. Any further condition, such as the joiner's side, is
        // whatever acceptTrade requires of the session state.
        if (!session.isLister(player.m_20148_())) {
            LOGGER.warn("Player {} tried to accept trade but is not the lister", player.m_7755_().getString());
            return;
        }

        if (!session.acceptTrade(player.m_20148_())) {
            LOGGER.warn("Player {} failed to accept trade - invalid state ({})", player.m_7755_().getString(), session.getState());
            return;
        }

        // The swap runs within this same call, so neither side can change escrow between the
        // accept and the delivery.
        LOGGER.info("Trade accepted by lister {} in session {}", player.m_7755_().getString(), session.getSessionId());

        // Execute the trade swap immediately
        executeTradeSwap(session);
    }

    /**
     * Execute the trade swap - swap items between both players.
     */
    private void executeTradeSwap(TradeSession session) {
        // markClosing admits only the first closing path for a session id. A repeated accept, a
        // flip resolution or a closeSessionSafely for the same id is refused, so escrow is handed
        // out at most once.
        if (!TradeInvariantChecker.markClosing(session.getSessionId())) {
            LOGGER.error("Trade swap blocked - session already closing: {}", session.getSessionId());
            return;
        }

        ServerPlayer lister = level.get().m_7654_().m_6846_().m_11259_(session.getListerId());
        ServerPlayer joiner = level.get().m_7654_().m_6846_().m_11259_(session.getJoinerId());

        // Collect items from both offers
        List<ItemStack> listerItems = new ArrayList<>(session.getListerOffer().collectAllItems());
        // Both offers are read into new lists before any delivery, since the offers themselves are
        // cleared after the hand-over.
        List<ItemStack> joinerItems = new ArrayList<>(session.getJoinerOffer().collectAllItems());

        // The totals count items, not stacks: stacks of 64 and 10 sum to 74. The log line below
        // names them from the receiver's side.
        int listerItemCount = listerItems.stream().mapToInt(ItemStack::m_41613_).sum();
        int joinerItemCount = joinerItems.stream().mapToInt(ItemStack::m_41613_).sum();

        LOGGER.info("Executing trade swap: lister gets {} items, joiner gets {} items",
                   joinerItemCount, listerItemCount);

        // Deliver joiner's items to lister
        if (lister != null) {
            // Each of the joiner's stacks is inserted into the lister's market inventory, and any
            // part that does not fit is dropped at the lister. The full market inventory is then
            // re-sent to the lister.
            MarketInventoryCapability listerMarketInv = MarketInventoryAttachment.getMarketInventory(lister);
            for (ItemStack item : joinerItems) {
                ItemStack leftover = listerMarketInv.insertItem(item.m_41777_());
                if (!leftover.m_41619_()) {
                    lister.m_36176_(leftover, false);
                    LOGGER.info("Dropped item for lister (market inventory full): {}", leftover);
                }
            }
            Map<Integer, ItemStack> listerSlotItems = new HashMap<>();
            for (int i = 0; i < listerMarketInv.getSlots(); i++) {
                ItemStack s = listerMarketInv.getStackInSlot(i);
                if (!s.m_41619_()) {
                    listerSlotItems.put(i, s);
                }
            }
            NetworkHandler.sendToPlayer(lister, new SyncMarketInventoryS2C(listerSlotItems, 0));
        } else {
            // Lister offline - items are lost, only logged
            LOGGER.warn("Lister {} offline, {} items lost!", session.getListerId(), joinerItemCount);
        }

        // Deliver lister's items to joiner
        if (joiner != null) {
            // Mirrors the lister branch with the sides swapped: the lister's items go to the
            // joiner's market inventory, and the overflow is dropped at the joiner.
            MarketInventoryCapability joinerMarketInv = MarketInventoryAttachment.getMarketInventory(joiner);
            for (ItemStack item : listerItems) {
                ItemStack leftover = joinerMarketInv.insertItem(item.m_41777_());
                if (!leftover.m_41619_()) {
                    joiner.m_36176_(leftover, false);
                    LOGGER.info("Dropped item for joiner (market inventory full): {}", leftover);
                }
            }
            Map<Integer, ItemStack> joinerSlotItems = new HashMap<>();
            for (int i = 0; i < joinerMarketInv.getSlots(); i++) {
                ItemStack s = joinerMarketInv.getStackInSlot(i);
                if (!s.m_41619_()) {
                    joinerSlotItems.put(i, s);
                }
            }
            NetworkHandler.sendToPlayer(joiner, new SyncMarketInventoryS2C(joinerSlotItems, 0));
        } else {
            // Joiner offline - items are lost, only logged
            LOGGER.warn("Joiner {} offline, {} items lost!", session.getJoinerId(), listerItemCount);
        }

        // Clear escrow without returning (items were delivered)
        session.getListerOffer().clear();
        session.getJoinerOffer().clear();

        // Sync updated session state to participants
        syncSessionToParticipants(session);

        // Debug logging
        TradeDebugLogger.logSessionClose(
            session.getSessionId(),
            "trade_completed",
            0,
            0
        );

        // Close session after trade completes (transaction finished successfully)
        data.closeSession(session.getSessionId());
        // The participants were synced while the session was still stored, with both offers
        // emptied. The broadcast comes after data.closeSession so listings reflect the removal.
        broadcastListings();
    }

    // --- Coin flip operations ---

    private void doRequestCoinflip(ServerPlayer player) {
        TradeSession session = data.getPlayerSession(player.m_20148_());
        if (session == null) return;

        // There are two gates, the invariant checker and the session's own requestCoinflip. If
        // either refuses, nothing is flagged or synced.
        if (!TradeInvariantChecker.canRequestCoinflip(session, player.m_20148_())) {
            return;
        }

        if (!session.requestCoinflip(player.m_20148_())) {
            return;
        }

        // The log records both offers' totals as they stand when the flip is requested.
        TradeDebugLogger.logCoinflipRequest(
            session.getSessionId(),
            player.m_20148_(),
            player.m_7755_().getString(),
            session.getListerOffer().getTotalItemCount(),
            session.getJoinerOffer().getTotalItemCount()
        );

        data.m_77762_();
        syncSessionToParticipants(session);
    }

    private void doAcceptCoinflip(ServerPlayer player) {
        TradeSession session = data.getPlayerSession(player.m_20148_());
        if (session == null) return;

        // acceptCoinflip reports whether the accept was approved. The data is flagged and both
        // clients are synced either way, so a refused accept still refreshes them.
        boolean approved = session.acceptCoinflip(player.m_20148_());

        TradeDebugLogger.logCoinflipAccept(
            session.getSessionId(),
            player.m_20148_(),
            player.m_7755_().getString(),
            approved
        );

        data.m_77762_();
        syncSessionToParticipants(session);
    }

    /**
     * Handle coin flip choice from the chooser.
     *
     * SECURITY NOTE:
     * The server generates the actual result, NOT the client.
     * The chooser's choice only determines if they WIN, not the flip outcome.
     */
    private void doChooseCoinflipSide(ServerPlayer player, CoinFlipOverlayState.CoinSide choice) {
        TradeSession session = data.getPlayerSession(player.m_20148_());
        if (session == null) {
            LOGGER.warn("No session found for player {} choosing coinflip side", player.m_7755_().getString());
            return;
        }

        CoinFlipOverlayState overlay = session.getCoinFlipOverlay();

        // Validate overlay is in CHOOSING state
        if (overlay.getStatus() != CoinFlipOverlayState.Status.CHOOSING) {
            // Choices are only taken while the overlay waits in CHOOSING. This also rejects a
            // second choice after the first has moved the overlay on.
            LOGGER.warn("Cannot choose coinflip side - not in CHOOSING state: {}", overlay.getStatus());
            return;
        }

        // Verify the player is the chooser (requestedTo)
        if (!player.m_20148_().equals(overlay.getRequestedTo())) {
            // Only the player the request was sent to may choose. The requester's own choose
            // packets end here.
            LOGGER.warn("Player {} is not the chooser for this coin flip", player.m_7755_().getString());
            return;
        }

        // The server generates the actual coin flip result
        CoinFlipOverlayState.CoinSide actualResult =
            SECURE_RANDOM.nextBoolean() ? CoinFlipOverlayState.CoinSide.HEADS : CoinFlipOverlayState.CoinSide.TAILS;

        // The outcome above comes from SECURE_RANDOM, where true gives HEADS and false gives
        // TAILS. chooseSide receives the chooser's pick, that outcome and the requester's id, and
        // sets the winner that getResultWinner reads back.
        UUID requesterId = overlay.getRequestedBy();

        // Record the choice and let the overlay determine the winner
        if (!overlay.chooseSide(player.m_20148_(), choice, actualResult, requesterId, null)) {
            LOGGER.error("Failed to record coin flip choice");
            return;
        }

        LOGGER.info("Coin flip choice made by {}: chose={}, result={}, winner={}",
            player.m_7755_().getString(), choice, actualResult, overlay.getResultWinner());

        // Both clients learn the winner now, so the animation can play; the payout waits for the
        // scheduled resolution.
        data.m_77762_();
        syncSessionToParticipants(session);

        // Resolve the flip after the animation delay (80 ticks = 4 seconds)
        scheduleFlipExecution(session);
    }

    /**
     * Schedule coin flip execution after animation delay.
     * Counted in the overworld manager's trade ticks by tick().
     */
    private void scheduleFlipExecution(TradeSession session) {
        // The flip is not resolved inline. The work is first queued onto the server thread, then
        // delayed 80 trade ticks past the current one, giving clients time to play the
        // animation. The lambda holds this session object rather than its id, so only the closing
        // mark in executeCoinflipWithWinner keeps a late or repeated task from paying out twice.
        level.get().m_7654_().execute(() -> {
            // Worked example: if the queued task runs when the overworld manager's tickCounter is
            // 500, its deadline is 580 and the flip resolves in the tick that takes the counter to
            // 580.
            int delayTicks = 80;

            delay(delayTicks, () -> executeFlipResult(session));
        });
    }

    // Only the overworld's manager is ticked, so the delays of every level are counted there.
    private void delay(int ticks, Runnable task) {
        // The deadline is the ticking manager's current counter plus ticks. For a manager of
        // another level, its own tickCounter plays no part.
        TradeManager ticking = get(level.get().m_7654_().m_129783_());
        ticking.delayedTasks.add(Map.entry(ticking.tickCounter + ticks, task));
    }

    /**
     * Execute the actual coin flip resolution after animation completes.
     */
    private void executeFlipResult(TradeSession session) {
        CoinFlipOverlayState overlay = session.getCoinFlipOverlay();

        // Transition to RESULT state
        if (!overlay.transitionToResult()) {
            // A failed transition is not fatal. If chooseSide already stored a winner, the payout
            // still runs below.
            LOGGER.warn("Could not transition to RESULT - overlay state: {}", overlay.getStatus());
            // Still execute if we have a winner
            if (overlay.getResultWinner() == null) {
                // With no winner there is nobody to pay. The escrow stays in both offers, and the
                // session stays stored.
                return;
            }
        }

        // Get the winner from the overlay (server-determined, not from player input)
        UUID winnerId = overlay.getResultWinner();

        // Resolve the coinflip with the server-determined winner
        executeCoinflipWithWinner(session, winnerId);
    }

    /**
     * Execute coin flip with a single winner.
     * The winner takes all items from BOTH parties.
     * @param winnerId The server-determined winner
     */
    private void executeCoinflipWithWinner(TradeSession session, UUID winnerId) {
        // The closing mark stops a repeated resolution, or any other path that already claimed
        // this session, from paying out a second time.
        if (!TradeInvariantChecker.markClosing(session.getSessionId())) {
            LOGGER.error("Coinflip execution blocked - session already closing: {}", session.getSessionId());
            return;
        }

        // Resolution is marked on the session before any items move.
        session.startResolution();

        // Determine winner name
        String winnerName;
        boolean listerWins;

        // winnerId is compared only with the lister's id. Any other id, including the joiner's,
        // counts as the joiner winning, and loserId follows from that choice.
        winnerName = winnerId.equals(session.getListerId())
            ? session.getListerName()
            : session.getJoinerName();
        listerWins = winnerId.equals(session.getListerId());

        // Store result for persistent display in grace window
        session.setCoinflipResult(listerWins);

        UUID loserId = listerWins ? session.getJoinerId() : session.getListerId();

        // Snapshot all items from both offers (winner takes both)
        List<ItemStack> allItems = new ArrayList<>();
        // The lister's items come first, then the joiner's. This is the order of delivery, drops
        // and inbox records.
        allItems.addAll(session.getListerOffer().collectAllItems());
        allItems.addAll(session.getJoinerOffer().collectAllItems());

        // The total counts items across both offers. A lister offering 10 and a joiner offering
        // three stacks of 64 make 202.
        int totalItems = allItems.stream().mapToInt(ItemStack::m_41613_).sum();

        TradeDebugLogger.logCoinflipResult(
            session.getSessionId(),
            listerWins,
            winnerName,
            winnerId,
            totalItems
        );

        ServerPlayer winner = level.get().m_7654_().m_6846_().m_11259_(winnerId);
        TradeDebugLogger.logPayoutStart(session.getSessionId(), winnerId, winnerName, totalItems);

        int itemsDelivered = 0;
        int itemsDropped = 0;

        if (winner != null) {
            // Winner online - deliver items to market inventory
            MarketInventoryCapability marketInventory = MarketInventoryAttachment.getMarketInventory(winner);

            // For each stack, inserted = count - leftover count. A stack of 64 with 14 not fitting
            // adds 50 to itemsDelivered and 14 to itemsDropped, and is logged as dropped.
            for (ItemStack item : allItems) {
                ItemStack leftover = marketInventory.insertItem(item.m_41777_());
                int inserted = item.m_41613_() - leftover.m_41613_();
                itemsDelivered += inserted;

                if (!leftover.m_41619_()) {
                    // Drop excess items at player location
                    winner.m_36176_(leftover, false);
                    itemsDropped += leftover.m_41613_();
                    TradeDebugLogger.logPayoutItem(session.getSessionId(), winnerId, item, false, true);
                } else {
                    TradeDebugLogger.logPayoutItem(session.getSessionId(), winnerId, item, true, false);
                }
            }

            // Sync market inventory to client
            Map<Integer, ItemStack> slotItems = new HashMap<>();
            for (int i = 0; i < marketInventory.getSlots(); i++) {
                ItemStack s = marketInventory.getStackInSlot(i);
                if (!s.m_41619_()) {
                    slotItems.put(i, s);
                }
            }
            NetworkHandler.sendToPlayer(winner, new SyncMarketInventoryS2C(slotItems, 0));
        } else {
            // Winner offline - save to collect inbox for later pickup
            LOGGER.info("Winner {} offline, sending {} items to collect inbox", winnerId, totalItems);

            // For an offline winner, every stack becomes a zero-cost purchase record from loser to
            // winner. The record holds the item's registry id and the tag filled by m_41739_, and
            // the stack counts in full as delivered.
            PurchaseData purchaseData = PurchaseData.get(level.get());

            // Convert each item to purchase record for inbox
            for (ItemStack item : allItems) {
                // Get item ID and NBT for storage
                String itemId = BuiltInRegistries.f_257033_.m_7981_(item.m_41720_()).toString();
                CompoundTag itemNBT = item.m_41739_(new CompoundTag());
                purchaseData.recordPurchase(
                    winnerId,      // buyer = winner
                    loserId,       // seller = loser
                    itemId,
                    itemNBT,
                    item.m_41613_(),
                    0L,            // cost = 0 (won in trade)
                    System.currentTimeMillis()
                );
                itemsDelivered += item.m_41613_();
            }
            // PurchaseData is flagged once, after all records have been added.
            purchaseData.m_77762_();
            LOGGER.info("Saved {} items to collect inbox for winner {}", totalItems, winnerId);
        }

        TradeDebugLogger.logPayoutComplete(session.getSessionId(), winnerId, itemsDelivered, itemsDropped);

        // Loser's escrow is not returned - the winner gets all items

        // Clear escrow (items were transferred to winner)
        session.getListerOffer().clear();
        session.getJoinerOffer().clear();

        // Escrow is cleared and the data flagged before the sync, so clients see empty offers next
        // to the stored result.
        data.m_77762_();

        // Sync the result, then close the session after a short delay so both players see it
        syncSessionToParticipants(session);

        // Only the id is captured for the delayed close. The task looks the session up again and
        // does nothing if another path already removed it.
        UUID sessionId = session.getSessionId();
        // Like the flip, this is queued on the server thread first and then delayed 60 trade ticks
        // by the overworld manager, giving clients time to show the result.
        level.get().m_7654_().execute(() -> {
            delay(
                60,  // 3 second delay before close
                () -> {
                    TradeSession sessionToClose = data.getSession(sessionId);
                    if (sessionToClose != null) {
                        TradeDebugLogger.logSessionClose(sessionId, "coinflip_complete", 0, 0);
                        data.closeSession(sessionId);
                        broadcastListings();
                        LOGGER.info("Closed coinflip session {} after result display", sessionId);
                    }
                }
            );
        });

        // Broadcast listings update
        SyncTradeListingsS2C.broadcastToAll(level.get());

        LOGGER.info("Coin flip complete in session {}: {} wins, {} items awarded",
                   session.getSessionId(), winnerName, totalItems);
    }

    private void doDeclineCoinflip(ServerPlayer player) {
        TradeSession session = data.getPlayerSession(player.m_20148_());
        if (session == null) return;

        // When the session refuses the decline, nothing is flagged or synced.
        if (session.declineCoinflip(player.m_20148_())) {
            LOGGER.info("Coinflip declined by {} in session {}, reverting to BOTH_LOCKED", player.m_7755_().getString(), session.getSessionId());
            data.m_77762_();
            syncSessionToParticipants(session);
        }
    }

    // --- Escrow management ---

    private void returnAllEscrow(TradeSession session) {
        // Used where no reason is passed, as in expiry handling, and logs its return reason as
        // "unknown".
        returnAllEscrowWithLogging(session, "unknown");
    }

    /**
     * The lister's offer is returned first, then the joiner's. Each return clears its own offer,
     * so a later return for the same session finds nothing left to hand back.
     */
    public void returnAllEscrowWithLogging(TradeSession session, String reason) {
        returnEscrowToPlayerWithLogging(session.getSessionId(), session.getListerId(), session.getListerName(), session.getListerOffer(), reason);
        returnEscrowToPlayerWithLogging(session.getSessionId(), session.getJoinerId(), session.getJoinerName(), session.getJoinerOffer(), reason);
    }

    public void returnJoinerEscrowWithLogging(TradeSession session, String reason) {
        returnEscrowToPlayerWithLogging(session.getSessionId(), session.getJoinerId(), session.getJoinerName(), session.getJoinerOffer(), reason);
    }

    private int returnEscrowToPlayerWithLogging(UUID sessionId, UUID playerId, String playerName, TradeOffer offer, String reason) {
        // A null owner id, as for a session without a joiner, or a null offer returns 0 and leaves
        // the offer untouched.
        if (playerId == null || offer == null) return 0;

        ServerPlayer player = level.get().m_7654_().m_6846_().m_11259_(playerId);
        List<ItemStack> items = offer.collectAllItems();
        int totalItems = items.stream().mapToInt(ItemStack::m_41613_).sum();
        int itemsReturned = 0;
        int itemsDropped = 0;

        // For an offline owner, the items go to the owner's collect inbox, as an offline coin flip
        // winner's do, and count as returned. The offer is then cleared below.
        if (player == null) {
            LOGGER.info("Player {} offline, sending {} escrow items to collect inbox", playerId, totalItems);
            PurchaseData purchaseData = PurchaseData.get(level.get());
            for (ItemStack item : items) {
                // The offline owner is recorded as both buyer and seller at zero cost, so the
                // items arrive in the owner's own collect inbox.
                purchaseData.recordPurchase(playerId, playerId, BuiltInRegistries.f_257033_.m_7981_(item.m_41720_()).toString(),
                    item.m_41739_(new CompoundTag()), item.m_41613_(), 0L, System.currentTimeMillis());
                itemsReturned += item.m_41613_();
            }
        } else {
            MarketInventoryCapability marketInventory = MarketInventoryAttachment.getMarketInventory(player);
            for (ItemStack item : items) {
                ItemStack leftover = marketInventory.insertItem(item.m_41777_());
                // A stack of 64 with room for only 50 counts 50 as returned; the other 14 are
                // dropped and counted in itemsDropped.
                int inserted = item.m_41613_() - leftover.m_41613_();
                itemsReturned += inserted;

                if (!leftover.m_41619_()) {
                    // Market inventory full - drop the excess
                    player.m_36176_(leftover, false);
                    itemsDropped += leftover.m_41613_();
                    LOGGER.warn("Market inventory full for {}, dropped {} items", playerName, leftover.m_41613_());
                }
            }

            // Sync market inventory
            Map<Integer, ItemStack> slotItems = new HashMap<>();
            for (int i = 0; i < marketInventory.getSlots(); i++) {
                ItemStack stack = marketInventory.getStackInSlot(i);
                if (!stack.m_41619_()) {
                    slotItems.put(i, stack);
                }
            }
            NetworkHandler.sendToPlayer(player, new SyncMarketInventoryS2C(slotItems, 0));
        }

        // The offer is cleared in both branches, after its items were placed, so nothing stays in
        // escrow for this owner.
        offer.clear();

        // Debug logging
        TradeDebugLogger.logEscrowReturn(sessionId, playerId, playerName, itemsReturned, itemsDropped, reason);

        // The result counts everything that left escrow. Stacks of 64, 64 and 10 with room for 100
        // give 100 returned and 38 dropped, so 138 is returned. For an offline owner the result
        // equals the total.
        return itemsReturned + itemsDropped;
    }

    // --- Session management ---

    private void closeSessionSafely(TradeSession session, String reason) {
        // Use TradeInvariantChecker for safe closure
        if (!TradeInvariantChecker.markClosing(session.getSessionId())) {
            LOGGER.warn("Session {} already closing, skipping duplicate close", session.getSessionId());
            return;
        }

        // Debug logging
        TradeDebugLogger.logSessionClose(
            session.getSessionId(),
            reason,
            session.getListerOffer().getTotalItemCount(),
            session.getJoinerOffer().getTotalItemCount()
        );

        // The session leaves data first. session.close() and the final sync then work on the
        // object still held here.
        data.closeSession(session.getSessionId());
        notifySessionClosed(session, reason);
    }

    public void leaveSession(ServerPlayer player) {
        TradeSession session = data.getPlayerSession(player.m_20148_());
        if (session == null) return;

        // The lister always goes down the close path; only a joiner can take the branch that keeps
        // the session open.
        boolean isLister = session.isLister(player.m_20148_());

        // If a buyer is leaving, try to revert back to PREPARING so another buyer can join
        if (!isLister && session.getJoinerId() != null) {
            LOGGER.info("Buyer {} leaving session {}, reverting to PREPARING",
                player.m_7755_().getString(), session.getSessionId());

            // Return buyer's escrow items
            returnEscrowToPlayerWithLogging(session.getSessionId(), player.m_20148_(),
                player.m_7755_().getString(), session.getJoinerOffer(), "buyer_left");

            // Remove buyer from session and revert to PREPARING
            if (session.removeBuyer()) {
                // The data is flagged only once removeBuyer succeeds, before the player's session
                // mapping is dropped.
                data.m_77762_();

                // Remove buyer from player->session mapping
                data.removePlayerFromSession(player.m_20148_());

                // The listing is unlocked for new buyers. The leaver gets a leave cooldown on it,
                // which the join path can consult.
                TradeListing listing = data.getListing(session.getListingId());
                if (listing != null) {
                    listing.unlockListing();  // Unlock so new buyers can join
                    listing.addLeaveCooldown(player.m_20148_());  // Add 1-minute cooldown
                    LOGGER.info("Unlocked listing {} and added 1-minute cooldown for {}",
                        listing.getListingId(), player.m_7755_().getString());
                }

                // Notify lister that buyer left - send updated session
                ServerPlayer lister = level.get().m_7654_().m_6846_().m_11259_(session.getListerId());
                if (lister != null) {
                    // Only the lister gets the session, since the buyer has left it; the buyer is
                    // sent fresh listings instead.
                    SyncTradeSessionS2C.sendToPlayer(lister, session);
                }

                // Send updated listings to leaving buyer
                SyncTradeListingsS2C.sendToPlayer(player);

                broadcastListings();
                // Returning here keeps the session and listing open for the lister, waiting for
                // another buyer.
                return;
            }
        }

        // Lister leaving or buyer removal failed - close the entire session
        returnAllEscrowWithLogging(session, "player_left_" + player.m_7755_().getString());
        // This is reached by the lister, or by a buyer whose removal failed. In the second case
        // the joiner's offer was already returned and cleared, so only the lister's items remain
        // to go back.
        closeSessionSafely(session, player.m_7755_().getString() + " left the trade");
        broadcastListings();
    }

    private void doHandlePlayerDisconnect(ServerPlayer player) {
        TradeSession session = data.getPlayerSession(player.m_20148_());
        if (session == null) return;

        // The escrow count is read before the return clears it, so the logs record what the
        // disconnecting player had in escrow.
        int escrowCount = session.getOfferFor(player.m_20148_()).getTotalItemCount();

        TradeDebugLogger.logPlayerDisconnect(
            player.m_20148_(),
            player.m_7755_().getString(),
            session.getSessionId(),
            session.getListingId(),
            escrowCount
        );

        // Unlike a buyer using leaveSession, a disconnecting buyer ends the whole session, and
        // both sides' escrow goes back.
        returnAllEscrowWithLogging(session, "player_disconnect_" + player.m_7755_().getString());
        closeSessionSafely(session, "Player disconnected: " + player.m_7755_().getString());
        broadcastListings();

        TradeDebugLogger.logDisconnectHandled(player.m_20148_(), "session_closed_escrow_returned", escrowCount, 0);
    }

    // --- Chat ---

    private void doSendChatMessage(ServerPlayer player, String message) {
        System.out.println("[TRADE_SERVER] doSendChatMessage called from " + player.m_7755_().getString() + ": " + message);
        TradeSession session = data.getPlayerSession(player.m_20148_());
        // A session still mapped to the player but in the CLOSED state accepts no chat.
        if (session == null || session.getState() == TradeSession.SessionState.CLOSED) {
            System.out.println("[TRADE_SERVER] No active session for player, ignoring chat");
            return;
        }

        if (message == null || message.isBlank()) {
            System.out.println("[TRADE_SERVER] Message is blank, ignoring");
            return;
        }
        // Messages over 200 characters are cut to their first 200, so 250 becomes 200; blank
        // messages were already dropped above.
        if (message.length() > 200) {
            message = message.substring(0, 200);
        }

        // One timestamp is taken here and sent in a single packet to both participants, so both
        // clients show the same time.
        long timestamp = System.currentTimeMillis();
        // The message is stored on the session and then pushed on its own, not through a full
        // session sync.
        session.addChatMessage(player.m_20148_(), player.m_7755_().getString(), message);
        data.m_77762_();

        // Sync new message to both participants
        syncChatMessage(session, player.m_7755_().getString(), message, timestamp);
    }

    // --- Tick processing ---

    public void tick() {
        // The counter rises before the due check, so a task whose deadline is this new value runs
        // in this tick.
        tickCounter++;

        // Delayed work whose tick has come runs first; work it delays waits for a later tick.
        List<Map.Entry<Integer, Runnable>> due = delayedTasks.stream().filter(task -> task.getKey() <= tickCounter).toList();
        // All due tasks are removed before any runs. A task that calls delay() adds to
        // delayedTasks, not to due, so it cannot run again within this tick.
        delayedTasks.removeAll(due);
        due.forEach(task -> task.getValue().run());

        // Expiry runs when the counter is a multiple of 20, such as 20, 40 or 60.
        if (tickCounter % EXPIRY_CHECK_INTERVAL == 0) {
            // try-with-resources closes the timing guard even if expiry handling throws.
            try (TickTimingGuard guard = TickTimingGuard.start("TradeManager.tickExpiry",
                    "listings=" + data.getListingCount() + " sessions=" + data.getSessionCount())) {

                // tickExpiry returns the sessions whose time ran out. Each one gets its escrow
                // back before it is removed, and then a final closed sync.
                List<TradeSession> expired = data.tickExpiry();
                for (TradeSession session : expired) {
                    // Guaranteed escrow return - always run on expiration
                    returnAllEscrow(session);
                    // This path calls data.closeSession directly, without the closing mark that
                    // closeSessionSafely sets.
                    data.closeSession(session.getSessionId());
                    notifySessionClosed(session, "Trade session expired");
                }
                // At most one listings broadcast is sent per expiry pass, and none when nothing
                // expired.
                if (!expired.isEmpty()) {
                    broadcastListings();
                }
            }
        }

        // Run full cleanup every 5 minutes
        if (tickCounter % CLEANUP_INTERVAL == 0) {
            // 6000 is a multiple of 20, so every cleanup tick is also an expiry tick, and expiry
            // runs first.
            try (TickTimingGuard guard = TickTimingGuard.start("TradeManager.cleanup",
                    "listings=" + data.getListingCount() + " sessions=" + data.getSessionCount())) {
                data.cleanup();
            }
        }
    }

    // --- Network sync ---

    public void broadcastListings() {
        // Sends to every client; the same call is made directly after a coin flip payout.
        SyncTradeListingsS2C.broadcastToAll(level.get());
    }

    private void syncSessionToParticipants(TradeSession session) {
        // Each participant also gets the other's market inventory.
        SyncTradeSessionS2C.sendToParticipants(session, level.get().m_7654_());
    }

    /**
     * Builds one OfferItem per escrow entry for each side, in entry order, plus the lock and coin
     * flip flags and the overlay data. The chat list is left empty.
     */
    private SyncTradeSessionS2C buildSessionPacket(TradeSession session) {
        List<SyncTradeSessionS2C.OfferItem> listerItems = new ArrayList<>();
        for (TradeOffer.EscrowEntry entry : session.getListerOffer().getEntries()) {
            listerItems.add(new SyncTradeSessionS2C.OfferItem(entry.getStack(), entry.getCount()));
        }

        List<SyncTradeSessionS2C.OfferItem> joinerItems = new ArrayList<>();
        for (TradeOffer.EscrowEntry entry : session.getJoinerOffer().getEntries()) {
            joinerItems.add(new SyncTradeSessionS2C.OfferItem(entry.getStack(), entry.getCount()));
        }

        return new SyncTradeSessionS2C(
            new SyncTradeSessionS2C.SessionData(
                session.getSessionId(),
                session.getListerId(),
                session.getListerName(),
                session.getJoinerId(),
                session.getJoinerName(),
                session.getState(),
                session.getListerDeclineCount(),
                session.getMaxDeclines(),
                listerItems,
                session.getListerOffer().isCoinflipAccepted(),
                session.getListerOffer().isLocked(),
                joinerItems,
                session.getJoinerOffer().isCoinflipAccepted(),
                session.getJoinerOffer().isLocked(),
                session.getCoinflipRequesterId(),
                session.getCoinflipResult(),
                buildCoinFlipOverlayData(session),
                List.of()  // Chat messages are sent separately via TradeChatAppendS2C
            )
        );
    }

    /**
     * Build the coin flip overlay data for sync.
     */
    private SyncTradeSessionS2C.CoinFlipOverlayData buildCoinFlipOverlayData(TradeSession session) {
        // Copies the overlay's status, both party ids, the winner and the side into the packet's
        // record.
        CoinFlipOverlayState overlay = session.getCoinFlipOverlay();
        return new SyncTradeSessionS2C.CoinFlipOverlayData(
            overlay.getStatus(),
            overlay.getRequestedBy(),
            overlay.getRequestedTo(),
            overlay.getResultWinner(),
            overlay.getResultSide()
        );
    }

    /**
     * Sync coin flip result to both participants.
     */
    private void syncCoinflipResult(TradeSession session, boolean listerWins) {
        // The session state has already been updated with the result
        // Send the full session update which includes the result
        syncSessionToParticipants(session);
    }

    /**
     * One packet object goes to each participant found online. An offline participant does not
     * receive this message.
     */
    private void syncChatMessage(TradeSession session, String senderName, String message, long timestamp) {
        TradeChatAppendS2C packet = new TradeChatAppendS2C(senderName, message, timestamp);
        System.out.println("[TRADE_SERVER] Syncing chat message from " + senderName + ": " + message);

        ServerPlayer lister = level.get().m_7654_().m_6846_().m_11259_(session.getListerId());
        ServerPlayer joiner = level.get().m_7654_().m_6846_().m_11259_(session.getJoinerId());

        if (lister != null) {
            System.out.println("[TRADE_SERVER] Sending chat to lister: " + lister.m_7755_().getString());
            NetworkHandler.sendToPlayer(lister, packet);
        }
        if (joiner != null) {
            System.out.println("[TRADE_SERVER] Sending chat to joiner: " + joiner.m_7755_().getString());
            NetworkHandler.sendToPlayer(joiner, packet);
        }
    }

    /**
     * session.close() runs before the sync, so both clients receive the session after it was
     * closed.
     */
    private void notifySessionClosed(TradeSession session, String reason) {
        session.close();
        syncSessionToParticipants(session);

        LOGGER.info("Trade session {} closed: {}", session.getSessionId(), reason);
    }

    // --- Server lifecycle ---

    /**
     * Handle server shutdown - return all escrowed items and clear trade data.
     */
    public static void handleServerShutdown(ServerLevel level) {
        // Uses MANAGERS.get rather than get(level), so a level that never had a manager does not
        // get one just to clean up.
        TradeManager manager = MANAGERS.get(level);
        if (manager != null) {
            manager.doServerShutdownCleanup();
        }
    }

    private void doServerShutdownCleanup() {
        LOGGER.info("=== SERVER SHUTDOWN: Beginning trade cleanup ===");

        int sessionsProcessed = 0;
        int listingsProcessed = 0;
        int itemsReturned = 0;

        // Process all active sessions - return escrow
        List<TradeSession> allSessions = new ArrayList<>(data.getAllSessions());
        // The sessions are copied into a new list, so the loop does not read data's own collection
        // while the escrow is returned.
        LOGGER.info("Processing {} active sessions", allSessions.size());

        // Each session is in its own try/catch, so one failing return does not stop the rest; a
        // failed session is not counted.
        for (TradeSession session : allSessions) {
            try {
                int listerItems = returnEscrowToPlayerWithLogging(
                    session.getSessionId(),
                    session.getListerId(),
                    session.getListerName(),
                    session.getListerOffer(),
                    "server_shutdown"
                );

                int joinerItems = returnEscrowToPlayerWithLogging(
                    session.getSessionId(),
                    session.getJoinerId(),
                    session.getJoinerName(),
                    session.getJoinerOffer(),
                    "server_shutdown"
                );

                // Adds both owners' totals, which include dropped items and inbox records as well
                // as items placed in market inventories.
                itemsReturned += listerItems + joinerItems;
                sessionsProcessed++;

                LOGGER.info("Cleaned up session {} - returned {} items",
                    session.getSessionId(), listerItems + joinerItems);
            } catch (Exception e) {
                LOGGER.error("Error cleaning up session {}: {}", session.getSessionId(), e.getMessage());
            }
        }

        // Process all listings - count and log them
        List<TradeListing> allListings = new ArrayList<>(data.getAllListings());
        LOGGER.info("Processing {} listings", allListings.size());

        // Listings are only counted and logged here; they are removed along with everything else
        // by clearAllData.
        for (TradeListing listing : allListings) {
            try {
                listingsProcessed++;
                LOGGER.info("Closed listing {} by {}", listing.getListingId(), listing.getListerName());
            } catch (Exception e) {
                LOGGER.error("Error closing listing {}: {}", listing.getListingId(), e.getMessage());
            }
        }

        // Clear in-memory data
        data.clearAllData();

        // The summary reports the counters gathered above, after the data has been cleared.
        LOGGER.info("=== SERVER SHUTDOWN CLEANUP COMPLETE ===");
        LOGGER.info("Sessions processed: {}", sessionsProcessed);
        LOGGER.info("Listings closed: {}", listingsProcessed);
        LOGGER.info("Items returned to market inventories: {}", itemsReturned);
    }
}
