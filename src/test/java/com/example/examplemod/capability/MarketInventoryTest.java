/*
 * Tests the per-player market inventory. It covers identity keys that ignore counts and separate
 * tags, insert and extract on the capability itself, and deposits and withdrawals, driven through
 * the client's screens or sent as messages on plain connections. The full-inventory cases share
 * helpers: one fills every main slot with cobblestone and leaves one diamond in the offhand, and
 * one fills the market around a 99-diamond slot 0. A withdrawal then has nowhere to go and must
 * leave the market count unchanged.
 */
package com.example.examplemod.capability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.examplemod.TestWorld;
import com.example.examplemod.network.DepositCarriedToMarketC2S;
import com.example.examplemod.marketplace.gui.CustomMarketScreen;
import com.example.examplemod.network.WithdrawMarketItemC2S;
import com.example.examplemod.network.WithdrawMarketSlotC2S;
import com.example.examplemod.trade.network.DepositPlayerSlotToMarketC2S;
import com.example.examplemod.util.ItemStackIdentity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;

import org.junit.jupiter.api.Test;

class MarketInventoryTest {

    @Test
    void identityKeysIgnoreTheCountAndTellTagsApart() {
        ItemStack one = new ItemStack(Items.f_42388_);
        ItemStack enchanted = new ItemStack(Items.f_42388_);
        // Same item and same enchantment as sameEnchant below, but count 1 against 5; the keys
        // must still match.
        enchanted.enchant(Enchantments.SHARPNESS, 3);
        ItemStack sameEnchant = new ItemStack(Items.f_42388_, 5);
        sameEnchant.enchant(Enchantments.SHARPNESS, 3);

        assertEquals(ItemStackIdentity.getIdentityKey(new ItemStack(Items.COBBLESTONE, 1)),
            ItemStackIdentity.getIdentityKey(new ItemStack(Items.COBBLESTONE, 64)));
        assertNotEquals(ItemStackIdentity.getIdentityKey(one), ItemStackIdentity.getIdentityKey(enchanted));
        assertEquals(ItemStackIdentity.getIdentityKey(enchanted), ItemStackIdentity.getIdentityKey(sameEnchant));
        // An order's saved stack, read back, has the same key as the stack it was made from.
        CompoundTag saved = sameEnchant.m_41739_(new CompoundTag());
        assertEquals(ItemStackIdentity.getIdentityKey(enchanted), ItemStackIdentity.getIdentityKey(ItemStack.m_41712_(saved)));
    }

    @Test
    void insertCompressesFirstThenFillsFromSlotZero() {
        MarketInventoryCapability market = new MarketInventoryCapability();
        market.setStackInSlot(0, new ItemStack(Items.COBBLESTONE, 40));
        market.setStackInSlot(5, new ItemStack(Items.COBBLESTONE, 40));
        ItemStack sword = new ItemStack(Items.f_42388_);
        sword.enchant(Enchantments.SHARPNESS, 1);
        market.setStackInSlot(7, sword);
        market.setStackInSlot(8, new ItemStack(Items.f_42388_));

        // Worked case: slots 0 and 5 each hold 40 cobblestone. Insert first merges slot 0 into
        // slot 5, giving 80 (within the 99 limit) and emptying slot 0. The inserted 30 then goes
        // into the lowest free slot, slot 0.
        ItemStack left = market.insertItem(new ItemStack(Items.COBBLESTONE, 30));
        assertTrue(left.m_41619_());
        assertEquals(80, market.getStackInSlot(5).m_41613_(), "the two stacks merged beyond 64, up to 99");
        assertEquals(30, market.getStackInSlot(0).m_41613_());
        // Slot 7 holds an enchanted sword and slot 8 a plain one; the tag difference keeps them
        // apart, so slot 7 stays at 1.
        assertEquals(1, market.getStackInSlot(7).m_41613_(), "different tags never merge");

        // Asking for 100 from a slot of 80 returns the 80 and empties the slot.
        ItemStack taken = market.extractItem(5, 100, false);
        assertEquals(80, taken.m_41613_());
        assertTrue(market.getStackInSlot(5).m_41619_());
        // Extracting from an empty slot returns the shared empty stack instance itself, not a new
        // empty stack.
        assertSame(ItemStack.f_41583_, market.extractItem(5, 1, false));
    }

