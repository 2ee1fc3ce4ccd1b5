/*
 * Drives CustomMarketScreen end to end through its five tabs: Browse, Create, My Orders, Collect
 * and Trade. Helpers put SELL orders straight into MarketData, leave a market inventory with room
 * for just one diamond, or connect a client with the screen open. The tests click labels and
 * coordinates, type, scroll, drag, and send C2S packets as chosen players. They check drawn text,
 * chat and action bar logs, credit balances, remaining order quantities and market inventory
 * counts. Several tests also probe server-side refusals: wrong owner or buyer, already collected
 * entries, and collects or unlists whose items would not all fit.
 */
package com.example.examplemod.marketplace.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.examplemod.CreditsManager;
import com.example.examplemod.TestWorld;
import com.example.examplemod.capability.MarketInventoryCapability;
import com.example.examplemod.marketplace.MarketData;
import com.example.examplemod.marketplace.MarketOrder;
import com.example.examplemod.marketplace.PurchaseData;
import com.example.examplemod.network.BuyOrderC2S;
import com.example.examplemod.network.CollectPurchaseC2S;
import com.example.examplemod.network.CollectSalesC2S;
import com.example.examplemod.network.RequestBrowseDataC2S;
import com.example.examplemod.network.UnlistOrderC2S;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;

import org.junit.jupiter.api.Test;

class MarketplaceScreenTest {

    /**
     * Builds the item id string from the item's registry key, the same form getSellOrders is
     * queried with, such as minecraft:diamond. The stack is written into a new CompoundTag so
     * enchanted or renamed stacks stay separate variants. The stack count becomes the order
     * quantity and the price is per item. The order is added directly to MarketData, so nothing is
     * taken from the seller's market inventory.
     */
    static void sell(TestWorld world, ServerPlayer seller, ItemStack stack, long price) {
        String id = stack.m_41720_().m_204114_().m_205785_().m_135782_().toString();
        MarketData.get(world.level()).addOrder(new MarketOrder(seller.m_20148_(), seller.m_36316_().getName(),
            MarketOrder.OrderType.SELL, id, stack.m_41739_(new CompoundTag()), price, stack.m_41613_()));
    }

    /**
     * Stone fills the range from 0 to 53, then slot 53 is overwritten with 63 diamonds. The one
     * free place is for a single diamond in that slot, so any collect or unlist of two or more
     * diamonds cannot fit.
     */
    static void fillMarketLeavingRoomForOneDiamond(ServerPlayer player) {
        TestWorld.fillMarketWithStone(player, 0, 53);
        MarketInventoryCapability.getMarketInventory(player).setStackInSlot(53, new ItemStack(Items.DIAMOND, 63));
    }

    /**
     * Opens the screen on the client and pumps once, so the server's first replies are handled
     * before the caller reads the screen.
     */
    static Minecraft openMarketplace(TestWorld world, String name) {
        Minecraft mc = world.connect(name);
        mc.m_91152_(new CustomMarketScreen(mc.f_91074_));
        world.pump();
        return mc;
    }

    @Test
    void eachOfTheFiveTabsShowsItsHeading() throws Exception {
        try (TestWorld world = new TestWorld()) {
            Minecraft mc = openMarketplace(world, "Steve");
            // Browse is the tab shown on opening, so its heading is present before any click. The
            // last pair clicks Browse again to check that returning to it works.
            assertTrue(TestWorld.screen(mc).contains("\"Transaction:\""));
            String[][] tabs = {{"Create", "No items deposited"}, {"My Orders", "No active listings"},
                {"Collect", "Mailbox - Purchases & Sales"}, {"Trade", "Trade Floor"}, {"Browse", "Transaction:"}};
            for (String[] tab : tabs) {
                world.click(mc, tab[0]);
                assertTrue(TestWorld.screen(mc).contains("\"" + tab[1] + "\""), tab[0] + ":\n" + TestWorld.screen(mc));
            }
        }
    }

