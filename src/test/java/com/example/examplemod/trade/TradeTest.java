/*
 * Integration tests send trade packets through a TestWorld server and check sessions, listings,
 * market inventories and saved trade data. The helper bothOffer creates a listing, joins a buyer,
 * deposits one stack from each player and returns the session. lockBoth then locks both offers,
 * and most tests build on these two helpers. The tests cover declines and the coinflip flow, a
 * buyer leaving or disconnecting, shutdown and restart, release of a stopped world's level,
 * tick-driven expiry and cleanup of saved data, and an offer prepared before a buyer joins.
 */
package com.example.examplemod.trade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.examplemod.TestWorld;
import com.example.examplemod.capability.MarketInventoryCapability;
import com.example.examplemod.marketplace.PurchaseData;
import com.example.examplemod.trade.TradeSession.SessionState;
import com.example.examplemod.trade.network.AcceptCoinflipC2S;
import com.example.examplemod.trade.network.ChooseCoinflipSideC2S;
import com.example.examplemod.trade.network.CreateTradeListingC2S;
import com.example.examplemod.trade.network.DeclineCoinflipC2S;
import com.example.examplemod.trade.network.DeclineTradeC2S;
import com.example.examplemod.trade.network.DepositToOfferC2S;
import com.example.examplemod.trade.network.JoinTradeListingC2S;
import com.example.examplemod.trade.network.LeaveTradeC2S;
import com.example.examplemod.trade.network.LockOfferC2S;
import com.example.examplemod.trade.network.RequestCoinflipC2S;
import com.example.examplemod.trade.network.SyncTradeSessionS2C;
import com.example.examplemod.trade.network.TradeChatAppendS2C;
import com.example.examplemod.trade.network.TradeChatSendC2S;
import com.example.examplemod.trade.network.WithdrawFromOfferC2S;

