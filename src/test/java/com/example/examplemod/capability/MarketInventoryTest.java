package com.example.examplemod.capability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.examplemod.TestWorld;
import com.example.examplemod.network.DepositCarriedToMarketC2S;
import com.example.examplemod.network.SyncMarketInventoryS2C;
import com.example.examplemod.util.ItemStackIdentity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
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

        ItemStack left = market.insertItem(new ItemStack(Items.COBBLESTONE, 30));
        assertTrue(left.m_41619_());
        assertEquals(80, market.getStackInSlot(5).m_41613_(), "the two stacks merged beyond 64, up to 99");
        assertEquals(30, market.getStackInSlot(0).m_41613_());
        assertEquals(1, market.getStackInSlot(7).m_41613_(), "different tags never merge");

        ItemStack taken = market.extractItem(5, 100, false);
        assertEquals(80, taken.m_41613_());
        assertTrue(market.getStackInSlot(5).m_41619_());
        assertSame(ItemStack.f_41583_, market.extractItem(5, 1, false));
    }

    @Test
    void carriedStackIsDepositedAndSurvivesDeath() throws Exception {
        try (TestWorld world = new TestWorld()) {
            ServerPlayer steve = world.join("Steve");
            steve.f_36096_.m_142503_(new ItemStack(Items.DIAMOND, 12));
            world.send(steve, new DepositCarriedToMarketC2S());

            assertTrue(steve.f_36096_.m_142621_().m_41619_());
            assertEquals("Deposited 12x [Diamond] to Market Inventory", TestWorld.text(steve.actionBarLog));
            assertEquals(12, world.received(steve, SyncMarketInventoryS2C.class).get(0).getSlotItems().get(0).m_41613_());

            ServerPlayer respawned = world.server.m_6846_().respawn(steve);
            assertEquals(12, MarketInventoryCapability.getMarketInventory(respawned).getStackInSlot(0).m_41613_());

            MarketInventoryCapability full = MarketInventoryCapability.getMarketInventory(respawned);
            for (int i = 0; i < full.getSlots(); i++) {
                ItemStack named = new ItemStack(Items.COBBLESTONE, 99);
                named.setHoverName(Component.m_237113_("Stone " + i));
                full.setStackInSlot(i, named);
            }
            respawned.f_36096_.m_142503_(new ItemStack(Items.DIAMOND, 1));
            world.send(respawned, new DepositCarriedToMarketC2S());
            assertTrue(TestWorld.text(respawned.actionBarLog).contains("Market Inventory is full!"));
        }
    }
}
