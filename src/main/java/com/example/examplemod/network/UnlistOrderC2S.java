/*
 * Handles a client request to take down one of its own market orders by ID. On the server thread
 * it looks the order up in MarketData, checks that the sender owns it and that items remain, and
 * rebuilds the remaining items as an ItemStack. These go into the player's market inventory only
 * if all of them fit. Only after that insert does it cancel the order, free its listing slot in
 * PlayerMarketListings, and send fresh order and browse data. Each check before the insert ends
 * with a chat message and leaves the market unchanged.
 */
package com.example.examplemod.network;

import com.example.examplemod.capability.MarketInventoryCapability;
import com.example.examplemod.marketplace.MarketData;
import com.example.examplemod.marketplace.MarketOrder;
import com.example.examplemod.marketplace.PlayerMarketListings;
import com.mojang.logging.LogUtils;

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
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;

/**
 * Unlist a player-owned order and return leftover items to market inventory
 */
public class UnlistOrderC2S {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Order key sent by the client; the handler uses it both for the MarketData lookup and as the
     * listing ID when the slot has to be found by lookup.
     */
    private final String orderId;

    public UnlistOrderC2S(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderId() {
        return orderId;
    }

    // ========== ENCODE ==========
    public static void encode(UnlistOrderC2S packet, FriendlyByteBuf buf) {
        buf.m_130070_(packet.orderId);
    }

    // ========== DECODE ==========
    public static UnlistOrderC2S decode(FriendlyByteBuf buf) {
        return new UnlistOrderC2S(buf.m_130277_());
    }

    // ========== HANDLE ==========
    public static void handle(UnlistOrderC2S packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // With no sending player there is nobody to act for, so the request is dropped.
            if (player == null) return;

            try {
                ServerLevel serverLevel = (ServerLevel) player.m_9236_();
                MarketData marketData = MarketData.get(serverLevel);

                // Get the order
                MarketOrder order = marketData.getOrder(packet.orderId);
                if (order == null) {
                    player.m_5661_(
                        Component.m_237113_("Order not found!").m_130940_(ChatFormatting.RED),
                        true
                    );
                    return;
                }

                // Verify ownership
                if (!order.getPlayerUUID().equals(player.m_20148_())) {
                    player.m_5661_(
                        Component.m_237113_("You don't own this order!").m_130940_(ChatFormatting.RED),
                        true
                    );
                    return;
                }

                // Get remaining quantity to return
                long remainingQty = order.getRemainingQuantity();
                // Zero or a negative remaining quantity leaves nothing to return, and the order is
                // left as it is.
                if (remainingQty <= 0) {
                    player.m_5661_(
                        Component.m_237113_("This order has already been fulfilled!").m_130940_(ChatFormatting.RED),
                        true
                    );
                    return;
                }

                // Create item stack from order (with full NBT if stored)
                ItemStack itemStack;
                CompoundTag storedNBT = order.getItemStackNBT();

                // A stored tag that is present and non-empty is preferred because it keeps the
                // full item data; a missing or empty tag goes to the registry path below.
                if (storedNBT != null && !storedNBT.m_128456_()) {
                    // Use stored NBT
                    itemStack = ItemStack.m_41712_(storedNBT);
                    // A tag that parses to an empty stack falls back to building a plain item from
                    // the order's item ID.
                    if (itemStack.m_41619_()) {
                        LOGGER.warn("[UnlistOrder] Failed to parse stored NBT, falling back to basic item: {}", order.getItemId());
                        Registry<Item> itemRegistry = serverLevel.m_9598_().m_175515_(Registries.f_256913_);
                        ResourceLocation itemRL = new ResourceLocation(order.getItemId());
                        Item item = itemRegistry.m_6612_(itemRL).orElse(null);
                        if (item == null) {
                            player.m_5661_(
                                Component.m_237113_("Item no longer exists!").m_130940_(ChatFormatting.RED),
                                true
                            );
                            return;
                        }
                        // The count is the order's remaining quantity cast to int; the tag's extra
                        // data is lost on this path.
                        itemStack = new ItemStack(item, (int) remainingQty);
                    } else {
                        // The parsed stack's own count is replaced with what is left on the order,
                        // e.g. a remaining quantity of 24 sets the stack to 24 whatever count the
                        // tag held.
                        itemStack.m_41764_((int) remainingQty);
                        LOGGER.info("[UnlistOrder] Restored ItemStack from NBT: {} x{}", itemStack.m_41786_().getString(), remainingQty);
                    }
                } else {
                    // Fallback: create basic item without enchantments
                    LOGGER.warn("[UnlistOrder] Order has no stored NBT, creating basic item: {}", order.getItemId());
                    // Same registry lookup as the parse-failure branch: an item ID that is no
                    // longer registered stops the request before anything changes.
                    Registry<Item> itemRegistry = serverLevel.m_9598_().m_175515_(Registries.f_256913_);
                    ResourceLocation itemRL = new ResourceLocation(order.getItemId());
                    Item item = itemRegistry.m_6612_(itemRL).orElse(null);
                    if (item == null) {
                        player.m_5661_(
                            Component.m_237113_("Item no longer exists!").m_130940_(ChatFormatting.RED),
                            true
                        );
                        return;
                    }
                    itemStack = new ItemStack(item, (int) remainingQty);
                }

                // Add items back to market inventory
                MarketInventoryCapability marketInventory = MarketInventoryCapability.getMarketInventory(player);
                // The returned stack is the part that did not fit. Nothing goes in unless all of it
                // fits, so the order is never cancelled with items left over.
                ItemStack leftover = marketInventory.canInsert(itemStack) ? marketInventory.insertItem(itemStack) : itemStack;

                // Either every remaining item went in or none did.
                int inserted = (int) remainingQty - leftover.m_41613_();
                // If they did not all fit, the order stays listed and nothing else changes.
                if (inserted == 0) {
                    // e.g. 24 remaining and canInsert false: leftover is the whole 24-stack, so
                    // inserted = 24 - 24 = 0 and this message is sent.
                    player.m_5661_(
                        Component.m_237113_("Market inventory is full!").m_130940_(ChatFormatting.RED),
                        true
                    );
                    return;
                }

                // Not reached while the insert above takes all or nothing. The message would report
                // how many did not fit.
                if (inserted < remainingQty) {
                    player.m_5661_(
                        Component.m_237113_("Only " + inserted + " items could fit in market inventory. " +
                            (remainingQty - inserted) + " were lost!").m_130940_(ChatFormatting.YELLOW),
                        false
                    );
                }

                // Remove the order from market data
                marketData.cancelOrder(packet.orderId);

                // Count orders after removal
                int afterCount = marketData.getPlayerOrders(player.m_20148_()).size();

                // Free the slot used by this order
                PlayerMarketListings playerListings = PlayerMarketListings.get(serverLevel);

                // Method 1: Use stored slot number
                int freedSlot = order.getSlotNumber();
                // A slot number of 0 or less counts as not stored, so the slot is looked up by
                // order ID instead; if that also gives 0 or less, no slot is freed and that value
                // is what gets logged.
                if (freedSlot > 0) {
                    playerListings.freeSlot(player.m_20148_(), freedSlot);
                } else {
                    // Method 2: Fallback - lookup slot by listing ID
                    freedSlot = playerListings.getSlotByListingId(player.m_20148_(), packet.orderId);
                    if (freedSlot > 0) {
                        playerListings.freeSlot(player.m_20148_(), freedSlot);
                    }
                }

                // Logged after the cancel, so remainingOrders is the count without this order.
                LOGGER.info("Unlist success: orderId={}, player={}, freedSlot={}, remainingOrders={}",
                    packet.orderId,
                    player.m_36316_().getName(),
                    freedSlot,
                    afterCount
                );

                String itemName = formatItemName(order.getItemId());

                // The count shown is the number that went into the market inventory.
                player.m_5661_(
                    Component.m_237113_("✓ Unlisted " + inserted + "x " + itemName +
                        ". Items returned to market inventory.")
                        .m_130940_(ChatFormatting.GREEN),
                    false
                );

                // Sync updated "my orders" to the player who cancelled
                NetworkHandler.sendToPlayer(player, new SyncMyOrdersS2C(marketData.getPlayerOrders(player.m_20148_())));

                // Broadcast market update to all players
                LOGGER.info("[Market Sync] Broadcasting market update to all {} players after order cancellation by {}",
                    serverLevel.m_7654_().m_6846_().m_11309_(),
                    player.m_36316_().getName());
                // Every online player gets a fresh browse snapshot built from the same MarketData,
                // so the cancelled order drops out of the data each client was last sent.
                for (ServerPlayer onlinePlayer : serverLevel.m_7654_().m_6846_().m_11314_()) {
                    NetworkHandler.sendToPlayer(onlinePlayer, new SyncBrowseDataS2C(marketData));
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any exception in the steps above ends here, with its message sent to the player.
                player.m_5661_(
                    Component.m_237113_("Failed to unlist: " + e.getMessage()).m_130940_(ChatFormatting.RED),
                    true
                );
            }
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Turns an ID such as "minecraft:diamond_sword" into "Diamond sword". It drops everything up
     * to the first colon, uppercases the first character, and turns underscores into spaces.
     */
    private static String formatItemName(String itemId) {
        if (itemId.contains(":")) {
            itemId = itemId.substring(itemId.indexOf(":") + 1);
        }
        return itemId.substring(0, 1).toUpperCase() + itemId.substring(1).replace("_", " ");
    }
}
