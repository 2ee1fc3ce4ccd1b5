package com.example.examplemod.network;

import com.example.examplemod.capability.MarketInventoryCapability;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/**
 * Runs server-side.
 * When a client wants to withdraw items from a market inventory slot they send this object to the server.
 * Immediately the withdrawal is validated and if accepted the server side updates the market slot inventory
 * and the players actual inventory. Once this operation is complete it sends SyncMarketInventoryS2C to update
 * the market view of the sending player.
 */
public class WithdrawMarketSlotC2S {
    /**
     * Both values come straight from the client and are only range-checked inside handle, never
     * here.
     */
    private final int slotIndex;
    private final int quantity;
    
    /**
     * Creates a new withdraw request.
     * @param slotIndex slot position to withdraw from
     * @param quantity number of items to withdraw
     */
    public WithdrawMarketSlotC2S(int slotIndex, int quantity) {
        this.slotIndex = slotIndex;
        this.quantity = quantity;
    }
    
    /**
     * Gets the slot position to withdraw from.
     * @return slot index
     */
    public int getSlotIndex() {
        return slotIndex;
    }
    
    /**
     * Gets the number of items to withdraw.
     * @return quantity
     */
    public int getQuantity() {
        return quantity;
    }
    
    /**
     * Writes packet data to network buffer.
     * @param packet packet to encode
     * @param buf network buffer to write to
     */
    public static void encode(WithdrawMarketSlotC2S packet, FriendlyByteBuf buf) {
        // Field order must match decode: slotIndex first, then quantity, as two ints (8 bytes in
        // all).
        buf.writeInt(packet.slotIndex);
        buf.writeInt(packet.quantity);
    }
    
    /**
     * Reads packet data from network buffer.
     * @param buf network buffer to read from
     * @return decoded packet
     */
    public static WithdrawMarketSlotC2S decode(FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so the first readInt fills slotIndex, matching
        // encode.
        return new WithdrawMarketSlotC2S(
            buf.readInt(),
            buf.readInt()
        );
    }
    
