/*
 * Sends the player's own market orders to the client as an NBT list. On the server the list is
 * built from MarketOrder objects through serializeNBT. encode places the list under the "orders"
 * key of a compound, which is the key decode reads back. handle queues the list onto the main
 * thread and hands it to ClientPacketHandler on the client dist, and ClientMyOrdersCache holds the
 * latest list there.
 */
package com.example.examplemod.network;

import com.example.examplemod.client.ClientPacketHandler;
import com.example.examplemod.marketplace.MarketOrder;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sync my active orders list to client
 * Uses vanilla NBT serialization, with the list wrapped in a CompoundTag
 */
public class SyncMyOrdersS2C {
    private final ListTag ordersList;

    public SyncMyOrdersS2C(ListTag ordersList) {
        this.ordersList = ordersList;
    }

    public SyncMyOrdersS2C(List<MarketOrder> orders) {
        // Each order is serialized once, here; later changes to the MarketOrder objects do not
        // reach this packet.
        this.ordersList = buildListTag(orders);
    }

    public ListTag getOrdersList() {
        return ordersList;
    }

    private static ListTag buildListTag(List<MarketOrder> orders) {
        ListTag list = new ListTag();
        for (MarketOrder order : orders) {
            list.add(order.serializeNBT());
        }
        return list;
    }

    public static void encode(SyncMyOrdersS2C packet, FriendlyByteBuf buf) {
        CompoundTag wrapper = new CompoundTag();
        wrapper.m_128365_("orders", packet.ordersList);
        buf.m_130079_(wrapper);
    }

    public static SyncMyOrdersS2C decode(FriendlyByteBuf buf) {
        CompoundTag wrapper = buf.m_130260_();
        // A null read becomes an empty compound, so the "orders" lookup below finds nothing and
        // the client ends up with no orders instead of failing.
        if (wrapper == null) wrapper = new CompoundTag();

        // 10 = compound tag type
        ListTag orders = wrapper.m_128437_("orders", 10);
        if (orders == null) orders = new ListTag();

        return new SyncMyOrdersS2C(orders);
    }

    public static void handle(SyncMyOrdersS2C packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                ClientPacketHandler.handleSyncMyOrders(packet.getOrdersList());
            });
        });
        ctx.get().setPacketHandled(true);
    }

    // ========== CLIENT-SIDE CACHE ==========
    public static class ClientMyOrdersCache {
        /**
         * Starts empty so getOrders can be called before the first sync arrives.
         */
        private static ListTag myOrders = new ListTag();

        public static void setOrders(ListTag orders) {
            myOrders = orders;
        }

        public static ListTag getOrders() {
            return myOrders.m_6426_();
        }

        public static void clear() {
            // Assigns a new empty list instead of emptying the current one, so a list passed to
            // setOrders earlier keeps its contents.
            myOrders = new ListTag();
        }
    }
}
