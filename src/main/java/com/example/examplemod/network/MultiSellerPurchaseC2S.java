/*
 * Server-side handling of a client request to buy up to a given quantity of one item identity from
 * several sell orders at a capped unit price. The handler runs on the server thread, filters the
 * item's sell orders, builds a plan of how much to take from each, and refuses outright when the
 * buyer cannot pay for the whole plan. Each planned step then runs under that order's
 * TransactionValidator lock, and steps whose lock is refused are skipped without re-planning.
 * Afterwards the buyer gets a summary, a partial-fill notice when short, a credits sync, and every
 * player in the server's list gets fresh browse data.
 */
package com.example.examplemod.network;

import com.example.examplemod.CreditsManager;
import com.example.examplemod.marketplace.MarketData;
import com.example.examplemod.marketplace.MarketOrder;
import com.example.examplemod.marketplace.PlayerMarketListings;
import com.example.examplemod.marketplace.PurchaseData;
import com.example.examplemod.marketplace.TransactionValidator;
import com.example.examplemod.util.ItemStackIdentity;
import com.mojang.logging.LogUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;

/**
 * Buys a quantity of one item across several sellers: the active sell orders of the item whose
 * stacks have the given identity key are filled cheapest first, none above the given unit price,
 * each order as BuyOrderC2S fills one.
 */
public class MultiSellerPurchaseC2S {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final String itemId;
    private final String identityKey;
    private final int quantity;
    private final long maxPricePerUnit;

    public MultiSellerPurchaseC2S(String itemId, String identityKey, int quantity, long maxPricePerUnit) {
        this.itemId = itemId;
        this.identityKey = identityKey;
        this.quantity = quantity;
        this.maxPricePerUnit = maxPricePerUnit;
    }

    public String getItemId() { return itemId; }
    public int getQuantity() { return quantity; }
    public long getMaxPricePerUnit() { return maxPricePerUnit; }

    public static void encode(MultiSellerPurchaseC2S packet, FriendlyByteBuf buf) {
        // Field order here must match decode exactly; a change to one side has to be made on both.
        buf.m_130070_(packet.itemId);
        buf.m_130070_(packet.identityKey);
        buf.m_130130_(packet.quantity);
        buf.m_130103_(packet.maxPricePerUnit);
    }

    public static MultiSellerPurchaseC2S decode(FriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, so the reads happen in the same
        // order encode writes the fields.
        return new MultiSellerPurchaseC2S(buf.m_130277_(), buf.m_130277_(), buf.m_130242_(), buf.m_130258_());
    }