    @Test
    void theCreateOrderDialogRefusesAZeroPrice() throws Exception {
        try (TestWorld world = new TestWorld()) {
            Minecraft mc = world.connect("Steve");
            ServerPlayer steve = world.server.m_6846_().getPlayerByName("Steve");
            // Ten diamonds in market slot 0 give the Create tab one item whose List button opens
            // the sell-order dialog.
            MarketInventoryCapability.getMarketInventory(steve).setStackInSlot(0, new ItemStack(Items.DIAMOND, 10));
            mc.m_91152_(new CustomMarketScreen(mc.f_91074_));
            world.pump();
            world.click(mc, "Create");
            world.click(mc, "List");
            assertTrue(TestWorld.screen(mc).contains("Create Sell Order"));
            // These key presses and the typed 0 leave the dialog's price at 0 before Create Order
            // is pressed.
            mc.keyPressed(258);
            mc.keyPressed(259);
            mc.charTyped('0');
            world.click(mc, "Create Order");
            assertTrue(TestWorld.text(mc.f_91074_.actionBarLog).contains("Price must be positive!"));
            // A refused order must leave no diamond sell orders and all 10 diamonds still in
            // Steve's market inventory.
            assertTrue(MarketData.get(world.level()).getSellOrders("minecraft:diamond").isEmpty());
            assertEquals(10, TestWorld.marketCount(steve, Items.DIAMOND));
        }
    }

