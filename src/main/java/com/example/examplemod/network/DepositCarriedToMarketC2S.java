/*
 * Moves the stack on the player's cursor into their market inventory. The packet carries no data:
 * on the server thread the handler reads the cursor itself, inserts that stack, and puts back on
 * the cursor whatever did not fit. When anything moved, it resends the full market inventory to
 * the client.
 */
package com.example.examplemod.network;

import com.example.examplemod.capability.MarketInventoryCapability;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> Server: Deposit the carried item to the Market Inventory.
 */
public class DepositCarriedToMarketC2S {

    /**
     * An empty body plus a no-argument decode means zero bytes on the wire; all state comes from
     * the server's own view of the sender.
     */
    public static void encode(DepositCarriedToMarketC2S packet, FriendlyByteBuf buf) {
        // No data needed - we check carried slot on server
    }

    public static DepositCarriedToMarketC2S decode(FriendlyByteBuf buf) {
        return new DepositCarriedToMarketC2S();
    }

    public static void handle(DepositCarriedToMarketC2S packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            // Get the carried item from player's cursor
            ItemStack carriedStack = player.f_36096_.m_142621_();
            // An empty cursor returns silently with no message to the player.
            if (carriedStack.m_41619_()) return; // Nothing to deposit

            try {
                MarketInventoryCapability marketInventory = MarketInventoryCapability.getMarketInventory(player);
                if (marketInventory == null) return;

                // Try to insert the carried item into the market inventory
                ItemStack leftover = marketInventory.insertItem(carriedStack);
                // Example: carrying 64 with room for 40 leaves 24 over, so deposited is 40 and the
                // cursor is then set to the 24-item leftover.
                int deposited = carriedStack.m_41613_() - leftover.m_41613_();

                // If nothing fit, the cursor is left unchanged and the player only gets the
                // full-inventory message.
                if (deposited > 0) {
                    // Replace the cursor stack with whatever didn't fit
                    player.f_36096_.m_142503_(leftover);
                    player.m_5661_(Component.m_237113_("Deposited " + deposited + "x " + carriedStack.m_41611_().getString() + " to Market Inventory"), true);

                    // Send updated inventory to client
                    Map<Integer, ItemStack> slotItems = new HashMap<>();
                    // The same full sync as after creating a sell order: copies of the non-empty
                    // slots keyed by index, plus the inventory version.
                    for (int i = 0; i < marketInventory.getSlots(); i++) {
                        ItemStack stack = marketInventory.getStackInSlot(i);
                        if (!stack.m_41619_()) {
                            slotItems.put(i, stack.m_41777_());
                        }
                    }
                    NetworkHandler.sendToPlayer(player, new SyncMarketInventoryS2C(slotItems, marketInventory.getVersion()));
                } else {
                    player.m_5661_(Component.m_237113_("Market Inventory is full!").m_130940_(ChatFormatting.RED), true);
                }
            } catch (Exception e) {
                // Any exception from the capability lookup or the insert is shown in red with its
                // message.
                player.m_5661_(Component.m_237113_("Market deposit failed: " + e.getMessage())
                        .m_130940_(ChatFormatting.RED), true);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
