/*
 * Client screen tests connect a real client as Steve to a TestWorld and drive the trade screens by
 * clicking labelled buttons and items and by typing. Other players act by sending packets straight
 * to the server. Assertions read server state through TradeData and the session, and read the
 * client's drawn text through TestWorld.screen and find. world.pump exchanges pending packets, so
 * it has to follow any client action or server send whose effect the screen is expected to show.
 * Two helpers open the market screen's Trade tab and count the listings a player sees after asking
 * for a fresh sync.
 */
package com.example.examplemod.trade.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.examplemod.TestWorld;
import com.example.examplemod.capability.MarketInventoryCapability;
import com.example.examplemod.client.TradeSessionClientCache;
import com.example.examplemod.marketplace.gui.CustomMarketScreen;
import com.example.examplemod.trade.TradeListing;
import com.example.examplemod.network.NetworkHandler;
import com.example.examplemod.trade.TradeData;
import com.example.examplemod.trade.TradeSession;
import com.example.examplemod.trade.TradeSession.SessionState;
import com.example.examplemod.trade.network.CreateTradeListingC2S;
import com.example.examplemod.trade.network.DeclineCoinflipC2S;
import com.example.examplemod.trade.network.DepositToOfferC2S;
import com.example.examplemod.trade.network.JoinTradeListingC2S;
import com.example.examplemod.trade.network.LockOfferC2S;
import com.example.examplemod.trade.network.TradeChatAppendS2C;
import com.example.examplemod.trade.network.WithdrawFromOfferC2S;
import com.example.examplemod.trade.network.CancelTradeListingC2S;
import com.example.examplemod.trade.network.KickBuyerFromTradeC2S;
import com.example.examplemod.trade.network.LeaveTradeC2S;
import com.example.examplemod.trade.network.RequestTradeListingsC2S;
import com.example.examplemod.trade.network.SyncTradeListingsS2C;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class TradeSessionScreenTest {

    @Test
    void theSessionScreensButtonsSendTheirActions() throws Exception {
        try (TestWorld world = new TestWorld()) {
            // Steve is the client player and Alex exists only on the server. Steve creates the
            // listing, so Steve is the lister.
            Minecraft mc = world.connect("Steve");
            ServerPlayer steve = world.server.m_6846_().getPlayerByName("Steve");
            ServerPlayer alex = world.join("Alex");
            steve.m_150109_().m_6836_(0, new ItemStack(Items.DIAMOND, 5));
            alex.m_150109_().m_6836_(0, new ItemStack(Items.f_42416_, 9));

            // The listing is created over the client's network channel, and after the pump the
            // client shows the session screen for it.
            NetworkHandler.sendToServer(new CreateTradeListingC2S("Swap", "", ItemStack.f_41583_));
            world.pump();
            assertInstanceOf(TradeSessionScreen.class, mc.f_91080_);
            world.send(alex, new JoinTradeListingC2S(TradeData.get(world.level()).getOpenListings().get(0).getListingId()));
            world.pump();
            // The session found by Alex's UUID is the one Steve listed, since Alex has joined it.
            TradeSession session = TradeData.get(world.level()).getPlayerSession(alex.m_20148_());
            assertTrue(TestWorld.screen(mc).contains("Trading with Alex"));

            // Clicking the diamond offers Steve's whole stack of 5.
            world.clickItem(mc, "minecraft:diamond");
            assertEquals(5, session.getListerOffer().getTotalItemCount());

            world.click(mc, "Lock");
            assertEquals(SessionState.LISTER_LOCKED, session.getState());
            // Alex deposits and locks by packet, and the pump brings BOTH_LOCKED to the screen so
            // the Decline click acts on it.
            world.send(alex, new DepositToOfferC2S(0, 9, false));
            world.send(alex, new LockOfferC2S(true));
            world.pump();
            world.click(mc, "Decline");
            assertEquals(SessionState.NEGOTIATING, session.getState());
            // The screen shows the decline count against the limit of 3.
            assertTrue(TestWorld.screen(mc).contains("Declines 1/3"));

            world.click(mc, "Lock");
            world.send(alex, new LockOfferC2S(true));
            world.pump();
            world.click(mc, "Coin Flip");
            assertEquals(SessionState.COINFLIP_REQUESTED, session.getState());
            // Alex turns the flip down, which returns the session to both locked so Accept still
            // works later.
            world.send(alex, new DeclineCoinflipC2S());
            world.pump();

            // Typed characters go to the chat box and key 257 sends them. Alex receives the line
            // with Steve's name as sender, and Steve's own screen shows it too.
            for (char c : "hi Alex".toCharArray()) {
                mc.charTyped(c);
            }
            mc.keyPressed(257);
            world.pump();
            TradeChatAppendS2C chat = world.received(alex, TradeChatAppendS2C.class).get(0);
            assertEquals("Steve: hi Alex", chat.getSenderName() + ": " + chat.getMessage());
            assertTrue(TestWorld.screen(mc).contains("hi Alex"));

            // The lister's accept completes the trade, and each offer lands in the other player's
            // market inventory.
            world.click(mc, "Accept");
            assertEquals(9, TestWorld.marketCount(steve, Items.f_42416_));
            assertEquals(5, TestWorld.marketCount(alex, Items.DIAMOND));
            assertTrue(TestWorld.screen(mc).contains("Trade complete!"));
        }
    }

    /**
     * Opens the market screen for the client player, pumps so it can sync, then switches to its
     * Trade tab.
     */
    static void openTradeTab(TestWorld world, Minecraft mc) {
        mc.m_91152_(new CustomMarketScreen(mc.f_91074_));
        world.pump();
        world.click(mc, "Trade");
    }

    /**
     * Asks for a new sync first, so the count is the size of the newest listings sync and matches
     * the server at that moment.
     */
    static int listingsSeenBy(TestWorld world, ServerPlayer player) {
        world.send(player, new RequestTradeListingsC2S());
        List<SyncTradeListingsS2C> seen = world.received(player, SyncTradeListingsS2C.class);
        return seen.get(seen.size() - 1).getListings().size();
    }

    /** J26 create a listing from the Trade tab, J25 others see it, J39 open its session screen, J27 cancel it. */
    @Test
    void aListingIsCreatedSeenReopenedAndCancelledFromTheTradeTab() throws Exception {
        try (TestWorld world = new TestWorld()) {
            Minecraft mc = world.connect("Steve");
            ServerPlayer steve = world.server.m_6846_().getPlayerByName("Steve");
            ServerPlayer alex = world.join("Alex");
            openTradeTab(world, mc);
            world.click(mc, "+ Create");
            // Finds the drawn Name label and clicks 100 pixels right of it and 2 down to focus the
            // field there.
            GuiGraphics.Entry name = TestWorld.find(mc, "Name:", 0);
            world.click(mc, name.x1() + 100, name.y1() + 2);
            "Swap".chars().forEach(c -> mc.charTyped((char) c));
            // Key 258 moves typing from the name to the second field before the long text is
            // entered.
            mc.keyPressed(258);
            "two for one, and a long note that runs past the end".chars().forEach(c -> mc.charTyped((char) c));
            // The text is longer than its box, so the box shows the end being typed, followed by
            // the cursor mark.
            assertTrue(TestWorld.screen(mc).contains("past the end_\""), "the box shows the end being typed");
            world.click(mc, "Create", 64);
            assertInstanceOf(TradeSessionScreen.class, mc.f_91080_);
            assertTrue(TestWorld.screen(mc).contains("Your listing - waiting for a buyer"));
            assertEquals(1, listingsSeenBy(world, alex));
            assertEquals("Swap", world.received(alex, SyncTradeListingsS2C.class).get(0).getListings().get(0).name);
            // A second listing from the same lister is refused while the first stays open.
            world.send(steve, new CreateTradeListingC2S("Again", "", ItemStack.f_41583_));
            assertEquals(1, TradeData.get(world.level()).getOpenListings().size(), "one listing at a time");

            // Key 256 closes the session screen. Reopening the Trade tab lists the listing under
            // its lister's name.
            mc.keyPressed(256);
            openTradeTab(world, mc);
            assertTrue(TestWorld.screen(mc).contains("\"by Steve\""));
            world.click(mc, "Swap");
            // Selecting Swap and then the test button reopens the lister's session screen from the
            // tab.
            world.click(mc, "[TEST] Open Session UI");
            assertInstanceOf(TradeSessionScreen.class, mc.f_91080_);

            TradeListing listing = TradeData.get(world.level()).getOpenListings().get(0);
            // Alex's cancel is ignored. Steve's Cancel from the tab then removes the listing for
            // everyone, and the tab shows its empty message.
            world.send(alex, new CancelTradeListingC2S(listing.getListingId()));
            assertEquals(1, listingsSeenBy(world, alex), "only the lister cancels");
            mc.keyPressed(256);
            openTradeTab(world, mc);
            world.click(mc, "Cancel", 64);
            assertEquals(0, listingsSeenBy(world, alex));
            assertTrue(TestWorld.screen(mc).contains("No active trade listings"));
        }
    }

    /** J28 join from the Trade tab, J29/J30 offer from the market inventory and take back, J34 leave, J35 kicked. */
    @Test
    void aBuyerJoinsOffersTakesBackLeavesAndIsKicked() throws Exception {
        try (TestWorld world = new TestWorld()) {
            Minecraft mc = world.connect("Steve");
            ServerPlayer steve = world.server.m_6846_().getPlayerByName("Steve");
            ServerPlayer alex = world.join("Alex");
            // Steve gets 4 diamonds in market inventory slot 0, to offer from the Market view.
            MarketInventoryCapability.getMarketInventory(steve).setStackInSlot(0, new ItemStack(Items.DIAMOND, 4));
            world.send(alex, new CreateTradeListingC2S("Gems", "", ItemStack.f_41583_));
            TradeListing listing = TradeData.get(world.level()).getOpenListings().get(0);
            // Alex cannot join its own listing, so that session stays PREPARING with no buyer.
            world.send(alex, new JoinTradeListingC2S(listing.getListingId()));
            assertEquals(TradeSession.SessionState.PREPARING,
                TradeData.get(world.level()).getPlayerSession(alex.m_20148_()).getState(), "no one joins their own listing");

            openTradeTab(world, mc);
            world.click(mc, "Join");
            assertTrue(TestWorld.screen(mc).contains("Trading with Alex"));
            TradeSession session = TradeData.get(world.level()).getPlayerSession(steve.m_20148_());

            world.click(mc, "Market");
            // The first click moves all 4 diamonds from the market inventory into the joiner
            // offer. Clicking the offered item again takes them back.
            world.clickItem(mc, "minecraft:diamond");
            assertEquals(4, session.getJoinerOffer().getTotalItemCount());
            assertEquals(0, TestWorld.marketCount(steve, Items.DIAMOND));
            world.clickItem(mc, "minecraft:diamond");
            assertTrue(session.getJoinerOffer().isEmpty());
            assertEquals(4, TestWorld.marketCount(steve, Items.DIAMOND), "taken back into the market inventory");

            // Packets then skip the screen: the deposit puts the 4 items back in the offer, and
            // withdrawing entry 7, which does not exist, changes nothing.
            world.send(steve, new DepositToOfferC2S(0, 4, true));
            world.send(steve, new WithdrawFromOfferC2S(7));
            assertEquals(4, session.getJoinerOffer().getTotalItemCount(), "no entry 7 to take back");
            world.click(mc, "Lock");
            // While the offer is locked, a further deposit is refused. After Unlock, Leave closes
            // the screen, clears the client cache, returns the 4 diamonds and puts Alex's session
            // back to PREPARING.
            world.send(steve, new DepositToOfferC2S(0, 1, true));
            assertEquals(4, session.getJoinerOffer().getTotalItemCount(), "a locked offer takes nothing more");
            world.click(mc, "Unlock");
            world.click(mc, "Leave");
            assertEquals(null, mc.f_91080_);
            assertFalse(TradeSessionClientCache.isInSession());
            assertEquals(4, TestWorld.marketCount(steve, Items.DIAMOND));
            assertEquals(TradeSession.SessionState.PREPARING, session.getState());
            // A leave with no session does nothing. The tab then shows no Join button, because
            // rejoining is barred for a minute.
            world.send(steve, new LeaveTradeC2S());
            openTradeTab(world, mc);
            assertFalse(TestWorld.screen(mc).contains("\"Join\""), "a minute before rejoining");

            ServerPlayer zed = world.join("Zed");
            // Zed lists and Steve joins from the tab. Steve, as buyer, cannot kick; Zed, as
            // lister, kicks Steve, whose screen closes after the pump while the session returns to
            // PREPARING.
            world.send(zed, new CreateTradeListingC2S("Ores", "", ItemStack.f_41583_));
            openTradeTab(world, mc);
            world.click(mc, "Join");
            TradeSession zeds = TradeData.get(world.level()).getPlayerSession(zed.m_20148_());
            world.send(steve, new KickBuyerFromTradeC2S(zeds.getSessionId()));
            assertEquals(TradeSession.SessionState.NEGOTIATING, zeds.getState(), "only the lister kicks");
            world.send(zed, new KickBuyerFromTradeC2S(zeds.getSessionId()));
            world.pump();
            assertEquals(null, mc.f_91080_, "the kicked buyer's screen closes");
            assertEquals(TradeSession.SessionState.PREPARING, zeds.getState());
        }
    }

    /** Issue 6.2: cancelling a listing from the Trade tab gives the prepared offer back and closes the session. */
    @Test
    void cancellingAListingReturnsThePreparedOffer() throws Exception {
        try (TestWorld world = new TestWorld()) {
            Minecraft mc = world.connect("Steve");
            ServerPlayer steve = world.server.m_6846_().getPlayerByName("Steve");
            // Steve's 4 diamonds are offered from the Market view while the listing still has no
            // buyer.
            MarketInventoryCapability.getMarketInventory(steve).setStackInSlot(0, new ItemStack(Items.DIAMOND, 4));
            NetworkHandler.sendToServer(new CreateTradeListingC2S("Swap", "", ItemStack.f_41583_));
            world.pump();
            world.click(mc, "Market");
            world.clickItem(mc, "minecraft:diamond");
            assertEquals(0, TestWorld.marketCount(steve, Items.DIAMOND), "offered while waiting for a buyer");

            mc.keyPressed(256);
            openTradeTab(world, mc);
            // Cancelling from the tab returns the prepared offer to the market inventory and tells
            // the client its session closed.
            world.click(mc, "Cancel", 64);
            assertEquals(4, TestWorld.marketCount(steve, Items.DIAMOND));
            assertFalse(TradeSessionClientCache.isInSession(), "the client was told the session closed");
        }
    }

    /** Issue 6.4: one wheel notch in the Trade tab moves the listing list by one row. */
    @Test
    void theTradeListScrollsByRows() throws Exception {
        try (TestWorld world = new TestWorld()) {
            Minecraft mc = world.connect("Steve");
            // Eight listers each create one listing. Listing 8, the last created, is drawn at the
            // top.
            for (int i = 1; i <= 8; i++) {
                world.send(world.join("Lister" + i), new CreateTradeListingC2S("Listing " + i, "", ItemStack.f_41583_));
            }
            openTradeTab(world, mc);
            GuiGraphics.Entry first = TestWorld.find(mc, "Listing 8", 64);
            // A wheel delta of -1 moves the list by exactly one row, so Listing 7 takes Listing
            // 8's former position.
            mc.mouseScrolled(first.x1(), first.y1(), -1);
            assertEquals(first.y1(), TestWorld.find(mc, "Listing 7", 64).y1(), "the second listing moved to the top");
            // Twenty more notches go past the end, but the scroll stops where Listing 1 is still
            // shown. A delta of 30 back brings Listing 8 to the top again.
            for (int i = 0; i < 20; i++) {
                mc.mouseScrolled(first.x1(), first.y1(), -1);
            }
            assertTrue(TestWorld.screen(mc).contains("\"Listing 1\""), "the end of the list stays in view");
            mc.mouseScrolled(first.x1(), first.y1(), 30);
            assertEquals(first.y1(), TestWorld.find(mc, "Listing 8", 64).y1());
        }
    }
}