    @Test
    void browseGroupsOrdersByIdentityWithTheCheapestSellerFirst() throws Exception {
        try (TestWorld world = new TestWorld()) {
            // Bob offers 4 plain diamonds at 12 and Cat 3 at 10. Dan and Eve offer the same item,
            // Items.f_42388_, with and without Sharpness, and Fay offers one chestplate.
            sell(world, world.join("Bob"), new ItemStack(Items.DIAMOND, 4), 12);
            sell(world, world.join("Cat"), new ItemStack(Items.DIAMOND, 3), 10);
            ItemStack sharp = new ItemStack(Items.f_42388_);
            sharp.enchant(Enchantments.SHARPNESS, 2);
            sell(world, world.join("Dan"), sharp, 90);
            sell(world, world.join("Eve"), new ItemStack(Items.f_42388_), 40);
            sell(world, world.join("Fay"), new ItemStack(Items.DIAMOND_CHESTPLATE), 60);
            Minecraft mc = openMarketplace(world, "Steve");

            ServerPlayer steve = world.server.m_6846_().getPlayerByName("Steve");
            // Credits are granted after the screen opened, so the Buy below depends on the client
            // seeing the updated balance.
            CreditsManager.get(world.level()).addCredits(steve.m_20148_(), 100);
            GuiGraphics frame = mc.renderFrame(0, 0);
            // The grid's first row is drawn at y1 70. Both plain diamond orders share one cell,
            // while the enchanted and plain stacks of the same item get separate cells, giving 4
            // cells.
            assertEquals(4, frame.entries().stream().filter(e -> e.kind().equals("item") && e.y1() == 70).count(),
                "one cell for the diamonds, one per sword variant, one for the chestplate");
            // Issue 17: the item panel shows the item's own stats.
            GuiGraphics.Entry sword = frame.entries().stream()
                .filter(e -> e.y1() == 70 && e.text().equals("minecraft:diamond_sword")).findFirst().orElseThrow();
            world.click(mc, sword.x1() + 8, sword.y1() + 8);
            List<String> drawn = mc.renderFrame(0, 0).entries().stream().map(GuiGraphics.Entry::text).toList();
            assertTrue(drawn.contains("Attack Damage: 7.0") && drawn.contains("Attack Speed: 1.6"), drawn.toString());
            world.clickItem(mc, "minecraft:diamond_chestplate");
            drawn = mc.renderFrame(0, 0).entries().stream().map(GuiGraphics.Entry::text).toList();
            assertTrue(drawn.contains("Armor: 8") && drawn.contains("Toughness: 2.0"), drawn.toString());
            world.clickItem(mc, "minecraft:diamond");
            String shown = TestWorld.screen(mc);
            // Cat's 3 plus Bob's 4 make 7 available. The price shown is the lowest of the two,
            // Cat's 10.
            assertTrue(shown.contains("\"7 available\"") && shown.contains("\"Price: 10 credits\""), shown);
            assertTrue(shown.indexOf("\"Cat\"") < shown.indexOf("\"Bob\""), "cheapest seller first");

            // Four presses take the quantity from 1 to 5. Buy then takes Cat's 3 at 10 and 2 of
            // Bob's at 12: 30 + 24 = 54 spent, 100 - 54 = 46 left, and Bob's order keeps 2.
            for (int i = 0; i < 4; i++) {
                world.click(mc, "+");
            }
            world.click(mc, "Buy");
            assertEquals(46, CreditsManager.get(world.level()).getCredits(steve.m_20148_()), "3 at 10 and 2 at 12");
            assertTrue(TestWorld.text(steve.chatLog).contains("Purchased 5x Diamond for 54 credits!"));
            assertEquals(List.of(2L), MarketData.get(world.level()).getSellOrders("minecraft:diamond").stream()
                .map(MarketOrder::getRemainingQuantity).toList());

            // J21: the purchases wait in the Collect tab, one row per seller.
            PurchaseData purchases = PurchaseData.get(world.level());
            // The purchase ids are captured before collecting, so the one that disappears can be
            // identified and replayed.
            List<String> waiting = purchases.getBuyerPurchases(steve.m_20148_()).stream().map(p -> p.m_128461_("purchaseId")).toList();
            world.click(mc, "Collect");
            world.click(mc, "Collect", 64);
            int got = TestWorld.marketCount(steve, Items.DIAMOND);
            // One click collects one seller's purchase row, which holds either Cat's 3 or Bob's 2.
            // The order of the rows is not assumed.
            assertTrue(got == 2 || got == 3, "one seller's part");
            assertTrue(TestWorld.text(steve.chatLog).contains("Collected " + got + "x Diamond!"));
            // The collected id is the one no longer in Steve's waiting list. Sending it again must
            // be refused with the already-collected message.
            String collected = waiting.stream().filter(id -> purchases.getBuyerPurchases(steve.m_20148_()).stream()
                .noneMatch(p -> p.m_128461_("purchaseId").equals(id))).findFirst().orElseThrow();
            world.send(steve, new CollectPurchaseC2S(collected));
            assertTrue(TestWorld.text(steve.actionBarLog).contains("This purchase has already been collected!"));

            // Issue 16: only the buyer collects, and only when all of it fits.
            String other = purchases.getBuyerPurchases(steve.m_20148_()).get(0).m_128461_("purchaseId");
            // Bob is a seller, not the buyer, so his collect request is refused and no diamonds
            // reach his market inventory.
            ServerPlayer bob = world.server.m_6846_().getPlayerByName("Bob");
            world.send(bob, new CollectPurchaseC2S(other));
            assertTrue(TestWorld.text(bob.actionBarLog).contains("You are not the buyer of this item!"));
            assertEquals(0, TestWorld.marketCount(bob, Items.DIAMOND));
            // The remaining purchase holds 2 or 3 diamonds but only one fits. The collect is
            // refused, the purchase stays waiting, and the market keeps only the filler's 63.
            fillMarketLeavingRoomForOneDiamond(steve);
            world.send(steve, new CollectPurchaseC2S(other));
            assertTrue(TestWorld.text(steve.actionBarLog).contains("Your market inventory is full!"));
            assertEquals(1, purchases.getBuyerPurchases(steve.m_20148_()).size(), "still waiting");
            assertEquals(63, TestWorld.marketCount(steve, Items.DIAMOND));
        }
    }

