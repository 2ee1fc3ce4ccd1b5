/*
 * Holds one marketplace listing as final values for the widgets: a stack to draw, a title, a
 * price, a quantity, an optional seller and an entry id.
 */
package com.example.examplemod.marketplace.gui.widget;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class MarketEntryView {
    private final ItemStack displayStack;
    private final Component title;
    private final long price;
    private final int availableQty;
    private final UUID sellerId;
    private final String entryId;
    
    public MarketEntryView(ItemStack displayStack, Component title, long price, 
                          int availableQty, UUID sellerId, String entryId) {
        this.displayStack = displayStack;
        this.title = title;
        this.price = price;
        this.availableQty = availableQty;
        this.sellerId = sellerId;
        this.entryId = entryId;
    }
    
    /**
     * Uses the stack's own m_41786_ value as the title, with no seller and an empty entry id.
     */
    public MarketEntryView(ItemStack displayStack, long price, int availableQty) {
        this(displayStack, displayStack.m_41786_(), price, availableQty, null, "");
    }
    
    public MarketEntryView(ItemStack displayStack) {
        // Price and quantity are both 0, so hasPrice returns false.
        this(displayStack, 0, 0);
    }
    
    public ItemStack getDisplayStack() {
        return displayStack;
    }
    
    public Component getTitle() {
        return title;
    }
    
    public long getPrice() {
        return price;
    }
    
    public int getAvailableQty() {
        return availableQty;
    }
    
    /**
     * The seller is null for entries built by the shorter constructors, and that comes back as an
     * empty Optional.
     */
    public Optional<UUID> getSellerId() {
        return Optional.ofNullable(sellerId);
    }
    
    public String getEntryId() {
        return entryId;
    }
    
    public boolean hasPrice() {
        return price > 0;
    }
    
    /**
     * Delegates to the stack; both widgets treat an empty entry as having nothing to show or
     * select.
     */
    public boolean isEmpty() {
        return displayStack.m_41619_();
    }
}