    /**
     * Handles packet on server thread, withdraws items from market to player inventory.
     * Checks for valid slot, valid quantity, available space, then syncs changes.
     * @param packet packet to handle
     * @param ctx network context with sender info
     */
    public static void handle(WithdrawMarketSlotC2S packet, Supplier<NetworkEvent.Context> ctx) {
        // The body runs later on the server thread; market and player inventories are only touched
        // there, not on the network thread.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // Without a sending player there is no one to credit or message, so the request is
            // dropped.
            if (player == null)
                return;
            
            try {
                MarketInventoryCapability marketInventory = MarketInventoryCapability.getMarketInventory(player);
                // No market inventory means nothing is changed and no sync is sent.
                if (marketInventory == null)
                    return;
                
                // Validate slot index
                if (packet.slotIndex < 0 || packet.slotIndex >= marketInventory.getSlots()) {
                    // Every rejection before the extract returns early, so the market slot is left
                    // as it was and no sync is sent.
                    player.m_5661_(
                        Component.m_237113_("Invalid slot index!")
                            .m_130940_(ChatFormatting.RED),
                        true
                    );
                    return;
                }
                
                // Get item from market
                ItemStack item = marketInventory.getStackInSlot(packet.slotIndex);
                if (item.m_41619_()) {
                    player.m_5661_(
                        Component.m_237113_("No item in that slot!")
                            .m_130940_(ChatFormatting.RED),
                        true
                    );
                    return;
                }
                
                // Validate quantity
                if (packet.quantity <= 0 || packet.quantity > item.m_41613_()) {
                    player.m_5661_(
                        Component.m_237113_("Invalid quantity!")
                            .m_130940_(ChatFormatting.RED),
                        true
                    );
                    return;
                }
                
                // Extract from market
                ItemStack extracted = marketInventory.extractItem(packet.slotIndex, packet.quantity, false);
                // An empty extraction stops here, before the player inventory is changed.
                if (extracted.m_41619_()) {
                    player.m_5661_(
                        Component.m_237113_("Failed to withdraw item!")
                            .m_130940_(ChatFormatting.RED),
                        true
                    );
                    return;
                }
                
                // Try to add to player inventory
                Inventory playerInv = player.m_150109_();
                // Placement works on remaining, which shrinks as items go in, while extracted
                // stays as first pulled.
                ItemStack remaining = extracted.m_41777_();
                // Counts items placed across both passes, so it feeds the messages below.
                int totalAdded = 0;
                
                // First, try to stack with existing items
                for (int i = 0; i < playerInv.f_35974_.size(); i++) {
                    ItemStack slot = playerInv.m_8020_(i);
                    
                    if (!slot.m_41619_() && ItemStack.m_150942_(slot, remaining)) {
                        // Matching stacks with no free space are skipped and the scan moves on.
                        if (slot.m_41613_() < slot.m_41741_()) {
                            int space = slot.m_41741_() - slot.m_41613_();
                            // Takes the smaller of what is left and the free space. For example,
                            // 10 left with 24 free adds 10 and ends the loop; 30 left with 24 free
                            // adds 24 and leaves 6.
                            int toAdd = Math.min(remaining.m_41613_(), space);
                            
                            slot.m_41769_(toAdd);
                            remaining.m_41774_(toAdd);
                            totalAdded += toAdd;
                            
                            if (remaining.m_41619_()) {
                                break;
                            }
                        }
                    }
                }
                
                // If still have items, find empty slots
                if (!remaining.m_41619_()) {
                    for (int i = 0; i < playerInv.f_35974_.size(); i++) {
                        ItemStack slot = playerInv.m_8020_(i);
                        
                        if (slot.m_41619_()) {
                            // This caps what goes into one empty slot, so a large remainder is
                            // spread over several empty slots.
                            int toInsert = Math.min(remaining.m_41613_(), remaining.m_41741_());
                            // A separate stack is placed so the slot does not share the object
                            // that remaining keeps reducing.
                            ItemStack toPlace = remaining.m_41777_();
                            toPlace.m_41764_(toInsert);
                            
                            playerInv.m_6836_(i, toPlace);
                            remaining.m_41774_(toInsert);
                            totalAdded += toInsert;
                            
                            if (remaining.m_41619_()) {
                                break;
                            }
                        }
                    }
                }
                
                // If couldn't fit all, try to put back into market
                if (!remaining.m_41619_()) {
                    // Whatever did not fit is offered back to the market, which already lost the
                    // full extracted amount.
                    ItemStack leftover = marketInventory.insertItem(remaining);
                    
                    // Only items the market also refused are reported as still in the market.
                    if (!leftover.m_41619_()) {
                        // An insert fills a slot only up to the item's own stack size, while a
                        // withdrawn slot may hold up to 99, so the refused rest goes back onto it.
                        ItemStack back = leftover.m_41777_();
                        back.m_41769_(marketInventory.getStackInSlotRaw(packet.slotIndex).m_41613_());
                        marketInventory.setStackInSlot(packet.slotIndex, back);
                        // Only partially withdrawn
                        player.m_5661_(
                            Component.m_237113_("Your inventory is full! " + 
                                leftover.m_41613_() + " items remain in market inventory.")
                                .m_130940_(ChatFormatting.YELLOW),
                            true
                        );
                    } else if (totalAdded > 0) {
                        player.m_5661_(
                            Component.m_237113_("Partially withdrawn: " + totalAdded + 
                                " items fit in inventory, " + remaining.m_41613_() + " remain.")
                                .m_130940_(ChatFormatting.YELLOW),
                            false
                        );
                    }
                } else {
                    // Fully withdrawn
                    player.m_5661_(
                        Component.m_237113_("✓ Withdrew " + totalAdded + "x " + 
                            extracted.m_41611_().getString())
                            .m_130940_(ChatFormatting.GREEN),
                        false
                    );
                }
                
                // Sync market inventory to the sending player
                Map<Integer, ItemStack> slotItems = new HashMap<>();
                // Runs for full and partial withdrawals alike; every slot is scanned, and empty
                // ones are left out of the map, keyed by slot index.
                for (int i = 0; i < marketInventory.getSlots(); i++) {
                    ItemStack stack = marketInventory.getStackInSlot(i);
                    if (!stack.m_41619_()) {
                        slotItems.put(i, stack.m_41777_());
                    }
                }
                // The market version goes along with the slot contents.
                NetworkHandler.sendToPlayer(player, 
                    new SyncMarketInventoryS2C(slotItems, marketInventory.getVersion()));
                
            } catch (Exception e) {
                // Any failure inside the work is logged and shown to the player; no sync is sent
                // on this path.
                e.printStackTrace();
                player.m_5661_(
                    Component.m_237113_("Failed to withdraw: " + e.getMessage())
                        .m_130940_(ChatFormatting.RED),
                    true
                );
            }
        });
        // Marked handled at once, before the queued work has run.
        ctx.get().setPacketHandled(true);
    }
}
