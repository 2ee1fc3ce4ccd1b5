/*
 * Lists items from a player's market inventory for sale. The client sends an item registry ID, a
 * slot hint, a quantity and a per-item price. On the server thread the handler finds a matching
 * stack, trying the hint slot first and then scanning, and checks quantity and price. It then
 * reserves one of the player's listing slots in PlayerMarketListings and stores a SELL MarketOrder
 * in MarketData, and only then removes the items, undoing the order and the slot if the removed
 * count is wrong. On success it resyncs the seller's inventory and broadcasts browse data to every
 * online player.
 */
package com.example.examplemod.network;

import com.example.examplemod.capability.MarketInventoryCapability;
import com.example.examplemod.marketplace.MarketData;
import com.example.examplemod.marketplace.MarketOrder;
import com.example.examplemod.marketplace.PlayerMarketListings;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;

/**
 * Client -> Server: Request to create a sell order.
 * Checks the requested slot first, then falls back to searching the market inventory by item ID.
 */
public class CreateSellOrderC2S {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final String itemId;
    private final int slotIndex; // Client's displayed slot - server falls back to searching by item ID
    private final int quantity;
    /**
     * Sent as a long; handle rejects zero or negative values but applies no upper bound.
     */
    private final long pricePerItem;

    public CreateSellOrderC2S(String itemId, int slotIndex, int quantity, long pricePerItem) {
        this.itemId = itemId;
        this.slotIndex = slotIndex;
        this.quantity = quantity;
        this.pricePerItem = pricePerItem;
    }

    public String getItemId() { return itemId; }
    public int getSlotIndex() { return slotIndex; }
    public int getQuantity() { return quantity; }
    public long getPricePerItem() { return pricePerItem; }

    /**
     * Write order is string, int, int, long; decode reads in the same order, so both sides must
     * change together.
     */
    public static void encode(CreateSellOrderC2S packet, FriendlyByteBuf buf) {
        buf.m_130070_(packet.itemId); // Item registry ID
        buf.writeInt(packet.slotIndex); // Slot index - checked first on the server
        buf.writeInt(packet.quantity);
        buf.m_130103_(packet.pricePerItem);
    }

    public static CreateSellOrderC2S decode(FriendlyByteBuf buf) {
        return new CreateSellOrderC2S(
            buf.m_130277_(), // itemId (Registry ID)
            buf.readInt(),   // slotIndex (client's displayed slot)
            buf.readInt(),   // quantity
            buf.m_130258_()  // pricePerItem
        );
    }

