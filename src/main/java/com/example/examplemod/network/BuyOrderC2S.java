/*
 * Handles a client request to buy a quantity from a market sell order. On the server work queue it
 * validates the order and takes a per-order lock from TransactionValidator. It then clamps the
 * quantity to what remains, checks and deducts credits, fills the order and records the sale in
 * PurchaseData for later collection. Afterwards it syncs credits, order lists, browse data and
 * collection data to the affected clients. Every exit after the lock is taken passes through a
 * finally block that releases it and passes whether the purchase completed.
 */
package com.example.examplemod.network;

import com.example.examplemod.CreditsManager;
import com.example.examplemod.marketplace.MarketData;
import com.example.examplemod.marketplace.MarketOrder;
import com.example.examplemod.marketplace.PlayerMarketListings;
import com.example.examplemod.marketplace.PurchaseData;
import com.example.examplemod.marketplace.TransactionValidator;
import com.mojang.logging.LogUtils;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;

public class BuyOrderC2S {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final String orderId;
    private final long quantity;

    public BuyOrderC2S(String orderId, long quantity) {
        this.orderId = orderId;
        this.quantity = quantity;
    }

    public String getOrderId() {
        return orderId;
    }

    public long getQuantity() {
        return quantity;
    }

    /**
     * Writes the order id, then the quantity; decode must read them back in this same order.
     */
    public static void encode(BuyOrderC2S packet, FriendlyByteBuf buffer) {
        buffer.m_130070_(packet.orderId);
        buffer.m_130103_(packet.quantity);
    }

    public static BuyOrderC2S decode(FriendlyByteBuf buffer) {
        return new BuyOrderC2S(buffer.m_130277_(), buffer.m_130258_());
    }