    /** J15 list from the Create tab, J19 see it in My Orders, J22 collect the sale, J20 unlist the rest. */
    @Test
    void aSellerListsSeesTheOrderCollectsTheSaleAndUnlistsTheRest() throws Exception {
        try (TestWorld world = new TestWorld()) {
            Minecraft mc = world.connect("Bob");
            ServerPlayer bob = world.server.m_6846_().getPlayerByName("Bob");
            ServerPlayer alice = world.join("Alice");
            // Bob's 5 diamonds in slot 0 are the item the Create tab will list.
            MarketInventoryCapability.getMarketInventory(bob).setStackInSlot(0, new ItemStack(Items.DIAMOND, 5));
            mc.m_91152_(new CustomMarketScreen(mc.f_91074_));
            world.pump();
            world.click(mc, "Create");
            world.click(mc, "List");
            // These key presses and typed digits set the quantity to 5 and the price to 10. The
            // chat line checked below confirms both values.
            mc.keyPressed(259);
            mc.charTyped('5');
            mc.keyPressed(258);
            mc.keyPressed(259);
            mc.charTyped('1');
            mc.charTyped('0');
            world.click(mc, "Create Order");
            assertTrue(TestWorld.text(bob.chatLog).contains("\u2713 Listed 5x [Diamond] for 10 credits each"), "the whole slot");
            // Listing takes all 5 diamonds out of Bob's market inventory.
            assertEquals(0, TestWorld.marketCount(bob, Items.DIAMOND));

            world.click(mc, "My Orders");
            String orders = TestWorld.screen(mc);
            // The counter shows one active listing out of 20.
            assertTrue(orders.contains("\"Your Active Orders\"") && orders.contains("(1/20)"), orders);

            MarketOrder order = MarketData.get(world.level()).getPlayerOrders(bob.m_20148_()).get(0);
            // Alice does not own the order, so her unlist is refused. She then buys 2 at 10, which
            // leaves 3 listed and a sale worth 20 for Bob.
            world.send(alice, new UnlistOrderC2S(order.getOrderId()));
            assertTrue(TestWorld.text(alice.actionBarLog).contains("You don't own this order!"));
            CreditsManager.get(world.level()).addCredits(alice.m_20148_(), 100);
            world.send(alice, new BuyOrderC2S(order.getOrderId(), 2));
            world.pump();

            // The sale id is captured before collecting so the same sale can be sent again and
            // refused.
            String sale = PurchaseData.get(world.level()).getSellerSales(bob.m_20148_()).get(0).m_128461_("purchaseId");
            world.click(mc, "Collect");
            world.click(mc, "Collect", 64);
            assertTrue(TestWorld.text(bob.chatLog).contains("\u2713 Collected 20 credits from diamond sales!"));
            // Bob was given no credits in this test, so his balance equals exactly the 20
            // collected.
            assertEquals(20, CreditsManager.get(world.level()).getCredits(bob.m_20148_()));
            world.send(bob, new CollectSalesC2S(sale));
            assertTrue(TestWorld.text(bob.actionBarLog).contains("You already collected these earnings!"));

            // Issue 16: the order is not unlisted while its items don't all fit.
            fillMarketLeavingRoomForOneDiamond(bob);
            world.send(bob, new UnlistOrderC2S(order.getOrderId()));
            assertTrue(TestWorld.text(bob.actionBarLog).contains("Market inventory is full!"));
            assertEquals(3, order.getRemainingQuantity());
            assertEquals(63, TestWorld.marketCount(bob, Items.DIAMOND));
            // Emptying all 54 market slots makes room, so the Cancel and Confirm path through the
            // screen can unlist the 3 and remove Bob's only order.
            for (int i = 0; i < 54; i++) {
                MarketInventoryCapability.getMarketInventory(bob).setStackInSlot(i, ItemStack.f_41583_);
            }

            world.click(mc, "My Orders");
            world.click(mc, "Cancel", 64);
            world.click(mc, "Confirm");
            assertTrue(TestWorld.text(bob.chatLog).contains("\u2713 Unlisted 3x"));
            assertEquals(3, TestWorld.marketCount(bob, Items.DIAMOND));
            assertTrue(MarketData.get(world.level()).getPlayerOrders(bob.m_20148_()).isEmpty());
        }
    }

