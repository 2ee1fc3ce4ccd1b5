/*
 * Sends a snapshot of a player's market inventory to the client as a map from slot index to stack,
 * tagged with a version number. The wire layout is the version, the entry count, then one slot
 * index and one stack per entry, and decode reads them back in exactly that order into a new
 * HashMap. handle queues the map and version onto the main thread and passes both to
 * ClientPacketHandler only on the client dist.
 */
package com.example.examplemod.network;

import com.example.examplemod.client.ClientPacketHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class SyncMarketInventoryS2C {
    /**
     * Holds only the slots the sender chose to include; the withdraw handler puts in non-empty
     * slots only, so a missing key stands for an empty slot.
     */
    private final Map<Integer, ItemStack> slotItems;
    /**
     * Passed through unchanged; the withdraw handler fills it from the market inventory's own
     * version value.
     */
    private final int version;

    public SyncMarketInventoryS2C(Map<Integer, ItemStack> slotItems, int version) {
        this.slotItems = slotItems;
        this.version = version;
    }

    public Map<Integer, ItemStack> getSlotItems() {
        return slotItems;
    }

    public int getVersion() {
        return version;
    }

    // ========== ENCODE ==========
    public static void encode(SyncMarketInventoryS2C packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.version);
        // The count goes before the entries so decode knows how many slot and stack pairs to read.
        buf.writeInt(packet.slotItems.size());
        for (Map.Entry<Integer, ItemStack> entry : packet.slotItems.entrySet()) {
            buf.writeInt(entry.getKey());
            buf.m_130055_(entry.getValue());
        }
    }

    // ========== DECODE ==========
    public static SyncMarketInventoryS2C decode(FriendlyByteBuf buf) {
        int version = buf.readInt();
        int size = buf.readInt();
        // Entry order on the wire follows the sender's map iteration; the slot key, not the
        // position, says where each stack belongs.
        Map<Integer, ItemStack> slotItems = new HashMap<>();
        for (int i = 0; i < size; i++) {
            int slot = buf.readInt();
            ItemStack stack = buf.m_130267_();
            slotItems.put(slot, stack);
        }
        return new SyncMarketInventoryS2C(slotItems, version);
    }

    // ========== HANDLE ==========
    public static void handle(SyncMarketInventoryS2C packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // Client-side: Update cached market inventory
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                ClientPacketHandler.handleSyncMarketInventory(packet.slotItems, packet.version);
            });
        });
        ctx.get().setPacketHandled(true);
    }
}
