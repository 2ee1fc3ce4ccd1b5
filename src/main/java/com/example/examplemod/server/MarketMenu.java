/*
 * Builds the container's slots in a fixed order: the market inventory's 54 slots (indices 0 to 53)
 * when the player has one, then the 27 main inventory slots, then the 9 hotbar slots. Shift-click
 * relies on that order, treating the last 36 slots as the player's and everything before them as
 * the market's. Pixel positions follow 18 px cells from x 8, with market rows from y 18, the main
 * inventory from y 140 and the hotbar at y 198.
 */
package com.example.examplemod.server;

import com.example.examplemod.ExampleMod;
import com.example.examplemod.capability.MarketInventoryCapability;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.SlotItemHandler;

/**
 * The /market container: the player's 54 market-inventory slots in six rows of nine above the
 * player's inventory, laid out for MarketScreen's 176x222 generic_54 background.
 */
public class MarketMenu extends AbstractContainerMenu {
    private static final int MARKET_ROWS = 6;
    private static final int MARKET_SLOTS = MARKET_ROWS * 9;

    public MarketMenu(int containerId, Inventory playerInventory) {
        super(ExampleMod.MARKET_MENU.get(), containerId);
        MarketInventoryCapability market = MarketInventoryCapability.getMarketInventory(playerInventory.f_35978_);
        // Without the capability no market slots are added, leaving only the 36 player slots.
        if (market != null) {
            for (int row = 0; row < MARKET_ROWS; row++) {
                for (int col = 0; col < 9; col++) {
                    m_38897_(new SlotItemHandler(market, col + row * 9, 8 + col * 18, 18 + row * 18));
                }
            }
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Player inventory indices 9 to 35 are the main rows; 0 to 8 below are the hotbar.
                m_38897_(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 140 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            m_38897_(new Slot(playerInventory, col, 8 + col * 18, 198));
        }
    }

    @Override
    public boolean m_6875_(Player player) {
        return true;
    }

    /** Shift-click: a market stack goes to the player's inventory, a player stack to the market. */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) {
            return ItemStack.f_41583_;
        }
        // Works with or without market slots: with them there are 90 slots and marketEnd is 54;
        // without them marketEnd is 0 and the market range is empty.
        int marketEnd = f_38839_.size() - 36;
        ItemStack stack = slot.m_7993_();
        ItemStack original = stack.m_41777_();
        // Example: index 10 is a market slot, so its stack is offered to indices 54 to 89 with the
        // reverse flag true; index 60 goes to indices 0 to 53.
        boolean moved = index < marketEnd
            ? m_38903_(stack, marketEnd, f_38839_.size(), true)
            : m_38903_(stack, 0, marketEnd, false);
        // Returning an empty stack when nothing moved ends the shift-click loop instead of
        // retrying the same slot.
        if (!moved) {
            return ItemStack.f_41583_;
        }
        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        return original;
    }
}