    /** J9 deposit the carried stack from the inventory screen, J11 view it, J12 withdraw it (J7's mistake on the way). */
    @Test
    void depositFromTheInventoryScreenThenViewAndWithdrawIt() throws Exception {
        try (TestWorld world = new TestWorld()) {
            Minecraft mc = world.connect("Steve");
            ServerPlayer steve = world.server.m_6846_().getPlayerByName("Steve");
            world.console("give Steve diamond 12");
            mc.m_91152_(new InventoryScreen(mc.f_91074_));
            world.pump();
            InventoryScreen inventory = (InventoryScreen) mc.f_91080_;
            world.clickItem(mc, "minecraft:diamond");
            // Clicking the diamonds on the client picks them up; the server's carried stack must
            // show the same 12.
            assertEquals(12, steve.f_36096_.m_142621_().m_41613_(), "picked up on the server too");

            // The market icon's centre: 152 and 48 from the screen's left and top, plus 8 to reach
            // the middle of a 16-pixel icon.
            double iconX = inventory.getGuiLeft() + 152 + 8;
            double iconY = inventory.getGuiTop() + 48 + 8;
            // A press alone must leave the inventory screen open while a stack is carried; the
            // release that follows makes the deposit.
            mc.mouseClicked(iconX, iconY, 0);
            assertInstanceOf(InventoryScreen.class, mc.f_91080_, "pressing while carrying does not open the market");
            mc.mouseReleased(iconX, iconY, 0);
            world.pump();
            assertEquals("Deposited 12x [Diamond] to Market Inventory", TestWorld.text(mc.f_91074_.actionBarLog));
            assertTrue(mc.f_91074_.f_36096_.m_142621_().m_41619_());

            mc.m_91152_(new CustomMarketScreen(mc.f_91074_));
            world.pump();
            // Clicking Create shows the deposited items list with the 12 diamonds; clicking X
            // withdraws them.
            world.click(mc, "Create");
            String shown = TestWorld.screen(mc);
            assertTrue(shown.contains("\"Deposited Items\"") && shown.contains("\"x12\""), shown);
            world.click(mc, "X");
            assertTrue(TestWorld.text(mc.f_91074_.chatLog).contains("\u2713 Withdrew 12x [Diamond]"));
            // The withdrawn diamonds land in main inventory slot 0, and the market holds none
            // afterwards.
            assertEquals(12, steve.m_150109_().m_8020_(0).m_41613_());
            assertEquals(0, TestWorld.marketCount(steve, Items.DIAMOND));
            assertTrue(TestWorld.screen(mc).contains("No items deposited"));

            // Slot 99 is beyond the market's slots (the fill helpers use 0 to 53), so the server
            // answers with an error.
            world.send(steve, new WithdrawMarketSlotC2S(99, 1));
            assertTrue(TestWorld.text(steve.actionBarLog).contains("Invalid slot index!"));

            // With every main slot full and one diamond in the offhand, the 20 diamonds must not
            // stack onto the offhand. All of them go back to the market.
            fillMainInventoryWithADiamondInTheOffhand(steve);
            MarketInventoryCapability.getMarketInventory(steve).setStackInSlot(0, new ItemStack(Items.DIAMOND, 20));
            world.send(steve, new WithdrawMarketSlotC2S(0, 20));
            assertArmourAndOffhandUnfilled(steve);
            assertEquals(20, TestWorld.marketCount(steve, Items.DIAMOND), "put back into the market inventory");

            // Slot 0 holds 99 diamonds and every other market slot is full. The withdrawal reports
            // 35 left over and the market total must still be 99.
            fillMarketAroundNinetyNineDiamonds(steve);
            world.send(steve, new WithdrawMarketSlotC2S(0, 99));
            assertTrue(TestWorld.text(steve.actionBarLog).contains("Your inventory is full! 35 items remain in market inventory."));
            assertEquals(99, TestWorld.marketCount(steve, Items.DIAMOND), "issue 16: none lost");
        }
    }

