/*
 * Lets a seller claim the credits from one finished sale, named by the single purchase ID the
 * client sends. On the server thread the handler loads the purchase record from PurchaseData,
 * requires the sender to be the recorded seller and the record not yet marked sellerCollected,
 * then adds the record's totalPrice to the sender's CreditsManager balance and marks the record
 * collected. It ends by sending the new balance and refreshed collect data back to the sender,
 * plus a chat message.
 */
package com.example.examplemod.network;

import com.example.examplemod.CreditsManager;
import com.example.examplemod.marketplace.PurchaseData;
import com.mojang.logging.LogUtils;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;

/**
 * Client -> Server: Request to collect sales revenue for a purchase.
 */
public class CollectSalesC2S {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * The key into PurchaseData and the only field on the wire, so encode and decode must keep
     * writing and reading exactly this one string.
     */
    private final String purchaseId;

    public CollectSalesC2S(String purchaseId) {
        this.purchaseId = purchaseId;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public static void encode(CollectSalesC2S packet, FriendlyByteBuf buf) {
        buf.m_130070_(packet.purchaseId);
    }

    public static CollectSalesC2S decode(FriendlyByteBuf buf) {
        return new CollectSalesC2S(buf.m_130277_());
    }

    public static void handle(CollectSalesC2S packet, Supplier<NetworkEvent.Context> ctx) {
        // The work is queued onto the server thread because it reads and changes saved level data;
        // the packet is marked handled right after queuing, not after the work finishes.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            // Purchase and credit data are reached through the ServerLevel, so a sender whose
            // level is not a ServerLevel gets no reply at all.
            Level level = player.m_9236_();
            if (!(level instanceof ServerLevel serverLevel)) return;

            PurchaseData purchaseData = PurchaseData.get(serverLevel);

            // Get the purchase record
            CompoundTag purchaseTag = purchaseData.getPurchaseData(packet.purchaseId);
            if (purchaseTag == null) {
                player.m_5661_(Component.m_237113_("Purchase record not found!")
                        .m_130940_(ChatFormatting.RED), true);
                return;
            }

            // Verify the player is the seller
            if (!purchaseTag.m_128342_("seller").equals(player.m_20148_())) {
                player.m_5661_(Component.m_237113_("You are not the seller of this item!")
                        .m_130940_(ChatFormatting.RED), true);
                return;
            }

            // Check if already collected
            if (purchaseTag.m_128471_("sellerCollected")) {
                player.m_5661_(Component.m_237113_("You already collected these earnings!")
                        .m_130940_(ChatFormatting.RED), true);
                return;
            }

            // Get the total price and award credits
            long earnedCredits = purchaseTag.m_128454_("totalPrice");
            CreditsManager creditsManager = CreditsManager.get(serverLevel);
            creditsManager.addCredits(player.m_20148_(), earnedCredits);

            // Mark as collected
            purchaseData.markSellerCollected(packet.purchaseId);

            // Get new balance
            long newBalance = creditsManager.getCredits(player.m_20148_());

            // Sync credits to player
            NetworkHandler.sendToPlayer(player, new SyncCreditsS2C(newBalance));

            // Notify player
            String itemName = purchaseTag.m_128461_("itemId");
            // For an ID like "minecraft:oak_log" the namespace is dropped and underscores become
            // spaces, giving "oak log"; an ID without a colon is shown as is.
            if (itemName.contains(":")) {
                itemName = itemName.substring(itemName.indexOf(":") + 1).replace("_", " ");
            }
            player.m_5661_(Component.m_237113_("✓ Collected " + earnedCredits + " credits from " + itemName + " sales!")
                    .m_130940_(ChatFormatting.GREEN), false);

            LOGGER.info("Player {} collected {} credits from sales. New balance: {}",
                    player.m_7755_().getString(), earnedCredits, newBalance);

            // Sync updated collect data
            NetworkHandler.sendToPlayer(player, new SyncCollectDataS2C(purchaseData, player.m_20148_()));
        });
        ctx.get().setPacketHandled(true);
    }
}