    public static void handle(MultiSellerPurchaseC2S packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            // Nothing happens unless the sender exists and its level is a ServerLevel, which
            // purchase needs for the saved data.
            if (!(player.m_9236_() instanceof ServerLevel level)) return;
            try {
                purchase(packet, player, level);
            } catch (Exception e) {
                // Any exception escaping purchase is logged and its message shown to the buyer in
                // red; steps finished before the exception stay applied.
                LOGGER.error("[Market] Multi-seller purchase failed", e);
                player.m_5661_(
                    Component.m_237113_("Failed to buy: " + e.getMessage()).m_130940_(ChatFormatting.RED), true);
            }
        });
        ctx.get().setPacketHandled(true);
    }

    private static void purchase(MultiSellerPurchaseC2S packet, ServerPlayer player, ServerLevel level) {
        // Zero or negative quantity is refused before any data is touched, with a BuyResultS2C
        // carrying zeros.
        if (packet.quantity <= 0) {
            NetworkHandler.sendToPlayer(player,
                new BuyResultS2C(packet.itemId, false, "Invalid quantity", 0, 0, 0L));
            return;
        }
        MarketData marketData = MarketData.get(level);
        // Candidates are orders of this item id priced at or below the buyer's cap whose stored
        // stack has exactly the requested identity key, kept in the order getSellOrders returns
        // them.
        List<MarketOrder> candidates = marketData.getSellOrders(packet.itemId).stream()
            .filter(order -> order.getPricePerUnit() <= packet.maxPricePerUnit)
            .filter(order -> ItemStackIdentity.getIdentityKey(ItemStack.m_41712_(order.getItemStackNBT())).equals(packet.identityKey))
            .toList();
        if (candidates.isEmpty()) {
            failNoneAvailable(player);
            return;
        }

        // Plan cheapest first, then check the buyer can pay for the whole plan.
        Map<MarketOrder, Long> plan = new LinkedHashMap<>();
        long wanted = packet.quantity;
        long plannedCost = 0;
        int availableBefore = 0;
        for (MarketOrder order : candidates) {
            // availableBefore sums every candidate, including ones the plan does not need, and is
            // only reported in the partial-fill result.
            availableBefore += (int) order.getRemainingQuantity();
            if (wanted > 0) {
                // Example: wanting 10 from orders with 4 left at 5 and 8 left at 7 plans 4 (cost
                // 20) then 6 (cost 42), so plannedCost 62 and availableBefore 12.
                long take = Math.min(wanted, order.getRemainingQuantity());
                plan.put(order, take);
                plannedCost += take * order.getPricePerUnit();
                wanted -= take;
            }
        }
        CreditsManager credits = CreditsManager.get(level);
        long balance = credits.getCredits(player.m_20148_());
        // The balance is checked against the full plan, so a buyer who can afford only part of it
        // buys nothing.
        if (balance < plannedCost) {
            player.m_5661_(Component.m_237113_("Insufficient credits! Need " + plannedCost + ", have " + balance)
                .m_130940_(ChatFormatting.RED), true);
            return;
        }

        PurchaseData purchaseData = PurchaseData.get(level);
        PlayerMarketListings listings = PlayerMarketListings.get(level);
        long bought = 0;
        long spent = 0;
        ItemStack boughtStack = ItemStack.f_41583_;
        for (Map.Entry<MarketOrder, Long> step : plan.entrySet()) {
            MarketOrder order = step.getKey();
            long qty = step.getValue();
            TransactionValidator.TransactionResult lock =
                TransactionValidator.tryAcquireLock(order.getOrderId(), player.m_20148_(), qty);
            // A refused lock skips only this step; the rest of the plan still runs and the
            // shortfall appears in bought.
            if (!lock.success) {
                LOGGER.warn("[Market] Skipping order {}: {}", order.getOrderId(), lock.failureReason);
                continue;
            }
            boolean done = false;
            try {
                long cost = qty * order.getPricePerUnit();
                credits.deductCredits(player.m_20148_(), cost);
                order.fill(qty);
                marketData.m_77762_();
                // A used-up order is cancelled, and its listing slot is freed only when it has a
                // positive slot number.
                if (order.isFilled() || order.getRemainingQuantity() <= 0) {
                    marketData.cancelOrder(order.getOrderId());
                    if (order.getSlotNumber() > 0) {
                        listings.freeSlot(order.getPlayerUUID(), order.getSlotNumber());
                    }
                }
                purchaseData.recordPurchase(player.m_20148_(), order.getPlayerUUID(), order.getItemId(),
                    order.getItemStackNBT(), qty, cost, System.currentTimeMillis());
                // The seller is notified and resynced only when found online; otherwise nothing is
                // sent now.
                ServerPlayer seller = level.m_7654_().m_6846_().m_11259_(order.getPlayerUUID());
                if (seller != null) {
                    NetworkHandler.sendToPlayer(seller, new SyncMyOrdersS2C(marketData.getPlayerOrders(seller.m_20148_())));
                    seller.m_5661_(Component.m_237113_("\u2713 Sold " + qty + " items for " + cost + " credits!")
                        .m_130940_(ChatFormatting.GOLD), false);
                    NetworkHandler.sendToPlayer(seller, new SyncCollectDataS2C(purchaseData, seller.m_20148_()));
                }
                // The first filled order's stack supplies the item name for the summary message.
                if (boughtStack.m_41619_()) {
                    boughtStack = ItemStack.m_41712_(order.getItemStackNBT());
                }
                bought += qty;
                spent += cost;
                // done is set only after every step of the fill succeeded and is passed to
                // releaseLock, which only logs it.
                done = true;
            } finally {
                // The finally block releases the lock even when a step throws, so a failed fill
                // never blocks the order until the stale timeout.
                TransactionValidator.releaseLock(order.getOrderId(), player.m_20148_(), done);
            }
        }

        // Every planned step was skipped because another buyer held each lock, so this is reported
        // the same way as having no candidates.
        if (bought == 0) {
            failNoneAvailable(player);
            return;
        }
        marketData.m_77762_();
        purchaseData.m_77762_();
        credits.m_77762_();
        player.m_5661_(Component.m_237113_("\u2713 Purchased " + bought + "x " + boughtStack.m_41786_().getString()
            + " for " + spent + " credits!").m_130940_(ChatFormatting.GREEN), false);
        // The BuyResultS2C is sent only for a partial fill; a full fill gets just the chat
        // summary.
        if (bought < packet.quantity) {
            NetworkHandler.sendToPlayer(player, new BuyResultS2C(packet.itemId, true, "Partial fulfillment",
                availableBefore, (int) bought, spent));
        }
        NetworkHandler.sendToPlayer(player, new SyncCreditsS2C(credits.getCredits(player.m_20148_())));
        // Every player in the list gets the updated browse data, so every open grid sees the
        // reduced quantities.
        for (ServerPlayer online : level.m_7654_().m_6846_().m_11314_()) {
            NetworkHandler.sendToPlayer(online, new SyncBrowseDataS2C(marketData));
        }
        LOGGER.info("[Market] {} bought {}x {} from several sellers for {} credits",
            player.m_36316_().getName(), bought, packet.itemId, spent);
    }

    private static void failNoneAvailable(ServerPlayer player) {
        String reason = "Item no longer available";
        player.m_5661_(Component.m_237113_(reason + "!").m_130940_(ChatFormatting.RED), true);
        NetworkHandler.sendToPlayer(player, new BuyFailedS2C(reason));
    }
}