    /** J10 a player slot to the market, J13 withdraw by item id, J14 the market inventory kept through death. */
    @Test
    void slotDepositWithdrawByIdAndKeptThroughDeath() throws Exception {
        try (TestWorld world = new TestWorld()) {
            ServerPlayer steve = world.join("Steve");
            steve.m_150109_().m_6836_(4, new ItemStack(Items.DIAMOND, 12));
            // Slot 99 is out of range and must be ignored; the deposit of slot 4 right after must
            // still empty that slot.
            world.send(steve, new DepositPlayerSlotToMarketC2S(99));
            world.send(steve, new DepositPlayerSlotToMarketC2S(4));
            assertTrue(steve.m_150109_().m_8020_(4).m_41619_());
            assertEquals(12, TestWorld.marketCount(steve, Items.DIAMOND));

            // No emerald was deposited, so this withdrawal is refused with the refresh hint.
            world.send(steve, new WithdrawMarketItemC2S("minecraft:emerald", 1));
            assertTrue(TestWorld.text(steve.actionBarLog).contains("Item not found in your deposited inventory! Please refresh."));
            // 3 of the 12 diamonds go to main slot 0, leaving 9 in the market.
            world.send(steve, new WithdrawMarketItemC2S("minecraft:diamond", 3));
            assertEquals(3, steve.m_150109_().m_8020_(0).m_41613_());
            // Every main slot now holds cobblestone except slot 0, which holds 3 diamonds. The
            // request for 9 fits only by stacking there: 3 + 9 = 12, which takes the whole market
            // slot.
            fillMainInventoryWithADiamondInTheOffhand(steve);
            steve.m_150109_().m_6836_(0, new ItemStack(Items.DIAMOND, 3));
            world.send(steve, new WithdrawMarketItemC2S("minecraft:diamond", 9));
            assertTrue(TestWorld.text(steve.chatLog).contains("\u2713 Withdrew 9x [Diamond]"), "the whole slot");
            assertEquals(12, steve.m_150109_().m_8020_(0).m_41613_());

            // Slot 0 is cobblestone again, so the only diamond stack left is in the offhand. The 9
            // must not go there and return to the market.
            fillMainInventoryWithADiamondInTheOffhand(steve);
            MarketInventoryCapability.getMarketInventory(steve).setStackInSlot(0, new ItemStack(Items.DIAMOND, 9));
            world.send(steve, new WithdrawMarketItemC2S("minecraft:diamond", 9));
            assertArmourAndOffhandUnfilled(steve);
            assertEquals(9, TestWorld.marketCount(steve, Items.DIAMOND), "put back into the market inventory");
            fillMarketAroundNinetyNineDiamonds(steve);
            world.send(steve, new WithdrawMarketItemC2S("minecraft:diamond", 99));
            assertEquals(99, TestWorld.marketCount(steve, Items.DIAMOND), "issue 16: none lost");
            // The market is reset to 9 diamonds so the check after death counts a known amount.
            MarketInventoryCapability.getMarketInventory(steve).setStackInSlot(0, new ItemStack(Items.DIAMOND, 9));

            world.console("kill Steve");
            ServerPlayer respawned = world.server.m_6846_().getPlayerByName("Steve");
            // Death gives a new player object; the main inventory is emptied, but the market
            // inventory is carried over to it.
            assertNotSame(steve, respawned);
            assertTrue(respawned.m_150109_().m_8020_(0).m_41619_(), "the inventory is lost");
            assertEquals(9, TestWorld.marketCount(respawned, Items.DIAMOND), "the market inventory is kept");

            // All 54 slots hold stone with distinct names, so nothing merges and no slot is free
            // for the carried diamond.
            TestWorld.fillMarketWithStone(respawned, 0, 54);
            respawned.f_36096_.m_142503_(new ItemStack(Items.DIAMOND, 1));
            world.send(respawned, new DepositCarriedToMarketC2S());
            assertTrue(TestWorld.text(respawned.actionBarLog).contains("Market Inventory is full!"));
            // The refused deposit leaves the single diamond on the cursor.
            assertEquals(1, respawned.f_36096_.m_142621_().m_41613_());
        }
    }

    /** Slot 0 holds 99 diamonds, more than one insert puts in a slot; the other slots are full. */
    private static void fillMarketAroundNinetyNineDiamonds(ServerPlayer player) {
        // 99 diamonds fill slot 0 to its limit, and slots 1 to 53 get stone. A withdrawal's
        // leftover can then only go back into slot 0.
        MarketInventoryCapability.getMarketInventory(player).setStackInSlot(0, new ItemStack(Items.DIAMOND, 99));
        TestWorld.fillMarketWithStone(player, 1, 54);
    }

    private static void fillMainInventoryWithADiamondInTheOffhand(ServerPlayer player) {
        // Indices 0 to 35 are the main slots; index 40 holds the offhand, as the armour and
        // offhand check below reads them.
        for (int i = 0; i < 36; i++) {
            player.m_150109_().m_6836_(i, new ItemStack(Items.COBBLESTONE, 64));
        }
        player.m_150109_().m_6836_(40, new ItemStack(Items.DIAMOND, 1));
    }

    /** Issue 9.2: a withdraw goes to the 36 main slots only, neither stacking nor placing beyond them. */
    private static void assertArmourAndOffhandUnfilled(ServerPlayer player) {
        // Indices 36 to 39 must stay empty. The offhand must still hold exactly its one diamond,
        // so nothing was stacked onto it.
        for (int i = 36; i < 40; i++) {
            assertTrue(player.m_150109_().m_8020_(i).m_41619_(), "slot " + i);
        }
        assertEquals(1, player.m_150109_().m_8020_(40).m_41613_(), "offhand");
    }
}