    public static void handle(BuyOrderC2S packet, Supplier<NetworkEvent.Context> ctx) {
        LOGGER.info("[Buy Debug] BuyOrderC2S received - OrderId: {}, Qty: {}", packet.orderId, packet.quantity);
        
        // Everything below runs later as a queued task, so the sender and level are read at that
        // time.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // With no sender the task only logs; no failure is sent back.
            if (player == null) {
                LOGGER.warn("[Buy Debug] Player is null!");
                return;
            }

            Level level = player.m_9236_();
            // Any other level type only logs a warning; the buyer gets no message.
            if (level instanceof ServerLevel serverLevel) {
                LOGGER.info("[Buy Debug] Processing purchase for player: {}", player.m_36316_().getName());
                try {
                    MarketData marketData = MarketData.get(serverLevel);
                    if (marketData == null) {
                        player.m_5661_(
                            Component.m_237113_("Market data not available!").m_130940_(ChatFormatting.RED), true);
                        return;
                    }

                    // Find the order
                    MarketOrder order = marketData.getOrder(packet.orderId);

                    // This is the only path here that also sends BuyFailedS2C; the type, status,
                    // lock and credit failures below only show a message.
                    if (order == null) {
                        String reason = "Item no longer available";
                        player.m_5661_(
                            Component.m_237113_(reason + "!").m_130940_(ChatFormatting.RED), true);
                        
                        // Send failure notification to client
                        NetworkHandler.sendToPlayer(player, 
                            new BuyFailedS2C(reason));
                        
                        LOGGER.warn("[Market] Purchase failed - Order {} not found", packet.orderId);
                        return;
                    }

                    // Verify it's a sell order
                    if (order.getType() != MarketOrder.OrderType.SELL) {
                        player.m_5661_(
                            Component.m_237113_("Invalid order type!").m_130940_(ChatFormatting.RED), true);
                        LOGGER.warn("[Market] Purchase failed - Order {} is not a sell order", packet.orderId);
                        return;
                    }

                    // Verify order is still active
                    if (!order.isActive()) {
                        player.m_5661_(
                            Component.m_237113_("Order is no longer active!").m_130940_(ChatFormatting.RED), true);
                        LOGGER.warn("[Market] Purchase failed - Order {} is not active (status: {})", 
                            packet.orderId, order.getStatus());
                        return;
                    }

                    // Lock this order to prevent concurrent purchases
                    TransactionValidator.TransactionResult lockResult = 
                        TransactionValidator.tryAcquireLock(
                            packet.orderId, player.m_20148_(), packet.quantity);
                    
                    // Returning here skips the finally block further down, so releaseLock is only
                    // reached after tryAcquireLock succeeded.
                    if (!lockResult.success) {
                        player.m_5661_(
                            Component.m_237113_(lockResult.failureReason).m_130940_(ChatFormatting.YELLOW), true);
                        LOGGER.warn("[Market] Purchase blocked by TransactionValidator: {}", 
                            lockResult.failureReason);
                        return;
                    }

                    // Wrap entire transaction in try-finally to ensure lock is always released
                    boolean transactionSuccessful = false;
                    // Every return inside this try, including the validation failures, still
                    // reaches the finally block with transactionSuccessful false.
                    try {
                        // Read once and reused later, including as availableQty in the
                        // partial-fulfillment result, so that value is the count before this
                        // purchase's fill.
                        long remainingQuantity = order.getRemainingQuantity();
                        long actualPurchaseQty = packet.quantity;
                        
                        LOGGER.info("[Buy Debug] Initial values - Requested qty: {}, Remaining in order: {}", 
                            packet.quantity, remainingQuantity);
                        
                        // Log all purchase attempts for debugging race conditions
                        LOGGER.info("[Purchase Protection] Order {}: Player {} requesting {} units, {} remaining (Thread: {})",
                            packet.orderId.substring(0, 8), player.m_36316_().getName(), packet.quantity, 
                            remainingQuantity, Thread.currentThread().getName());
                        
                        // Check for invalid quantity first
                        if (packet.quantity <= 0) {
                            NetworkHandler.sendToPlayer(player, 
                                new BuyResultS2C(packet.orderId, false, 
                                    "Invalid quantity", (int)remainingQuantity, 0, 0L));
                            LOGGER.warn("[Market] Purchase failed - Invalid quantity: {}", packet.quantity);
                            return;
                        }
                        
                        // Check if requested quantity exceeds available
                        if (packet.quantity > remainingQuantity) {
                            // Example: a request for 10 against 0 remaining fails here, while 10
                            // against 4 remaining falls through and buys 4.
                            if (remainingQuantity <= 0) {
                                // Fully sold out
                                NetworkHandler.sendToPlayer(player, 
                                    new BuyResultS2C(packet.orderId, false, 
                                        "Item no longer available!", 0, 0, 0L));
                                LOGGER.warn("[Market] Purchase failed - No items available. Requested: {}", packet.quantity);
                                return;
                            }
                            
                            // Partial fulfillment - buy what's available
                            actualPurchaseQty = remainingQuantity;
                            LOGGER.info("[Market] Partial fulfillment - Requested: {}, Available: {}, Will purchase: {}", 
                                packet.quantity, remainingQuantity, actualPurchaseQty);
                        }

                        long currentPrice = order.getPricePerUnit();
                        // Example: 4 units at 25 each cost 100 credits; the price comes from the
                        // stored order at this moment, not from the client.
                        long totalCost = actualPurchaseQty * currentPrice;

                        // Check player has enough credits
                        CreditsManager creditsManager = 
                            CreditsManager.get(serverLevel);
                        long playerCredits = creditsManager.getCredits(player.m_20148_());

                        // The balance is compared before anything is changed, so this failure
                        // alters no credits or order state; only the lock release in finally
                        // follows.
                        if (playerCredits < totalCost) {
                            player.m_5661_(
                                Component.m_237113_("Insufficient credits! Need " + totalCost + ", have " + playerCredits)
                                    .m_130940_(ChatFormatting.RED), true);
                            LOGGER.warn("[Market] Purchase failed - Insufficient credits. Player: {}, Required: {}, Available: {}", 
                                player.m_36316_().getName(), totalCost, playerCredits);
                            return;
                        }
                        
                        LOGGER.info("[Race Protection] ATOMIC EXECUTION START - Order {}: {} purchasing {} units for {} credits (validated remaining: {})",
                            packet.orderId.substring(0, 8), player.m_36316_().getName(), 
                            actualPurchaseQty, totalCost, order.getRemainingQuantity());

                        LOGGER.info("[Market] Processing purchase: Order {} by {} - {} items at {} each (total: {})", 
                            packet.orderId, player.m_36316_().getName(), actualPurchaseQty, currentPrice, totalCost);

                        // Deduct credits from buyer
                        creditsManager.deductCredits(player.m_20148_(), totalCost);
                        // Captured right after the deduction and sent at the end as the buyer's
                        // new balance.
                        long buyerBalanceAfter = creditsManager.getCredits(player.m_20148_());

                        // Look up the item in the registry
                        Item item = serverLevel.m_9598_()
                            .m_175515_(Registries.f_256913_)
                            .m_6612_(new ResourceLocation(order.getItemId())).orElse(null);

                        // On this path the order is not filled and stays as it was, so after the
                        // refund only a credit sync is sent.
                        if (item == null) {
                            creditsManager.addCredits(player.m_20148_(), totalCost); // Refund
                            player.m_5661_(
                                Component.m_237113_("Item no longer exists!").m_130940_(ChatFormatting.RED), true);
                            LOGGER.error("[Market] Purchase failed - Invalid item: {}. Credits refunded to {}", 
                                order.getItemId(), player.m_36316_().getName());
                            
                            // Send updated credits to client
                            NetworkHandler.sendToPlayer(player, new SyncCreditsS2C(creditsManager.getCredits(player.m_20148_())));
                            return;
                        }

                        // Fill the order and check if fully filled
                        int purchasedQty = (int)actualPurchaseQty;
                        long sellerPayment = purchasedQty * currentPrice;
                        
                        LOGGER.info("[Buy Debug] About to fill order - actualPurchaseQty: {}, purchasedQty (int): {}, totalCost: {}", 
                            actualPurchaseQty, purchasedQty, totalCost);
                        
                        // Must run before the isFilled check below, which decides from the
                        // post-fill state whether the order is removed.
                        order.fill(purchasedQty);
                        
                        // Save the updated order
                        marketData.m_77762_();
                        
                        LOGGER.info("[Market] Order {} filled {} items - remaining: {}, status: {}",
                            order.getOrderId(), purchasedQty, order.getRemainingQuantity(), order.getStatus());
                        
                        // Try to notify seller if online
                        ServerPlayer seller = serverLevel.m_7654_()
                            .m_6846_().m_11259_(order.getPlayerUUID());
                        
                        // Check if order is fully filled before cleanup
                        if (order.isFilled() || order.getRemainingQuantity() <= 0) {
                            // Order completely filled - remove it and free slot
                            marketData.cancelOrder(order.getOrderId());
                            
                            // Free slot usage when order is completed
                            if (order.getSlotNumber() > 0) {
                                // Only positive slot numbers are released, after cancelOrder has
                                // already removed the completed order.
                                PlayerMarketListings playerListings = PlayerMarketListings.get(serverLevel);
                                playerListings.freeSlot(order.getPlayerUUID(), order.getSlotNumber());
                                LOGGER.info("[Market] Order {} completed - freed slot {} for seller {}", 
                                    order.getOrderId(), order.getSlotNumber(), order.getPlayerUUID());
                            }
                        } else {
                            // A partially filled order is not cancelled and stays in marketData
                            // with its reduced remainder.
                            LOGGER.info("[Market] Order {} partially filled - remaining: {}", 
                                order.getOrderId(), order.getRemainingQuantity());
                        }
                        
                        // seller is null when the seller's UUID is not matched to a connected
                        // player; each seller-side update below is then skipped, but the sale is
                        // still recorded. The order list is sent after the cleanup above, so it
                        // reflects a completed order's removal.
                        if (seller != null) {
                            // Send the seller their updated orders list
                            NetworkHandler.sendToPlayer(seller, 
                                new SyncMyOrdersS2C(marketData.getPlayerOrders(seller.m_20148_())));
                        }

                        // Record purchase in PurchaseData
                        PurchaseData purchaseData = PurchaseData.get(serverLevel);
                        // No items are given to the buyer in this method; this stored record, with
                        // the item's NBT, is what a later collect request turns into an item
                        // stack.
                        purchaseData.recordPurchase(
                            player.m_20148_(),                 // buyerUUID
                            order.getPlayerUUID(),             // sellerUUID
                            order.getItemId(),                 // itemId
                            order.getItemStackNBT(),           // itemStackNBT (includes enchantments)
                            purchasedQty,                      // quantity
                            sellerPayment,                     // totalSellerGets
                            System.currentTimeMillis()         // timestamp
                        );
                        
                        // Mark all data as dirty for saving
                        marketData.m_77762_();
                        purchaseData.m_77762_();
                        creditsManager.m_77762_();
                        
                        // Notify seller with enhanced message
                        if (seller != null) {
                            seller.m_5661_(
                                Component.m_237113_("\u2713 Sold " + purchasedQty + " items for " + 
                                    sellerPayment + " credits!").m_130940_(ChatFormatting.GOLD), false);
                        }

                        // Notify buyer with fulfillment info
                        String itemName = formatItemName(order.getItemId());
                        player.m_5661_(
                            Component.m_237113_("\u2713 Purchased " + purchasedQty + "x " + itemName + " for " + totalCost + " credits!")
                                .m_130940_(ChatFormatting.GREEN), false);

                        // If partial fulfillment, send result to client
                        if (actualPurchaseQty < packet.quantity) {
                            // Example: requesting 10 with 4 remaining sends availableQty 4,
                            // actuallyPurchased 4 and 4 times the price as charges; a full
                            // purchase sends no BuyResultS2C, only the chat confirmation and
                            // syncs.
                            NetworkHandler.sendToPlayer(player, 
                                new BuyResultS2C(packet.orderId, true, 
                                    "Partial fulfillment", 
                                    (int)remainingQuantity, 
                                    (int)actualPurchaseQty, 
                                    totalCost));
                        }

                        // Broadcast market update to ALL players
                        // When an order is filled, removed, or sold out, everyone needs fresh market data
                        NetworkHandler.sendToPlayer(player, new SyncCreditsS2C(buyerBalanceAfter));
                        
                        // Broadcast to all players that market has changed
                        LOGGER.info("[Market Sync] Broadcasting market update to all {} players after purchase by {}", 
                            serverLevel.m_7654_().m_6846_().m_11309_(),
                            player.m_36316_().getName());
                        
                        // Send fresh market data to all players
                        MarketData freshData = MarketData.get(serverLevel);
                        // Every connected player, buyer and seller included, receives the whole
                        // browse data, not only the changed order, built from MarketData fetched
                        // again after the changes above.
                        for (ServerPlayer onlinePlayer : serverLevel.m_7654_().m_6846_().m_11314_()) {
                            // Send ALL browse orders (fresh from server)
                            NetworkHandler.sendToPlayer(onlinePlayer, 
                                new SyncBrowseDataS2C(freshData));
                            LOGGER.debug("[Market Sync] Sent fresh market data to player: {}", 
                                onlinePlayer.m_36316_().getName());
                        }
                        
                        // Update seller's collection if seller is online
                        if (seller != null) {
                            // Lets a connected seller's collection view include the sale just
                            // recorded.
                            NetworkHandler.sendToPlayer(seller, 
                                new SyncCollectDataS2C(purchaseData, seller.m_20148_()));
                        }
                        
                        LOGGER.info("[Market] Purchase completed successfully: {} bought {}x{} for {} credits from {}", 
                            player.m_36316_().getName(), purchasedQty, itemName, totalCost, 
                            seller != null ? seller.m_36316_().getName() : order.getPlayerUUID());
                        
                        // Mark transaction as successful
                        transactionSuccessful = true;
                    } finally {
                        // Always release the lock, even if an exception occurs
                        TransactionValidator.releaseLock(
                            packet.orderId, player.m_20148_(), transactionSuccessful);
                    }

                } catch (Exception e) {
                    // Catches exceptions from both the lookups and the transaction; the inner
                    // finally has already run by the time this handler does.
                    e.printStackTrace();
                    player.m_5661_(
                        Component.m_237113_("Failed to buy: " + e.getMessage()).m_130940_(ChatFormatting.RED), true);
                }
            } else {
                LOGGER.warn("[Buy Debug] Not a server level!");
            }
        });
        // Marked handled at once, before the queued work has run.
        ctx.get().setPacketHandled(true);
    }

    /**
     * Example: "minecraft:diamond_sword" becomes "Diamond sword"; the namespace is cut at the
     * first colon and only the first letter is capitalized.
     */
    private static String formatItemName(String itemId) {
        if (itemId.contains(":")) {
            itemId = itemId.substring(itemId.indexOf(":") + 1);
        }
        return itemId.substring(0, 1).toUpperCase() + itemId.substring(1).replace("_", " ");

    }
}