    /** Issue 12: Confirm unlists the group whose Cancel All was clicked, even after the list changed. */
    @Test
    void confirmUnlistsTheClickedGroupAfterTheListChanged() throws Exception {
        try (TestWorld world = new TestWorld()) {
            Minecraft mc = world.connect("Bob");
            ServerPlayer bob = world.server.m_6846_().getPlayerByName("Bob");
            ServerPlayer alice = world.join("Alice");
            // Two diamond orders of 2 at 7 and two emerald orders of 2 at 4 make two groups in My
            // Orders, each drawn as x4 (2 orders).
            for (int i = 0; i < 2; i++) {
                sell(world, bob, new ItemStack(Items.DIAMOND, 2), 7);
                sell(world, bob, new ItemStack(Items.EMERALD, 2), 4);
            }
            mc.m_91152_(new CustomMarketScreen(mc.f_91074_));
            world.pump();
            world.click(mc, "My Orders");
            String firstRow = TestWorld.screen(mc).lines().filter(l -> l.contains("x4 (2 orders)")).findFirst().orElseThrow();
            // The item id of the first drawn group is rebuilt from the row text between the
            // opening quote and " x4", prefixed with minecraft:.
            String chosen = "minecraft:" + firstRow.substring(firstRow.indexOf('"') + 1, firstRow.indexOf(" x4"));
            // Cancel All on the first row opens a confirmation. Alice then buys out both orders of
            // that group, so the list changes before Confirm is pressed.
            world.click(mc, "Cancel All", 64);
            CreditsManager.get(world.level()).addCredits(alice.m_20148_(), 100);
            for (MarketOrder order : MarketData.get(world.level()).getPlayerOrders(bob.m_20148_())) {
                if (order.getItemId().equals(chosen)) world.send(alice, new BuyOrderC2S(order.getOrderId(), 2));
            }
            world.pump();
            world.click(mc, "Confirm");
            List<MarketOrder> left = MarketData.get(world.level()).getPlayerOrders(bob.m_20148_());
            // Confirm must act on the group that was clicked, not on whatever row now sits first.
            // The other group's 2 orders must survive.
            assertEquals(2, left.size(), "the other group's orders stay");
            assertNotEquals(chosen, left.get(0).getItemId());
        }
    }

    /** Issue 17: the Buy check reads the credits synced after the tab opened; several sellers fill only the chosen variant. */
    @Test
    void aBuyerCreditedAfterOpeningBuysOnlyTheChosenVariant() throws Exception {
        try (TestWorld world = new TestWorld()) {
            // Bob and Cat each offer 2 Sharpness diamonds at 10, and Dan offers 5 plain diamonds
            // at 1, so two diamond cells appear, with 4 and 5 available.
            ItemStack sharp = new ItemStack(Items.DIAMOND, 2);
            sharp.enchant(Enchantments.SHARPNESS, 1);
            sell(world, world.join("Bob"), sharp, 10);
            sell(world, world.join("Cat"), sharp.m_41777_(), 10);
            sell(world, world.join("Dan"), new ItemStack(Items.DIAMOND, 5), 1);
            Minecraft mc = openMarketplace(world, "Steve");
            ServerPlayer steve = world.server.m_6846_().getPlayerByName("Steve");
            CreditsManager.get(world.level()).addCredits(steve.m_20148_(), 100);
            // Clicks each diamond cell in the first row until the one showing 4 available is
            // selected. The order in which the cells are drawn is not assumed.
            for (GuiGraphics.Entry cell : mc.renderFrame(0, 0).entries().stream()
                    .filter(e -> e.kind().equals("item") && e.text().equals("minecraft:diamond") && e.y1() == 70).toList()) {
                world.click(mc, cell.x1() + 8, cell.y1() + 8);
                if (TestWorld.screen(mc).contains("\"4 available\"")) break;
            }
            // Credits were granted after opening. One Sharpness diamond costs 10, taking the
            // balance from 100 to 90, and not the 1 credit of Dan's plain ones.
            world.click(mc, "Buy");
            assertEquals(90, CreditsManager.get(world.level()).getCredits(steve.m_20148_()), TestWorld.text(steve.chatLog));
            world.click(mc, "+");
            world.click(mc, "Buy");
            // A quantity of 2 costs 20 more, taking the balance from 90 to 70, whether it comes
            // from one Sharpness seller or both. Dan's 5 plain diamonds stay untouched.
            assertEquals(70, CreditsManager.get(world.level()).getCredits(steve.m_20148_()), "two more Sharpness diamonds at 10");
            assertEquals(5, MarketData.get(world.level()).getPlayerOrders(world.server.m_6846_().getPlayerByName("Dan").m_20148_())
                .get(0).getRemainingQuantity(), "the plain diamonds stay listed");
        }
    }

