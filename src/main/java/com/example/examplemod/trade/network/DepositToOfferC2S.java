/*
 * Asks the server to put items into the sender's trade offer, giving a slot, a count and whether
 * that slot is in the market inventory or the player's own. The handler drops packets with no
 * sender and otherwise passes all three values to TradeManager.depositToOffer as received.
 */
package com.example.examplemod.trade.network;

import com.example.examplemod.trade.TradeManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Packet from client to server to deposit an item into the offer
 */
public class DepositToOfferC2S {
    private final int slotIndex;
    private final int count;
    private final boolean fromMarketInventory;
    
    public DepositToOfferC2S(int slotIndex, int count, boolean fromMarketInventory) {
        this.slotIndex = slotIndex;
        this.count = count;
        this.fromMarketInventory = fromMarketInventory;
    }
    
    public int getSlotIndex() {
        return slotIndex;
    }
    
    public int getCount() {
        return count;
    }
    
    public boolean isFromMarketInventory() {
        return fromMarketInventory;
    }
    
    public static void encode(DepositToOfferC2S packet, FriendlyByteBuf buffer) {
        // The values are written as fixed-size int, int and boolean, and decode reads them in the
        // same order. Reordering either side would misread the fields.
        buffer.writeInt(packet.slotIndex);
        buffer.writeInt(packet.count);
        buffer.writeBoolean(packet.fromMarketInventory);
    }
    
    public static DepositToOfferC2S decode(FriendlyByteBuf buffer) {
        return new DepositToOfferC2S(buffer.readInt(), buffer.readInt(), buffer.readBoolean());
    }
    
    public static void handle(DepositToOfferC2S packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) {
                return;
            }
            
            // No range check on slotIndex or count happens in this handler.
            TradeManager.depositToOffer(player, packet.slotIndex, packet.count, packet.fromMarketInventory);
        });
        ctx.get().setPacketHandled(true);
    }
}
