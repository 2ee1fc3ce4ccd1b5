/*
 * Moves a requested number of one item type from the player's market inventory into their main
 * inventory. The server finds the first market slot whose item ID matches, checks the amount
 * against that slot, and extracts it. It then tops up existing stacks in the main inventory before
 * filling empty slots. Whatever still does not fit goes back into the market inventory. Once
 * extraction succeeds, the non-empty market slots are sent to the client together with the
 * inventory's version.
 */
package com.example.examplemod.network;

import com.example.examplemod.capability.MarketInventoryCapability;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/**
 * Packet for withdrawing items from market inventory to main inventory
 */
public class WithdrawMarketItemC2S {
    private final String itemId; // Item ID to withdraw
    /**
     * Checked on the server to lie between 1 and the count of the matched slot.
     */
    private final int quantity;

    public WithdrawMarketItemC2S(String itemId, int quantity) {
        this.itemId = itemId;
        this.quantity = quantity;
    }

    public String getItemId() {
        return itemId;
    }

    public int getQuantity() {
        return quantity;
    }

    // ========== ENCODE ==========
    public static void encode(WithdrawMarketItemC2S packet, FriendlyByteBuf buf) {
        buf.m_130070_(packet.itemId);
        buf.writeInt(packet.quantity);
    }

    // ========== DECODE ==========
    public static WithdrawMarketItemC2S decode(FriendlyByteBuf buf) {
        return new WithdrawMarketItemC2S(buf.m_130277_(), buf.readInt());
    }

    // ========== HANDLE ==========
    public static void handle(WithdrawMarketItemC2S packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            try {
                MarketInventoryCapability marketInventory = MarketInventoryCapability.getMarketInventory(player);
                // With no market inventory on the player there is nothing to withdraw from, and no
                // message is sent.
                if (marketInventory == null) return;

                // Find item in market inventory by item ID
                int slotIndex = -1;
                // Only the first slot holding the item ID is used. With slots holding 30 and 20
                // diamonds, a request for 40 is checked against the 30 and rejected.
                for (int i = 0; i < marketInventory.getSlots(); i++) {
                    ItemStack stack = marketInventory.getStackInSlot(i);
                    if (!stack.m_41619_()) {
                        // Matching is by registry ID alone, so stacks of the same item with
                        // different data count as the same item here.
                        String stackItemId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();
                        if (stackItemId.equals(packet.itemId)) {
                            slotIndex = i;
                            break;
                        }
                    }
                }

                if (slotIndex == -1) {
                    player.m_5661_(Component.m_237113_("Item not found in your deposited inventory! Please refresh.").m_130940_(ChatFormatting.RED), true);
                    return;
                }

                ItemStack item = marketInventory.getStackInSlot(slotIndex);
                // The upper bound is the found slot's count, not the player's total of that item.
                if (packet.quantity <= 0 || packet.quantity > item.m_41613_()) {
                    player.m_5661_(Component.m_237113_("Invalid quantity!").m_130940_(ChatFormatting.RED), true);
                    return;
                }

                // Extract from market inventory
                ItemStack extracted = marketInventory.extractItem(slotIndex, packet.quantity, false);
                if (extracted.m_41619_()) {
                    player.m_5661_(Component.m_237113_("Failed to withdraw item!").m_130940_(ChatFormatting.RED), true);
                    return;
                }

                // Try to insert into player inventory
                Inventory mainInventory = player.m_150109_();
                // Working copy that shrinks as items are placed; extracted itself is left
                // untouched for the final message.
                ItemStack leftover = extracted.m_41777_();
                int inserted = 0;

                // Try to stack with existing items first
                for (int i = 0; i < mainInventory.f_35974_.size(); i++) {
                    ItemStack slot = mainInventory.m_8020_(i);
                    // Each top-up is capped by the room left in the slot and by what remains, e.g.
                    // 14 of room and 20 remaining adds 14 and leaves 6 for the empty-slot pass.
                    if (!slot.m_41619_() && ItemStack.m_150942_(slot, leftover) && slot.m_41613_() < slot.m_41741_()) {
                        int space = slot.m_41741_() - slot.m_41613_();
                        int toAdd = Math.min(leftover.m_41613_(), space);
                        slot.m_41769_(toAdd);
                        leftover.m_41774_(toAdd);
                        inserted += toAdd;
                        if (leftover.m_41619_()) break;
                    }
                }

                // Then try empty slots
                if (!leftover.m_41619_()) {
                    for (int i = 0; i < mainInventory.f_35974_.size(); i++) {
                        ItemStack slot = mainInventory.m_8020_(i);
                        if (slot.m_41619_()) {
                            // Each empty slot takes at most one stack limit's worth, e.g. 100 left
                            // with a limit of 64 places 64 here and 36 in the next empty slot.
                            int toInsert = Math.min(leftover.m_41613_(), leftover.m_41741_());
                            ItemStack toPlace = leftover.m_41777_();
                            toPlace.m_41764_(toInsert);
                            mainInventory.m_6836_(i, toPlace);
                            leftover.m_41774_(toInsert);
                            inserted += toInsert;
                            if (leftover.m_41619_()) break;
                        }
                    }
                }

                // If still leftover, put it back in market inventory
                if (!leftover.m_41619_()) {
                    // Anything still left is offered back to the market inventory through the
                    // normal insert.
                    ItemStack returned = marketInventory.insertItem(leftover);
                    if (!returned.m_41619_()) {
                        // An insert fills a slot only up to the item's own stack size, while a
                        // withdrawn slot may hold up to 99, so the refused rest goes back onto it.
                        ItemStack back = returned.m_41777_();
                        // The refused amount is added to whatever the withdrawn slot now holds,
                        // e.g. 10 refused onto a slot left at 89 gives 99.
                        back.m_41769_(marketInventory.getStackInSlotRaw(slotIndex).m_41613_());
                        marketInventory.setStackInSlot(slotIndex, back);
                        // Still couldn't fit, notify player
                        player.m_5661_(
                            Component.m_237113_("Your inventory is full! " + returned.m_41613_() + " items remain in market inventory.").m_130940_(ChatFormatting.YELLOW),
                            true
                        );
                    } else if (inserted > 0) {
                        // Reached when the market insert took back the rest; if nothing went into
                        // the main inventory and nothing was refused, no message is sent at all.
                        player.m_5661_(
                            Component.m_237113_("Partially withdrawn: " + inserted + " items fit in inventory, " + leftover.m_41613_() + " remain.").m_130940_(ChatFormatting.YELLOW),
                            false
                        );
                    }
                } else {
                    // Everything fit into the main inventory.
                    player.m_5661_(
                        Component.m_237113_("✓ Withdrew " + inserted + "x " + extracted.m_41611_().getString()).m_130940_(ChatFormatting.GREEN),
                        false
                    );
                }

                // Sync inventory back to client
                Map<Integer, ItemStack> slotItems = new HashMap<>();
                // Rebuilt after all the moves above, so the client gets the slot counts as they
                // now stand, with empty slots left out.
                for (int i = 0; i < marketInventory.getSlots(); i++) {
                    ItemStack stack = marketInventory.getStackInSlot(i);
                    if (!stack.m_41619_()) {
                        slotItems.put(i, stack.m_41777_());
                    }
                }
                NetworkHandler.sendToPlayer(player, new SyncMarketInventoryS2C(slotItems, marketInventory.getVersion()));

            } catch (Exception e) {
                e.printStackTrace();
                // Any exception in the steps above ends here, with its message sent to the player.
                player.m_5661_(Component.m_237113_("Failed to withdraw: " + e.getMessage()).m_130940_(ChatFormatting.RED), true);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
