/*
 * Handles a buyer's request to collect a recorded purchase into their market inventory capability.
 * On the server work queue it loads the purchase tag from PurchaseData and checks that the sender
 * is the buyer and that nothing has been collected yet. It rebuilds the item stack from stored
 * NBT, or from the registry id when there is none, and inserts it only if the whole stack fits. On
 * success it marks the purchase collected and sends the player a snapshot of the market inventory
 * plus their refreshed collection data.
 */
package com.example.examplemod.network;

import com.example.examplemod.capability.MarketInventoryCapability;
import com.example.examplemod.marketplace.PurchaseData;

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
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public class CollectPurchaseC2S {
    private final String purchaseId;
    
    public CollectPurchaseC2S(String purchaseId) {
        this.purchaseId = purchaseId;
    }
    
    public String getPurchaseId() {
        return purchaseId;
    }
    
    public static void encode(CollectPurchaseC2S packet, FriendlyByteBuf buffer) {
        buffer.m_130070_(packet.purchaseId);
    }
    
    public static CollectPurchaseC2S decode(FriendlyByteBuf buffer) {
        return new CollectPurchaseC2S(buffer.m_130277_());
    }
    
    public static void handle(CollectPurchaseC2S packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // No sender means nothing is done and nothing is sent back.
            if (player == null) return;
            
            try {
                // The cast expects a server-side level; if it fails, the ClassCastException lands
                // in the catch below.
                ServerLevel level = (ServerLevel) player.m_9236_();
                
                // Get purchase data
                PurchaseData purchaseData = PurchaseData.get(level);
                CompoundTag purchaseTag = purchaseData.getPurchaseData(packet.purchaseId);
                
                if (purchaseTag == null) {
                    player.m_5661_(
                        Component.m_237113_("Purchase not found!")
                            .m_130940_(ChatFormatting.RED), true);
                    return;
                }
                
                // Verify the player is the buyer
                if (!purchaseTag.m_128342_("buyer").equals(player.m_20148_())) {
                    player.m_5661_(
                        Component.m_237113_("You are not the buyer of this item!")
                            .m_130940_(ChatFormatting.RED), true);
                    return;
                }
                
                // Check if already collected
                if (purchaseTag.m_128471_("collected")) {
                    player.m_5661_(
                        Component.m_237113_("This purchase has already been collected!")
                            .m_130940_(ChatFormatting.YELLOW), true);
                    return;
                }
                
                // Get item NBT and quantity
                String itemId = purchaseTag.m_128461_("itemId");
                long quantity = purchaseTag.m_128454_("quantity");
                
                // A missing itemStackNBT key becomes an empty tag, which sends the code to the
                // registry fallback below.
                CompoundTag storedNBT = purchaseTag.m_128441_("itemStackNBT") ? 
                    purchaseTag.m_128469_("itemStackNBT") : new CompoundTag();
                
                // Create ItemStack (preserves NBT such as enchantments)
                ItemStack itemStack;
                // Stored NBT takes priority over itemId so enchantments and other data survive;
                // the count is then set to the purchase quantity, whatever count the NBT held.
                if (!storedNBT.m_128456_()) {
                    itemStack = ItemStack.m_41712_(storedNBT);
                    if (!itemStack.m_41619_()) {
                        itemStack.m_41764_((int)quantity);
                    }
                } else {
                    // Fallback: use registry ID (for items without NBT)
                    Registry<Item> itemRegistry = level.m_9598_().m_175515_(Registries.f_256913_);
                    ResourceLocation itemRL = new ResourceLocation(itemId);
                    Item item = itemRegistry.m_7745_(itemRL);
                    // If the registry gives null, the empty stack makes the check below report the
                    // item as missing.
                    if (item != null) {
                        itemStack = new ItemStack(item, (int)quantity);
                    } else {
                        itemStack = ItemStack.f_41583_;
                    }
                }
                
                // Covers both a stored stack that came out empty and an unknown registry id.
                if (itemStack.m_41619_()) {
                    player.m_5661_(
                        Component.m_237113_("Item not found in registry: " + itemId)
                            .m_130940_(ChatFormatting.RED), true);
                    return;
                }
                
                // Insert into market inventory
                MarketInventoryCapability marketInventory = MarketInventoryCapability.getMarketInventory(player);
                // Nothing goes in unless all of it fits, so a purchase is never marked collected with
                // items left over.
                ItemStack leftover = marketInventory.canInsert(itemStack) ? marketInventory.insertItem(itemStack) : itemStack;
                // Example: a quantity of 16 that fits leaves an empty leftover, so inserted is 16;
                // if canInsert refuses, leftover is the whole stack and inserted is 0.
                int inserted = (int)(quantity - leftover.m_41613_());
                
                // Returns before markCollected, so the purchase stays collectable once space is
                // freed.
                if (inserted == 0) {
                    player.m_5661_(
                        Component.m_237113_("Your market inventory is full!")
                            .m_130940_(ChatFormatting.RED), true);
                    return;
                }
                
                // Mark as collected
                purchaseData.markCollected(packet.purchaseId);
                
                // Format item name nicely
                String itemName = formatItemName(itemId);
                
                // Notify player
                player.m_5661_(
                    Component.m_237113_("Collected " + inserted + "x " + itemName + "!")
                        .m_130940_(ChatFormatting.GREEN), false);
                
                // Sync market inventory
                Map<Integer, ItemStack> slotItems = new HashMap<>();
                // Copies each non-empty slot with its index, so the snapshot shares no stacks with
                // the server inventory, and sends it with the inventory version.
                for (int i = 0; i < marketInventory.getSlots(); i++) {
                    ItemStack stack = marketInventory.getStackInSlot(i);
                    if (!stack.m_41619_()) {
                        slotItems.put(i, stack.m_41777_());
                    }
                }
                NetworkHandler.sendToPlayer(player, 
                    new SyncMarketInventoryS2C(slotItems, marketInventory.getVersion()));
                
                // Sync collection data
                NetworkHandler.sendToPlayer(player, 
                    new SyncCollectDataS2C(purchaseData, player.m_20148_()));
                
            } catch (Exception e) {
                // An exception leaves the purchase uncollected unless markCollected had already
                // run.
                e.printStackTrace();
                player.m_5661_(
                    Component.m_237113_("Failed to collect: " + e.getMessage())
                        .m_130940_(ChatFormatting.RED), true);
            }
        });
        ctx.get().setPacketHandled(true);
    }
    
    /**
     * Same formatting as in BuyOrderC2S, for example "minecraft:oak_log" becomes "Oak log".
     */
    private static String formatItemName(String itemId) {
        if (itemId.contains(":")) {
            itemId = itemId.substring(itemId.indexOf(":") + 1);
        }
        return itemId.substring(0, 1).toUpperCase() + itemId.substring(1).replace("_", " ");
    }
}