    /** Issue 17: after scrolling down, a list that shrinks to fit shows its first rows again. */
    @Test
    void aListThatShrinksToFitAfterScrollingShowsItsFirstRows() throws Exception {
        try (TestWorld world = new TestWorld()) {
            Minecraft mc = world.connect("Bob");
            ServerPlayer bob = world.server.m_6846_().getPlayerByName("Bob");
            // Fifteen distinctly named cobblestone stacks fill market slots 0 to 14, and nine
            // diamond orders priced 1 to 9 fill My Orders. Both lists are long enough to scroll.
            for (int i = 0; i < 15; i++) {
                ItemStack named = new ItemStack(Items.COBBLESTONE, 1);
                named.setHoverName(Component.m_237113_("Stone " + i));
                MarketInventoryCapability.getMarketInventory(bob).setStackInSlot(i, named);
            }
            for (int i = 1; i <= 9; i++) {
                sell(world, bob, new ItemStack(Items.DIAMOND, 1), i);
            }
            mc.m_91152_(new CustomMarketScreen(mc.f_91074_));
            world.pump();

            world.click(mc, "Create");
            // After scrolling Create down, three X clicks take 3 items back, leaving 12. All 12
            // rows must be drawn, so the shorter list must show from its first row again.
            mc.mouseScrolled(200, 150, -2);
            for (int i = 0; i < 3; i++) {
                world.click(mc, "X");
            }
            assertEquals(12, TestWorld.marketCount(bob, Items.COBBLESTONE));
            assertEquals(12, TestWorld.screen(mc).lines().filter(l -> l.endsWith("Custom\"")).count(), "every item drawn");

            world.click(mc, "My Orders");
            mc.mouseScrolled(200, 150, -2);
            // Three Cancel and Confirm pairs take Bob's orders from 9 to 6, and all 6 Cancel
            // buttons must be drawn.
            for (int i = 0; i < 3; i++) {
                world.click(mc, "Cancel", 64);
                world.click(mc, "Confirm");
            }
            assertEquals(6, MarketData.get(world.level()).getPlayerOrders(bob.m_20148_()).size());
            assertEquals(6, TestWorld.screen(mc).lines().filter(l -> l.endsWith("\"Cancel\"")).count(), "every order drawn");

            world.click(mc, "Browse");
            // Adds 100 named cobblestone orders from five sellers, Rocks0 to Rocks4. Each seller
            // joins at its first of 20 orders and is looked up by name after that.
            for (int i = 0; i < 100; i++) {
                ServerPlayer seller = i % 20 == 0 ? world.join("Rocks" + i / 20) : world.server.m_6846_().getPlayerByName("Rocks" + i / 20);
                ItemStack named = new ItemStack(Items.COBBLESTONE, 1);
                named.setHoverName(Component.m_237113_("Rock " + i));
                sell(world, seller, named, 1);
            }
            // Fresh browse data is requested before scrolling far down. It is requested again
            // after every cobblestone order is cancelled, so the grid shrinks while scrolled and
            // must show the diamond cell in its first row.
            world.send(bob, new RequestBrowseDataC2S());
            world.pump();
            mc.mouseScrolled(150, 150, -20);
            for (MarketOrder order : MarketData.get(world.level()).getSellOrders("minecraft:cobblestone")) {
                MarketData.get(world.level()).cancelOrder(order.getOrderId());
            }
            world.send(bob, new RequestBrowseDataC2S());
            assertTrue(mc.renderFrame(0, 0).entries().stream().anyMatch(e -> e.kind().equals("item") && e.text().equals("minecraft:diamond")
                && e.y1() == 70), "Browse:\n" + TestWorld.screen(mc));
        }
    }