import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class TradeTest {

    /** Lister offers 5 diamonds, buyer 9 iron ingots, from their inventories; returns the session. */
    static TradeSession bothOffer(TestWorld world, ServerPlayer lister, ServerPlayer buyer) {
        lister.m_150109_().m_6836_(0, new ItemStack(Items.DIAMOND, 5));
        buyer.m_150109_().m_6836_(0, new ItemStack(Items.f_42416_, 9));
        world.send(lister, new CreateTradeListingC2S("Swap", "diamonds for iron", ItemStack.f_41583_));
        // Taking the first open listing assumes a fresh world where the lister's new listing is
        // the only open one.
        TradeListing listing = TradeData.get(world.level()).getOpenListings().get(0);
        world.send(buyer, new JoinTradeListingC2S(listing.getListingId()));
        world.send(lister, new DepositToOfferC2S(0, 5, false));
        world.send(buyer, new DepositToOfferC2S(0, 9, false));
        // Sessions are looked up by player UUID, so the lister's id finds the session it just
        // created.
        return TradeData.get(world.level()).getPlayerSession(lister.m_20148_());
    }

    /**
     * The lister locks first, so the session passes through LISTER_LOCKED before the buyer's lock
     * makes it BOTH_LOCKED.
     */
    static void lockBoth(TestWorld world, ServerPlayer lister, ServerPlayer buyer) {
        world.send(lister, new LockOfferC2S(true));
        world.send(buyer, new LockOfferC2S(true));
    }

    @Test
    void declineAndCoinFlipPacketsReachTheirActionsAndTheWinnerTakesBothOffers() throws Exception {
        try (TestWorld world = new TestWorld()) {
            ServerPlayer lister = world.join("Lister");
            ServerPlayer buyer = world.join("Buyer");
            TradeSession session = bothOffer(world, lister, buyer);
            assertTrue(lister.m_150109_().m_8020_(0).m_41619_(), "the offered stack left the inventory");
            // Declining only counts once both offers are locked, so this early decline changes
            // nothing.
            world.send(lister, new DeclineTradeC2S());
            assertEquals(0, session.getListerDeclineCount(), "nothing to decline before both lock");
            // A whitespace-only message is dropped, so the lister receives only the second
            // message.
            world.send(buyer, new TradeChatSendC2S("   "));
            world.send(buyer, new TradeChatSendC2S("deal?"));
            assertEquals(List.of("deal?"), world.received(lister, TradeChatAppendS2C.class).stream()
                .map(TradeChatAppendS2C::getMessage).toList(), "a blank line is not sent");
            lockBoth(world, lister, buyer);
            assertEquals(SessionState.BOTH_LOCKED, session.getState());

            // The buyer's decline is ignored. The lister's decline drops the session back to
            // NEGOTIATING and counts one decline, so both players must lock again.
            world.send(buyer, new DeclineTradeC2S());
            assertEquals(SessionState.BOTH_LOCKED, session.getState(), "only the lister declines");
            world.send(lister, new DeclineTradeC2S());
            assertEquals(SessionState.NEGOTIATING, session.getState());
            assertEquals(1, session.getListerDeclineCount());

            lockBoth(world, lister, buyer);
            // The lister is the requester, so only the buyer may turn the flip down. Turning it
            // down restores BOTH_LOCKED, and a repeat request from the lister is refused.
            world.send(lister, new RequestCoinflipC2S());
            assertEquals(SessionState.COINFLIP_REQUESTED, session.getState());
            world.send(lister, new DeclineCoinflipC2S());
            assertEquals(SessionState.COINFLIP_REQUESTED, session.getState(), "the requester cannot decline");
            world.send(buyer, new DeclineCoinflipC2S());
            assertEquals(SessionState.BOTH_LOCKED, session.getState());
            world.send(lister, new RequestCoinflipC2S());
            assertEquals(SessionState.BOTH_LOCKED, session.getState(), "a declined flip is not asked again");

            // The lister's second decline (2 of 3) reopens negotiation. After relocking, the buyer
            // asks for the flip and the lister accepts.
            world.send(lister, new DeclineTradeC2S());
            lockBoth(world, lister, buyer);
            world.send(buyer, new RequestCoinflipC2S());
            world.send(lister, new AcceptCoinflipC2S());
            assertEquals(SessionState.COINFLIP_CONFIRMED, session.getState());
            // The buyer asked for the flip, so its side choice is ignored and the overlay stays
            // CHOOSING until the lister picks.
            world.send(buyer, new ChooseCoinflipSideC2S(CoinFlipOverlayState.CoinSide.HEADS));
            assertEquals(CoinFlipOverlayState.Status.CHOOSING, session.getCoinFlipOverlay().getStatus(),
                "the requester does not choose");
            world.send(lister, new ChooseCoinflipSideC2S(CoinFlipOverlayState.CoinSide.HEADS));
            // Payout comes 80 ticks after the choice. After 79 ticks neither market inventory
            // holds diamonds, and two more ticks pass the mark.
            world.ticks(79);
            assertEquals(0, TestWorld.marketCount(lister, Items.DIAMOND) + TestWorld.marketCount(buyer, Items.DIAMOND), "paid after 80 ticks");
            world.ticks(2);
            // A true result means the lister won. The winner's market inventory then holds both
            // offers: 5 diamonds and 9 f_42416_.
            ServerPlayer winner = session.getCoinflipResult() ? lister : buyer;
            assertEquals(5, TestWorld.marketCount(winner, Items.DIAMOND));
            assertEquals(9, TestWorld.marketCount(winner, Items.f_42416_));
            // Taking the last element reads the newest of all syncs the winner received during the
            // test.
            SyncTradeSessionS2C last = world.received(winner, SyncTradeSessionS2C.class).get(
                world.received(winner, SyncTradeSessionS2C.class).size() - 1);
            assertEquals(SessionState.RESOLVING, last.getSessionData().state);
        }
    }

    @Test
    void aBuyerWhoLeavesGetsTheOfferBackAndTheListingReopens() throws Exception {
        try (TestWorld world = new TestWorld()) {
            ServerPlayer lister = world.join("Lister");
            ServerPlayer buyer = world.join("Buyer");
            // A stack of 2 in slot 3 of the lister's market inventory lets the test check that the
            // buyer's sync carries the opponent's market items as one entry of count 2.
            MarketInventoryCapability.getMarketInventory(lister).setStackInSlot(3, new ItemStack(Items.f_42009_, 2));
            TradeSession session = bothOffer(world, lister, buyer);
            List<SyncTradeSessionS2C> synced = world.received(buyer, SyncTradeSessionS2C.class);
            List<ItemStack> listersMarket = synced.get(synced.size() - 1).getSessionData().opponentMarketInventory;
            assertEquals(1, listersMarket.size(), "the buyer sees the lister's market items");
            assertEquals(2, listersMarket.get(0).m_41613_());

            // Leaving removes the buyer from the session and returns its 9 items to its market
            // inventory. The session falls back to PREPARING with the lister's offer kept, and the
            // listing is open again.
            world.send(buyer, new LeaveTradeC2S());

            assertEquals(SessionState.PREPARING, session.getState());
            assertNull(TradeData.get(world.level()).getPlayerSession(buyer.m_20148_()));
            assertEquals(9, TestWorld.marketCount(buyer, Items.f_42416_));
            List<TradeListing> open = TradeData.get(world.level()).getOpenListings();
            assertEquals(1, open.size());
            assertFalse(session.getListerOffer().isEmpty(), "the lister keeps preparing the offer");
            // A leave from a player with no session leaves the lister's session untouched.
            world.send(buyer, new LeaveTradeC2S());
            assertEquals(SessionState.PREPARING, session.getState(), "leaving no session does nothing");
        }
    }

    /** J42: a participant who disconnects gets the offer back, and the other is told the session closed. */
    @Test
    void aDisconnectReturnsBothOffersAndClosesTheSession() throws Exception {
        try (TestWorld world = new TestWorld()) {
            ServerPlayer lister = world.join("Lister");
            ServerPlayer buyer = world.join("Buyer");
            TradeSession session = bothOffer(world, lister, buyer);
            // Quitting closes the session, returns each offer to its owner's market inventory and
            // syncs CLOSED to the lister. Rejoining under the same name shows the buyer's returned
            // items were saved.
            world.quit(buyer);
            assertEquals(SessionState.CLOSED, session.getState());
            assertEquals(5, TestWorld.marketCount(lister, Items.DIAMOND));
            List<SyncTradeSessionS2C> synced = world.received(lister, SyncTradeSessionS2C.class);
            assertEquals(SessionState.CLOSED, synced.get(synced.size() - 1).getSessionData().state);
            ServerPlayer back = world.join("Buyer");
            assertEquals(9, TestWorld.marketCount(back, Items.f_42416_), "saved with the returned items");
        }
    }

    /** J43: stopping the server returns every offer and no trade survives the restart. */
    @Test
    void aShutdownReturnsOffersAndClearsTrades() throws Exception {
        // No try-with-resources here, because first.dir must be reused after close. Closing this
        // world is what returns the offers and saves them there.
        TestWorld first = new TestWorld();
        bothOffer(first, first.join("Lister"), first.join("Buyer"));
        first.close();
        // A second world on the same folder shows both players' items back and no listings left.
        try (TestWorld second = new TestWorld(first.dir)) {
            assertEquals(5, TestWorld.marketCount(second.join("Lister"), Items.DIAMOND));
            assertEquals(9, TestWorld.marketCount(second.join("Buyer"), Items.f_42416_));
            assertEquals(0, TradeData.get(second.level()).getListingCount());
        }
    }

    /** A stopped world's level is collected once another world runs, trade manager and all. */
    @Test
    void aStoppedWorldsLevelIsCollected() throws Exception {
        // Only a weak reference to the first level is kept, so nothing in the test holds it
        // reachable.
        WeakReference<ServerLevel> level;
        try (TestWorld first = new TestWorld()) {
            bothOffer(first, first.join("Lister"), first.join("Buyer"));
            level = new WeakReference<>(first.level());
        }
        try (TestWorld second = new TestWorld()) {
            // Up to 50 collection attempts, 20 ms apart (about one second), stop early once the
            // reference clears. They run while the second world is open.
            for (int i = 0; i < 50 && level.get() != null; i++) {
                System.gc();
                Thread.sleep(20);
            }
            assertNull(level.get());
        }
    }

    /**
     * J40: an expired listing leaves the floor and an expired session gives the offers back and
     * closes; J41: five minutes of ticks clear long-closed listings. The times are set in the saved
     * trade data the server loads.
     */
    @Test
    void expiryAndCleanupRunOnTheServerTick() throws Exception {
        CompoundTag data;
        UUID sessionListing;
        try (TestWorld before = new TestWorld()) {
            bothOffer(before, before.join("Lister"), before.join("Buyer"));
            TradeData trades = TradeData.get(before.level());
            sessionListing = trades.getAllListings().iterator().next().getListingId();
            // The saved tag from m_7176_ is edited below and written into a fresh world folder, so
            // the expiry times the server loads at start can be set freely.
            data = trades.m_7176_(new CompoundTag());
        }
        long now = System.currentTimeMillis();
        // The only saved session expires 1.5 s from now, so it survives the first 20 ticks but not
        // the 1.6 s sleep.
        CompoundTag session = data.m_128437_("sessions", 10).m_128728_(0);
        session.m_128356_("expiresAtMs", now + 1500);
        ListTag listings = data.m_128437_("listings", 10);
        UUID expired = UUID.randomUUID();
        UUID longClosed = UUID.randomUUID();
        // Two copies of the first listing get new ids. One is OPEN and expired a second ago. The
        // other is CLOSED and expired 31 minutes ago, past the 30-minute removal point.
        for (UUID id : List.of(expired, longClosed)) {
            CompoundTag copy = listings.m_128728_(0).m_6426_();
            copy.m_128362_("listingId", id);
            // Comparing with == works because each id is one of the same two UUID objects from the
            // list.
            copy.m_128359_("state", id == expired ? "OPEN" : "CLOSED");
            copy.m_128356_("expiresAtMs", id == expired ? now - 1000 : now - 31 * 60 * 1000);
            listings.add(copy);
        }
        try (TestWorld world = new TestWorld(worldWith(data))) {
            ServerPlayer lister = world.join("Lister");
            ServerPlayer buyer = world.join("Buyer");
            TradeData trades = TradeData.get(world.level());
            // Twenty ticks close the expired listing, while the session, with about 1.5 s left,
            // still holds both offers.
            world.ticks(20);
            assertEquals(TradeListing.ListingState.CLOSED, trades.getListing(expired).getState());
            assertEquals(0, TestWorld.marketCount(lister, Items.DIAMOND), "the session has time left");
            // Sleeping past the session's expiry lets the next ticks return both offers, sync
            // CLOSED to the buyer and close the session's own listing.
            Thread.sleep(1600);
            world.ticks(20);
            assertEquals(5, TestWorld.marketCount(lister, Items.DIAMOND));
            assertEquals(9, TestWorld.marketCount(buyer, Items.f_42416_));
            List<SyncTradeSessionS2C> synced = world.received(buyer, SyncTradeSessionS2C.class);
            assertEquals(SessionState.CLOSED, synced.get(synced.size() - 1).getSessionData().state);
            assertEquals(TradeListing.ListingState.CLOSED, trades.getListing(sessionListing).getState());

            assertNotNull(trades.getListing(longClosed));
            // Forty ticks have already run, so this brings the total to 6000. The listing closed
            // 31 minutes ago is removed, while the one that expired a second ago is kept.
            world.ticks(6000 - 40);
            assertNull(trades.getListing(longClosed), "removed 30 minutes after its expiry");
            assertNotNull(trades.getListing(expired));
        }
    }

    /** A session that expired while the server was down gives the offline owners' offers to their inboxes. */
    @Test
    void aSessionThatExpiredOfflineGoesToTheOwnersInboxes() throws Exception {
        CompoundTag data;
        ServerPlayer lister;
        ServerPlayer buyer;
        try (TestWorld before = new TestWorld()) {
            lister = before.join("Lister");
            buyer = before.join("Buyer");
            bothOffer(before, lister, buyer);
            data = TradeData.get(before.level()).m_7176_(new CompoundTag());
        }
        // The session's expiry is moved into the past before the data is loaded. No player joins
        // the new world, so both owners are offline when it expires.
        data.m_128437_("sessions", 10).m_128728_(0).m_128356_("expiresAtMs", System.currentTimeMillis() - 1000);
        try (TestWorld world = new TestWorld(worldWith(data))) {
            // With the owners offline, the offers go to PurchaseData entries under each player's
            // UUID, with quantities 5 and 9. The player objects from the closed world serve only
            // for their UUIDs.
            world.ticks(20);
            TradeListing listing = TradeData.get(world.level()).getAllListings().iterator().next();
            assertEquals(TradeListing.ListingState.CLOSED, listing.getState());
            PurchaseData inbox = PurchaseData.get(world.level());
            assertEquals(5, inbox.getBuyerPurchases(lister.m_20148_()).get(0).m_128454_("quantity"));
            assertEquals(9, inbox.getBuyerPurchases(buyer.m_20148_()).get(0).m_128454_("quantity"));
        }
    }

    /** A world folder whose saved trade data is this tag. */
    static Path worldWith(CompoundTag data) throws Exception {
        // TestWorld(dir) loads trade data from data/trade_data.dat, stored compressed under a root
        // tag's data key, so this layout makes the server start with the given tag.
        Path dir = Files.createTempDirectory("world");
        Files.createDirectories(dir.resolve("data"));
        CompoundTag root = new CompoundTag();
        root.m_128365_("data", data);
        NbtIo.writeCompressed(root, dir.resolve("data/trade_data.dat"));
        return dir;
    }

    /** Issue 6.1: a lister offers and takes back items while the listing waits for a buyer. */
    @Test
    void theListerPreparesTheOfferBeforeABuyerJoins() throws Exception {
        try (TestWorld world = new TestWorld()) {
            ServerPlayer lister = world.join("Lister");
            // No buyer joins in this test, so the session only ever has the lister.
            lister.m_150109_().m_6836_(0, new ItemStack(Items.DIAMOND, 5));
            world.send(lister, new CreateTradeListingC2S("Swap", "", ItemStack.f_41583_));
            TradeSession session = TradeData.get(world.level()).getPlayerSession(lister.m_20148_());
            world.send(lister, new DepositToOfferC2S(0, 5, false));
            assertEquals(5, session.getListerOffer().getTotalItemCount());
            List<SyncTradeSessionS2C> synced = world.received(lister, SyncTradeSessionS2C.class);
            // The lister's own sync carries the offered stack with count 5, so the screen can show
            // the offer while waiting for a buyer.
            assertEquals(5, synced.get(synced.size() - 1).getSessionData().listerOfferItems.get(0).count,
                "the lister's screen shows the offered stack");
            // Withdrawing entry 0 empties the offer and puts the 5 diamonds into the market
            // inventory.
            world.send(lister, new WithdrawFromOfferC2S(0));
            assertTrue(session.getListerOffer().isEmpty());
            assertEquals(5, TestWorld.marketCount(lister, Items.DIAMOND));
        }
    }
}