    public static void handle(CreateSellOrderC2S packet, Supplier<NetworkEvent.Context> ctx) {
        // Logged on the network thread before queuing, so it appears even for packets whose sender
        // later turns out to be null.
        LOGGER.info("[CreateSellOrder] Handler called - itemId={}, qty={}, price={}",
            packet.itemId, packet.quantity, packet.pricePerItem);
        ctx.get().enqueueWork(() -> {
            LOGGER.info("[CreateSellOrder] Enqueued work starting");
            ServerPlayer player = ctx.get().getSender();
            if (player == null) {
                LOGGER.warn("[CreateSellOrder] Player is null!");
                return;
            }
            LOGGER.info("[CreateSellOrder] Processing for player: {}", player.m_36316_().getName());

            MarketInventoryCapability marketInventory = MarketInventoryCapability.getMarketInventory(player);
            if (marketInventory == null) {
                player.m_5661_(Component.m_237113_("You don't have a market inventory!")
                        .m_130940_(ChatFormatting.RED), true);
                return;
            }

            // Find the item in the market inventory by matching item ID
            String requestedItemId = packet.itemId;
            int requestedSlot = packet.slotIndex;
            LOGGER.info("[CreateSellOrder] Requested item ID: {}, slot: {}, qty: {}, price: {}",
                requestedItemId, requestedSlot, packet.quantity, packet.pricePerItem);

            // First check the slot the client requested
            int foundSlot = -1;
            // Starts as the empty stack so the not-found check below can test both foundSlot and
            // emptiness.
            ItemStack foundItem = ItemStack.f_41583_;
            Registry<Item> itemRegistry = player.m_9236_().m_9598_().m_175515_(Registries.f_256913_);
            // The client's slot is used only after a bounds check and a registry-ID match; a stale
            // or out-of-range index falls through to the full scan.
            if (requestedSlot >= 0 && requestedSlot < marketInventory.getSlots()) {
                ItemStack slotStack = marketInventory.getStackInSlot(requestedSlot);
                if (!slotStack.m_41619_()) {
                    // Fallback when the registry returns no key; the stack then matches only a
                    // request for exactly this ID.
                    String slotItemId = "minecraft:air";
                    ResourceLocation key = itemRegistry.m_7981_(slotStack.m_41720_());
                    if (key != null) {
                        slotItemId = key.toString();
                    }
                    if (slotItemId.equals(requestedItemId)) {
                        foundSlot = requestedSlot;
                        foundItem = slotStack;
                        LOGGER.info("[CreateSellOrder] Verified item {} in slot {} with {} available",
                            slotItemId, requestedSlot, slotStack.m_41613_());
                    }
                }
            }

            // If slot didn't have the expected item, search inventory
            if (foundSlot == -1) {
                LOGGER.warn("[CreateSellOrder] Slot {} didn't contain expected item {}, searching...",
                    requestedSlot, requestedItemId);
                // Takes the first matching slot from index 0 upward, so when several stacks share
                // the ID the lowest index wins, whatever their counts.
                for (int i = 0; i < marketInventory.getSlots(); i++) {
                    ItemStack stack = marketInventory.getStackInSlot(i);
                    if (!stack.m_41619_()) {
                        // Get the registry ID directly
                        String stackItemId = "minecraft:air";
                        ResourceLocation key = itemRegistry.m_7981_(stack.m_41720_());
                        if (key != null) {
                            stackItemId = key.toString();
                        }
                        if (stackItemId.equals(requestedItemId)) {
                            foundSlot = i;
                            foundItem = stack;
                            LOGGER.info("[CreateSellOrder] Found matching item {} in slot {} with {} available",
                                stackItemId, i, stack.m_41613_());
                            break;
                        }
                    }
                }
            }

            if (foundSlot == -1 || foundItem.m_41619_()) {
                LOGGER.warn("[CreateSellOrder] Item {} NOT FOUND in inventory!", requestedItemId);
                player.m_5661_(Component.m_237113_("Item not found in market inventory!")
                        .m_130940_(ChatFormatting.RED), true);
                return;
            }

            // Only this one stack's count is available; items with the same ID in other slots do
            // not add to it.
            int availableQuantity = foundItem.m_41613_();
            LOGGER.info("[CreateSellOrder] {} has {} available in slot {}", foundItem.m_41611_().getString(), availableQuantity, foundSlot);

            // Clamp the requested quantity to 1..99
            int clampedQuantity = Mth.m_14045_(packet.quantity, 1, 99); // Max 99 per listing
            long pricePerItem = packet.pricePerItem;

            // Non-stackable items may only be listed one at a time
            if (foundItem.m_41741_() == 1 && clampedQuantity > 1) {
                player.m_5661_(Component.m_237113_("Non-stackable items can only be listed with quantity 1!")
                        .m_130940_(ChatFormatting.RED), true);
                return;
            }

            // Validate quantity is available
            if (clampedQuantity <= 0 || clampedQuantity > availableQuantity) {
                player.m_5661_(Component.m_237113_("Invalid quantity! You only have " + availableQuantity + " (max 99 per listing)")
                        .m_130940_(ChatFormatting.RED), true);
                return;
            }

            if (pricePerItem <= 0) {
                player.m_5661_(Component.m_237113_("Price must be positive!")
                        .m_130940_(ChatFormatting.RED), true);
                return;
            }

            // Create the order with the REGISTRY ID
            try {
                // The client's ID can be used directly because it was just shown to equal the
                // found stack's registry key.
                String itemId = requestedItemId; // Use the registry ID from client

                // Everything from here sits inside the try, so a failing cast or lookup reaches
                // the catch. Stale slots are cleaned against MarketData's current orders first, so
                // slots whose orders no longer exist do not count toward the limit.
                ServerLevel serverLevel = (ServerLevel) player.m_9236_();

                // Get PlayerMarketListings for slot assignment
                PlayerMarketListings playerListings = PlayerMarketListings.get(serverLevel);

                // Cleanup stale slots before checking availability
                playerListings.cleanupStaleSlots(player.m_20148_(), MarketData.get(serverLevel).getAllOrders());

                // Check if player has available slots
                if (!playerListings.hasAvailableSlots(player.m_20148_())) {
                    // The limit itself is decided by hasAvailableSlots; the number in this message
                    // is only text.
                    player.m_5661_(Component.m_237113_("You can only have 20 active listings at a time!")
                            .m_130940_(ChatFormatting.RED), true);
                    return;
                }

                // Get the actual slot number for this listing
                int slotNumber = playerListings.assignListing(
                    player.m_20148_(),
                    itemId,
                    clampedQuantity,
                    pricePerItem
                );

                // -1 means no slot was reserved, so there is nothing to undo before returning.
                if (slotNumber == -1) {
                    player.m_5661_(Component.m_237113_("Failed to assign listing slot!")
                            .m_130940_(ChatFormatting.RED), true);
                    return;
                }

                // Convert ItemStack to CompoundTag for serialization
                MarketData marketData = MarketData.get(serverLevel);
                // The found stack is written into a new tag for the order, while the order's
                // quantity comes from clampedQuantity.
                CompoundTag itemStackNBT = foundItem.m_41739_(new CompoundTag());
                MarketOrder order = new MarketOrder(
                    player.m_20148_(),
                    player.m_36316_().getName(),
                    MarketOrder.OrderType.SELL,
                    itemId,
                    itemStackNBT,
                    pricePerItem,
                    clampedQuantity
                );

                // Assign the slot number to the order
                order.setSlotNumber(slotNumber);

                // Track the order ID in the player's listing slot
                playerListings.setSlotOrderId(player.m_20148_(), slotNumber, order.getOrderId());

                // The order is stored and its slot linked before any items are removed, which is
                // why the failure branch below must undo both.
                marketData.addOrder(order);

                // Remove from market inventory using extractItem (prevents whole-stack dupe)
                LOGGER.info("[CreateSellOrder] Extracting {} items from slot {} (item: {})",
                    clampedQuantity, foundSlot, foundItem.m_41611_().getString());
                // The returned stack holds what was actually removed and can be smaller than
                // requested, which the next check catches.
                ItemStack extracted = marketInventory.extractItem(foundSlot, clampedQuantity, false);

                // Safety check - prevent dupe if extraction failed
                if (extracted.m_41613_() != clampedQuantity) {
                    LOGGER.error("EXTRACTION FAILED! Expected {} but got {} - DUPE PREVENTED",
                        clampedQuantity, extracted.m_41613_());
                    // Rolls back the two steps done before extraction: cancels the order in
                    // MarketData and frees the player's listing slot.
                    marketData.cancelOrder(order.getOrderId());
                    playerListings.freeSlot(player.m_20148_(), order.getSlotNumber());
                    player.m_5661_(Component.m_237113_("Failed to extract items! Order cancelled.")
                            .m_130940_(ChatFormatting.RED), true);
                    return;
                }

                LOGGER.info("[CreateSellOrder] Successfully extracted {} items from slot {}", extracted.m_41613_(), foundSlot);

                // The item name comes from the extracted stack, which has the same item as
                // foundItem.
                player.m_5661_(Component.m_237113_("✓ Listed " + clampedQuantity + "x " + extracted.m_41611_().getString() + " for " + pricePerItem + " credits each")
                        .m_130940_(ChatFormatting.GREEN), false);

                // Send updated inventory to the player
                Map<Integer, ItemStack> slotItems = new HashMap<>();
                // Only non-empty slots are sent, keyed by index, as copies of the stacks, together
                // with the inventory's current version.
                for (int i = 0; i < marketInventory.getSlots(); i++) {
                    ItemStack stack = marketInventory.getStackInSlot(i);
                    if (!stack.m_41619_()) {
                        slotItems.put(i, stack.m_41777_());
                    }
                }
                NetworkHandler.sendToPlayer(player, new SyncMarketInventoryS2C(slotItems, marketInventory.getVersion()));

                // Broadcast market data update to ALL players so they see the new listing
                LOGGER.info("[Market Sync] Broadcasting market update to all {} players after order creation by {}",
                    serverLevel.m_7654_().m_6846_().m_11309_(), player.m_36316_().getName());
                // Every online player, the seller included, gets a sync built from the whole
                // MarketData, so the new listing reaches everyone.
                for (ServerPlayer onlinePlayer : serverLevel.m_7654_().m_6846_().m_11314_()) {
                    NetworkHandler.sendToPlayer(onlinePlayer, new SyncBrowseDataS2C(marketData));
                }
            } catch (Exception e) {
                // Any exception after the item checks ends here, and its message is shown to the
                // player as a red status line.
                player.m_5661_(Component.m_237113_("Failed to create order: " + e.getMessage())
                        .m_130940_(ChatFormatting.RED), true);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