    /** Issue 17: the wheel over the price breakdown scrolls it; a long name is cut at the row's own width. */
    @Test
    void theBreakdownScrollsAndLongNamesUseTheRowsWidth() throws Exception {
        try (TestWorld world = new TestWorld()) {
            // Sellers S0 to S7 each offer one diamond, priced 1 to 8.
            for (int i = 0; i < 8; i++) {
                sell(world, world.join("S" + i), new ItemStack(Items.DIAMOND, 1), 1 + i);
            }
            Minecraft mc = openMarketplace(world, "Steve");
            world.clickItem(mc, "minecraft:diamond");
            // Seven presses take the quantity from 1 to 8, so the breakdown lists one row per
            // seller, more rows than its area shows.
            for (int i = 0; i < 7; i++) {
                world.click(mc, "+");
            }
            GuiGraphics.Entry label = TestWorld.find(mc, "Price breakdown:", 0);
            // The wheel turns just below the Price breakdown: label. One step down must bring S6's
            // row, at 7 credits, into view.
            mc.mouseScrolled(label.x1() + 20, label.y1() + 17, -1);
            assertTrue(TestWorld.screen(mc).contains("\"\u2022 1 @ 7 cr (S6)\""), TestWorld.screen(mc));

            ServerPlayer steve = world.server.m_6846_().getPlayerByName("Steve");
            ItemStack named = new ItemStack(Items.DIAMOND, 1);
            named.setHoverName(Component.m_237113_("A diamond with a long name that the row has room to show"));
            MarketInventoryCapability.getMarketInventory(steve).setStackInSlot(0, named);
            world.click(mc, "Create");
            // The long name is drawn whole, followed by the formatting code and Custom. This shows
            // the name is cut at the row's width, not at a shorter fixed length.
            assertTrue(TestWorld.screen(mc).contains("\"A diamond with a long name that the row has room to show \u00a77Custom\""), TestWorld.screen(mc));
        }
    }

    /** Issue 6.3: dragging the Browse tab's scrollbar scrolls the grid. */
    @Test
    void draggingTheBrowseScrollbarScrollsTheGrid() throws Exception {
        try (TestWorld world = new TestWorld()) {
            // Eighty named cobblestone orders from Seller0 to Seller3, 20 each, fill the Browse
            // grid well past one screen.
            for (int i = 0; i < 80; i++) {
                ServerPlayer seller = i % 20 == 0 ? world.join("Seller" + i / 20) : world.server.m_6846_().getPlayerByName("Seller" + i / 20);
                ItemStack named = new ItemStack(Items.COBBLESTONE, 1);
                named.setHoverName(Component.m_237113_("Stone " + i));
                sell(world, seller, named, 1);
            }
            Minecraft mc = openMarketplace(world, "Steve");
            // A MarketLayout built at 640 by 360 is used to aim clicks. The first cell's centre is
            // the cell corner, 4 in from the left column and content top, plus 8.
            MarketLayout layout = new MarketLayout(640, 360);
            double firstCellX = layout.leftColX + 4 + 8;
            double firstCellY = layout.contentY + 4 + 8;
            world.click(mc, firstCellX, firstCellY);
            String topBefore = TestWorld.screen(mc);

            // The scrollbar is aimed 2 past the left column's right edge plus 3. Pressing near its
            // top, dragging 200 down and releasing must scroll the grid.
            double barX = layout.leftColX + layout.leftColW + 2 + 3;
            mc.mouseClicked(barX, layout.contentY + 5, 0);
            mc.mouseDragged(barX, layout.contentY + 5 + 200, 0, 0, 200);
            mc.mouseReleased(barX, layout.contentY + 5 + 200, 0);
            world.click(mc, firstCellX, firstCellY);
            String topAfter = TestWorld.screen(mc);
            String nameBefore = topBefore.lines().filter(l -> l.contains("\"Stone ")).findFirst().orElseThrow();
            String nameAfter = topAfter.lines().filter(l -> l.contains("\"Stone ")).findFirst().orElseThrow();
            // Compares the rows from their first quote onward. A different stone name in the
            // top-left cell shows that the drag moved the grid.
            assertNotEquals(nameBefore.substring(nameBefore.indexOf('"')), nameAfter.substring(nameAfter.indexOf('"')),
                "another item stands in the top-left cell");
        }
    }
}
