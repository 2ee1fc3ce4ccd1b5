/*
 * Tests the marketplace on a running server. It covers the order book's listing order, per-order
 * purchase locks, single-order buys checked against credits, orders of items no longer registered,
 * multi-seller buys under a price cap, the op-only purge and debug commands, and persistence
 * across a restart. Orders are built directly by sellOrder or created by a client message.
 * Purchases are sent as messages on plain connections, so after each send the test can check
 * credits, remaining quantities, purchase records and the replies sent back.
 */
package com.example.examplemod.marketplace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.examplemod.CreditsManager;
import com.example.examplemod.TestWorld;
import com.example.examplemod.capability.MarketInventoryCapability;
import com.example.examplemod.network.BuyFailedS2C;
import com.example.examplemod.network.BuyOrderC2S;
import com.example.examplemod.network.CreateSellOrderC2S;
import com.example.examplemod.network.BuyResultS2C;
import com.example.examplemod.network.MultiSellerPurchaseC2S;
import com.example.examplemod.network.UnlistOrderC2S;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class MarketplaceTest {

    /**
     * Builds a diamond sell order whose saved stack count equals the order quantity; price is per
     * unit, as the buys below charge quantity times price.
     */
    static MarketOrder sellOrder(ServerPlayer seller, int quantity, long price) {
        CompoundTag stack = new ItemStack(Items.DIAMOND, quantity).m_41739_(new CompoundTag());
        return new MarketOrder(seller.m_20148_(), seller.m_36316_().getName(), MarketOrder.OrderType.SELL,
            "minecraft:diamond", stack, price, quantity);
    }

    @Test
    void orderBookListsActiveSellOrdersCheapestFirst() throws Exception {
        try (TestWorld world = new TestWorld()) {
            ServerPlayer seller = world.join("Seller");
            MarketData market = MarketData.get(world.level());
            MarketOrder dear = sellOrder(seller, 5, 30);
            MarketOrder cheap = sellOrder(seller, 5, 10);
            MarketOrder soldOut = sellOrder(seller, 5, 1);
            // Filling all 5 leaves nothing remaining, so this order must drop out of the listing
            // even though it is the cheapest.
            soldOut.fill(5);
            market.addOrder(dear);
            market.addOrder(cheap);
            market.addOrder(soldOut);

            // Orders come back by ascending price, whatever the order they were added in, and only
            // while something remains.
            assertEquals(List.of(cheap, dear), market.getSellOrders("minecraft:diamond"));
            market.cancelOrder(cheap.getOrderId());
            assertEquals(List.of(dear), market.getSellOrders("minecraft:diamond"));
        }
    }

    @Test
    void aLockedOrderRefusesASecondBuyerUntilReleased() {
        UUID first = UUID.randomUUID();
        UUID second = UUID.randomUUID();
        // The first buyer holds the lock on this order key, so a second buyer is refused with a
        // message naming someone else.
        assertTrue(TransactionValidator.tryAcquireLock("order-1", first, 2).success);
        TransactionValidator.TransactionResult refused = TransactionValidator.tryAcquireLock("order-1", second, 1);
        assertFalse(refused.success);
        assertTrue(refused.failureReason.contains("someone else"));
        // A release from a buyer who does not hold the lock has no effect, as the refused attempt
        // right after shows.
        TransactionValidator.releaseLock("order-1", second, false);
        assertFalse(TransactionValidator.tryAcquireLock("order-1", second, 1).success, "only the holder releases");
        TransactionValidator.releaseLock("order-1", first, true);
        assertTrue(TransactionValidator.tryAcquireLock("order-1", second, 1).success);
        // Released at the end so this key is not left locked after the test.
        TransactionValidator.releaseLock("order-1", second, true);
    }

    @Test
    void buyingAnOrderChargesTheBuyerAndRecordsThePurchase() throws Exception {
        try (TestWorld world = new TestWorld()) {
            ServerPlayer seller = world.join("Seller");
            ServerPlayer buyer = world.join("Buyer");
            MarketOrder order = sellOrder(seller, 5, 10);
            MarketData.get(world.level()).addOrder(order);
            CreditsManager credits = CreditsManager.get(world.level());
            credits.addCredits(buyer.m_20148_(), 25);

            // 3 × 10 = 30 is more than the 25 held, so the buy is refused and the order keeps all
            // 5.
            world.send(buyer, new BuyOrderC2S(order.getOrderId(), 3));
            assertTrue(TestWorld.text(buyer.actionBarLog).contains("Insufficient credits! Need 30, have 25"));
            assertEquals(5, order.getRemainingQuantity());

            // 2 × 10 = 20 leaves the buyer 5 and the order 3, and both sides get a chat message.
            world.send(buyer, new BuyOrderC2S(order.getOrderId(), 2));
            assertEquals(5, credits.getCredits(buyer.m_20148_()));
            assertEquals(3, order.getRemainingQuantity());
            assertTrue(TestWorld.text(buyer.chatLog).contains("Purchased 2x Diamond for 20 credits!"));
            assertTrue(TestWorld.text(seller.chatLog).contains("Sold 2 items for 20 credits!"));
            List<CompoundTag> bought = PurchaseData.get(world.level()).getBuyerPurchases(buyer.m_20148_());
            assertEquals(1, bought.size());
            // The purchase record keeps the total paid, 20, under totalPrice.
            assertEquals(20, bought.get(0).m_128454_("totalPrice"));

            // An unknown order id brings both an action bar message and a BuyFailedS2C with the
            // reason.
            world.send(buyer, new BuyOrderC2S("gone", 1));
            assertTrue(TestWorld.text(buyer.actionBarLog).contains("Item no longer available!"));
            assertEquals("Item no longer available", world.received(buyer, BuyFailedS2C.class).get(0).getReason());
        }
    }

    /** Issue 16: an order whose item is no longer registered is neither sold nor unlisted. */
    @Test
    void anOrderOfAnUnregisteredItemIsNeitherSoldNorUnlisted() throws Exception {
        try (TestWorld world = new TestWorld()) {
            ServerPlayer seller = world.join("Seller");
            ServerPlayer buyer = world.join("Buyer");
            // The order names an item id the registry does not know and carries an empty stack
            // tag.
            MarketOrder order = new MarketOrder(seller.m_20148_(), "Seller", MarketOrder.OrderType.SELL,
                "minecraft:removed_item", new CompoundTag(), 10, 5);
            MarketData.get(world.level()).addOrder(order);
            CreditsManager credits = CreditsManager.get(world.level());
            credits.addCredits(buyer.m_20148_(), 50);

            // The buy is refused before anything is charged or filled: credits stay 50 and the
            // order keeps 5.
            world.send(buyer, new BuyOrderC2S(order.getOrderId(), 2));
            assertTrue(TestWorld.text(buyer.actionBarLog).contains("Item no longer exists!"));
            assertEquals(50, credits.getCredits(buyer.m_20148_()));
            assertEquals(5, order.getRemainingQuantity());

            // Unlisting is refused as well, so the order stays active and still stored under its
            // id.
            world.send(seller, new UnlistOrderC2S(order.getOrderId()));
            assertTrue(TestWorld.text(seller.actionBarLog).contains("Item no longer exists!"));
            assertTrue(order.isActive());
            assertEquals(order, MarketData.get(world.level()).getOrder(order.getOrderId()));
        }
    }

    @Test
    void aMultiSellerPurchaseFillsCheapestFirstUpToThePriceCapWhenAffordable() throws Exception {
        try (TestWorld world = new TestWorld()) {
            ServerPlayer buyer = world.join("Buyer");
            MarketData market = MarketData.get(world.level());
            MarketOrder cheap = sellOrder(world.join("A"), 3, 10);
            MarketOrder middle = sellOrder(world.join("B"), 4, 12);
            MarketOrder dear = sellOrder(world.join("C"), 5, 50);
            // Orders are added dearest first, so the cheapest-first fill below cannot come from
            // insertion order.
            market.addOrder(dear);
            market.addOrder(middle);
            market.addOrder(cheap);
            CreditsManager credits = CreditsManager.get(world.level());
            credits.addCredits(buyer.m_20148_(), 60);

            // Worked case with a cap of 12: 3 at 10 from A plus 3 at 12 from B makes 30 + 36 = 66.
            // That is more than 60, so nothing is bought.
            world.send(buyer, new MultiSellerPurchaseC2S("minecraft:diamond", "minecraft:diamond", 6, 12));
            assertTrue(TestWorld.text(buyer.actionBarLog).contains("Insufficient credits! Need 66, have 60"));
            assertEquals(3, cheap.getRemainingQuantity());

            credits.addCredits(buyer.m_20148_(), 100);
            // With 160 and a request of 9, only 7 units are priced at or under 12: 3 at 10 plus 4
            // at 12. That costs 30 + 48 = 78 and leaves 82, and the reply reports a partial fill
            // of 7.
            world.send(buyer, new MultiSellerPurchaseC2S("minecraft:diamond", "minecraft:diamond", 9, 12));
            assertEquals(160 - 30 - 48, credits.getCredits(buyer.m_20148_()));
            assertEquals(List.of(dear), market.getSellOrders("minecraft:diamond"), "the 50-credit order is above the cap");
            BuyResultS2C partial = world.received(buyer, BuyResultS2C.class).get(0);
            assertEquals("Partial fulfillment", partial.getMessage());
            assertEquals(7, partial.getActuallyPurchased());
            // One purchase record is kept per seller order filled, so there are two.
            assertEquals(2, PurchaseData.get(world.level()).getBuyerPurchases(buyer.m_20148_()).size());
        }
    }

    /** J23 purge and J24 identity debug switch, both for ops only. */
    @Test
    void opsPurgeTheMarketAndSwitchIdentityLogging() throws Exception {
        try (TestWorld world = new TestWorld()) {
            ServerPlayer seller = world.join("Seller");
            MarketData.get(world.level()).addOrder(sellOrder(seller, 5, 10));
            CreditsManager.get(world.level()).addCredits(seller.m_20148_(), 7);

            // Before being made op, both commands return 0, and the order is still there.
            assertEquals(0, world.command(seller, "market purge"));
            assertEquals(0, world.command(seller, "marketdebug identity on"));
            assertEquals(1, MarketData.get(world.level()).getAllOrders().size());

            world.console("op Seller");
            assertEquals(1, world.command(seller, "marketdebug identity on"));
            assertTrue(TestWorld.text(seller.chatLog).contains("Item identity debug logging ENABLED"));
            // Turns identity logging off again once the op check has passed.
            world.command(seller, "marketdebug identity off");
            // The purge empties the order book and also resets the seller's credits from 7 to 0.
            assertEquals(1, world.command(seller, "market purge"));
            assertTrue(TestWorld.text(seller.chatLog).contains("Marketplace data purged successfully!"));
            assertTrue(MarketData.get(world.level()).getAllOrders().isEmpty());
            assertEquals(0, CreditsManager.get(world.level()).getCredits(seller.m_20148_()));
        }
    }

    /** J44: wallets, orders, purchases, listing slots and market inventories are back after a restart. */
    @Test
    void theEconomySurvivesARestart() throws Exception {
        TestWorld first = new TestWorld();
        ServerPlayer seller = first.join("Seller");
        ServerPlayer buyer = first.join("Buyer");
        MarketInventoryCapability.getMarketInventory(seller).setStackInSlot(0, new ItemStack(Items.DIAMOND, 20));
        // Lists 5 of the 20 diamonds in market slot 0 at 10 each, leaving 15 in the market.
        first.send(seller, new CreateSellOrderC2S("minecraft:diamond", 0, 5, 10));
        MarketOrder order = MarketData.get(first.level()).getPlayerOrders(seller.m_20148_()).get(0);
        CreditsManager.get(first.level()).addCredits(buyer.m_20148_(), 50);
        // The buyer pays 2 × 10 = 20 of 50, leaving 30, and the order keeps 3.
        first.send(buyer, new BuyOrderC2S(order.getOrderId(), 2));
        // Closed outside a try so the second world starts on the same directory only after this
        // server has stopped and written its data.
        first.close();

        try (TestWorld second = new TestWorld(first.dir)) {
            ServerPlayer sellerAgain = second.join("Seller");
            // The seller's market inventory, wallet, order, purchase record and listing slot are
            // each read back from the saved world.
            assertEquals(15, TestWorld.marketCount(sellerAgain, Items.DIAMOND));
            assertEquals(30, CreditsManager.get(second.level()).getCredits(buyer.m_20148_()));
            assertEquals(3, MarketData.get(second.level()).getOrder(order.getOrderId()).getRemainingQuantity());
            assertEquals(1, PurchaseData.get(second.level()).getBuyerPurchases(buyer.m_20148_()).size());
            assertEquals(1, PlayerMarketListings.get(second.level()).getActiveListings(seller.m_20148_()).size());
        }
    }
}
