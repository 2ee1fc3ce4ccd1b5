/*
 * Moves the whole stack in one player inventory slot into the player's market inventory on the
 * server. handle validates the slot index, then skips empty slots and players without a market
 * inventory. It inserts the stack and writes back to the slot whatever did not fit. It then sends
 * the client a snapshot of the market inventory's non-empty slots.
 */
package com.example.examplemod.trade.network;

import com.example.examplemod.capability.MarketInventoryAttachment;
import com.example.examplemod.capability.MarketInventoryCapability;
import com.example.examplemod.network.NetworkHandler;
import com.example.examplemod.network.SyncMarketInventoryS2C;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;

/**
 * Packet sent from client to server to move the item in a player inventory
 * slot into the market inventory.
 */
public class DepositPlayerSlotToMarketC2S {
    private static final Logger LOGGER = LogUtils.getLogger();
    
    private final int playerSlot;
    
    public DepositPlayerSlotToMarketC2S(int playerSlot) {
        this.playerSlot = playerSlot;
    }
    
    public int getPlayerSlot() {
        return playerSlot;
    }
    
    public static void encode(DepositPlayerSlotToMarketC2S packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.playerSlot);
    }
    
    public static DepositPlayerSlotToMarketC2S decode(FriendlyByteBuf buffer) {
        return new DepositPlayerSlotToMarketC2S(buffer.m_130242_());
    }
    
    public static void handle(DepositPlayerSlotToMarketC2S packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            
            int slot = packet.playerSlot;
            // The index comes from the client, so it is checked against the inventory size before
            // use. For a size of N, only 0 to N-1 pass; anything else logs a warning and changes
            // nothing.
            if (slot < 0 || slot >= player.m_150109_().m_6643_()) {
                LOGGER.warn("Invalid slot {} from player {}", slot, player.m_7755_().getString());
                return;
            }
            
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_41619_()) {
                // Nothing to deposit
                return;
            }
            
            // Check if player has market inventory capability
            if (!MarketInventoryAttachment.hasMarketInventory(player)) {
                LOGGER.warn("Player {} has no market inventory", player.m_7755_().getString());
                return;
            }
            
            MarketInventoryCapability marketInv = MarketInventoryAttachment.getMarketInventory(player);
            
            // Try to insert the full stack
            ItemStack remaining = marketInv.insertItem(stack.m_41777_());
            
            // Set the remaining (or empty if all inserted) in the player's slot
            int moved = stack.m_41613_() - remaining.m_41613_();
            // moved is the slot's count minus the count insertItem returns. For example,
            // depositing 64 with 40 left over gives 24 moved, and the slot is set to the 40 that
            // remain. When nothing fits, moved is 0, the slot is left untouched and no sync is
            // sent.
            if (moved > 0) {
                player.m_150109_().m_6836_(slot, remaining);
                player.m_150109_().m_6596_();
                
                LOGGER.info("Player {} deposited {}x {} from slot {} to market inventory", 
                        player.m_7755_().getString(), moved, stack.m_41720_().m_5524_(), slot);
                
                // Sync market inventory back to client
                Map<Integer, ItemStack> slotItems = new HashMap<>();
                // Every market slot is scanned, but only non-empty ones go into the map, keyed by
                // market slot index. The client therefore receives the full market contents, not
                // just the changed slot.
                for (int i = 0; i < marketInv.getSlots(); i++) {
                    ItemStack s = marketInv.getStackInSlot(i);
                    if (!s.m_41619_()) {
                        slotItems.put(i, s);
                    }
                }
                NetworkHandler.sendToPlayer(player, new SyncMarketInventoryS2C(slotItems, 0));
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
