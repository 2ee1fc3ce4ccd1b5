/*
 * Tests the marketplace GUI in three ways: how CategoryMatcher sorts item stacks into the icon
 * rail's categories, how the server-side MarketMenu lays out and quick-moves its entries, and how
 * the client opens MarketScreen and CustomMarketScreen. The world-based tests open a TestWorld in
 * try-with-resources, so it is closed even when an assertion fails. They join or connect a player,
 * put items into the market inventory, and then issue commands or clicks. Results are read from
 * the player's open menu, the market slots and the drawn screen text.
 */
package com.example.examplemod.marketplace.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.examplemod.TestWorld;
import com.example.examplemod.capability.MarketInventoryCapability;
import com.example.examplemod.marketplace.gui.widget.CategoryIconRail.Category;
import com.example.examplemod.marketplace.gui.widget.CategoryMatcher;
import com.example.examplemod.marketplace.gui.widget.MarketEntryView;
import com.example.examplemod.server.MarketMenu;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;

import org.junit.jupiter.api.Test;

class MarketScreensTest {

    @Test
    void categoryMatcherSortsItemsIntoTheRailsCategories() {
        // The enchanted stack is the same item as the TOOLS entry but is expected in MAGIC. So an
        // enchantment must decide the category ahead of the item itself.
        ItemStack enchantedPick = new ItemStack(Items.f_42390_);
        enchantedPick.enchant(Enchantments.EFFICIENCY, 2);
        Map<ItemStack, Category> expected = Map.of(
            new ItemStack(Items.f_42388_), Category.COMBAT,
            new ItemStack(Items.SHIELD), Category.COMBAT,
            new ItemStack(Items.f_42390_), Category.TOOLS,
            new ItemStack(Items.f_42416_), Category.MATERIALS,
            new ItemStack(Items.f_42690_), Category.MAGIC,
            enchantedPick, Category.MAGIC,
            new ItemStack(Items.f_42451_), Category.TECH,
            new ItemStack(Items.f_42009_), Category.MISC);
        // Map.of has no fixed iteration order, so each stack is checked on its own. No assertion
        // relies on an earlier one.
        expected.forEach((stack, category) -> {
            MarketEntryView entry = new MarketEntryView(stack, 1, 1);
            assertTrue(CategoryMatcher.matchesCategory(entry, category), stack + " in " + category);
            assertTrue(CategoryMatcher.matchesCategory(entry, Category.ALL));
            // MISC is skipped for the MISC entry, which must match it. Every other entry must be
            // rejected by MISC, so MISC cannot claim an item another category already claims.
            if (category != Category.MISC) {
                assertFalse(CategoryMatcher.matchesCategory(entry, Category.MISC), stack + " not in MISC");
            }
        });
    }

    @Test
    void marketCommandOpensTheMenuWhoseShiftClickMovesStacksBetweenItsParts() throws Exception {
        try (TestWorld world = new TestWorld()) {
            ServerPlayer steve = world.join("Steve");
            // The market slot is filled before the command runs, so the menu's first market entry
            // holds 20 diamonds when it opens.
            MarketInventoryCapability market = MarketInventoryCapability.getMarketInventory(steve);
            market.setStackInSlot(0, new ItemStack(Items.DIAMOND, 20));

            assertEquals(1, world.command(steve, "market"));
            MarketMenu menu = assertInstanceOf(MarketMenu.class, steve.f_36096_);
            // The 54 market entries come first, then 36 player entries. Entry 54 is the first
            // player entry and entry 81 is 54 + 27, the first entry after three rows of 27.
            assertEquals(54 + 36, menu.f_38839_.size());
            assertEquals(8, menu.f_38839_.get(0).f_40220_);
            assertEquals(18, menu.f_38839_.get(0).f_40221_);
            assertEquals(140, menu.f_38839_.get(54).f_40221_);
            assertEquals(198, menu.f_38839_.get(81).f_40221_);

            // A quick move from market entry 0 must empty the market slot entirely and put all 20
            // diamonds into player inventory index 8.
            menu.clicked(0, 0, ClickType.QUICK_MOVE, steve);
            assertTrue(market.getStackInSlot(0).m_41619_());
            assertEquals(20, steve.m_150109_().m_8020_(8).m_41613_(), "into the hotbar's last slot first");
            // Entry 89 is 54 + 27 + 8, the same index 8 the diamonds moved into. Quick-moving it
            // must return all 20 to market slot 0, so the move works in both directions.
            menu.clicked(89, 0, ClickType.QUICK_MOVE, steve);
            assertEquals(20, market.getStackInSlot(0).m_41613_());
        }
    }

    /** J8: /market typed in the client opens MarketScreen over the market menu; J7: the inventory icon opens the marketplace. */
    @Test
    void marketCommandOpensMarketScreenAndTheIconOpensTheMarketplace() throws Exception {
        try (TestWorld world = new TestWorld()) {
            Minecraft mc = world.connect("Steve");
            ServerPlayer steve = world.server.m_6846_().getPlayerByName("Steve");
            // The 7 diamonds in market slot 2 are what the screen text must later show as
            // minecraft:diamond x7.
            MarketInventoryCapability.getMarketInventory(steve).setStackInSlot(2, new ItemStack(Items.DIAMOND, 7));
            mc.getConnection().sendCommand("market");
            // The world is pumped after each client action so the command and any replies take
            // effect before the screen is read.
            world.pump();
            assertInstanceOf(MarketScreen.class, mc.f_91080_);
            String shown = TestWorld.screen(mc);
            assertTrue(shown.contains("\"Market\"") && shown.contains("minecraft:diamond x7"), shown);
            mc.keyPressed(256);
            world.pump();
            assertInstanceOf(InventoryMenu.class, steve.f_36096_, "closing the screen closes the server's menu");
            // Run from the console, the same command must return 0, while run by the player it
            // returned 1.
            assertEquals(0, world.console("market"));

            // The inventory screen is set directly on the client rather than opened through a key.
            mc.m_91152_(new InventoryScreen(mc.f_91074_));
            InventoryScreen inventory = (InventoryScreen) mc.f_91080_;
            // The click goes to offset 152, 48 from the inventory's GUI origin, plus 8 on each
            // axis, the same centring offset these tests add to cell corners elsewhere.
            world.click(mc, inventory.getGuiLeft() + 152 + 8, inventory.getGuiTop() + 48 + 8);
            assertInstanceOf(CustomMarketScreen.class, mc.f_91080_);
            assertTrue(TestWorld.screen(mc).contains("\"Marketplace\""));
        }
    }
}
