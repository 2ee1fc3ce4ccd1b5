/*
 * Carries the outcome of a buy request from server to client: order id, success flag, message,
 * quantity available before the purchase, quantity actually bought and credits charged. handle
 * passes only the success flag, message, purchased quantity and charges to the client handler.
 * orderId and availableQty travel in the packet but are not forwarded.
 */
package com.example.examplemod.network;

import com.example.examplemod.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Packet: Server -> Client
 * Sends purchase result with actual amounts (for partial fulfillment)
 */
public class BuyResultS2C {
    private final String orderId;
    private final boolean success;
    private final String message;
    /**
     * BuyOrderC2S fills this with the order's remaining quantity as read before the fill, not
     * after it.
     */
    private final int availableQty;
    private final int actuallyPurchased;
    private final long actualCharges;

    public BuyResultS2C(String orderId, boolean success, String message, 
                        int availableQty, int actuallyPurchased, long actualCharges) {
        this.orderId = orderId;
        this.success = success;
        this.message = message;
        this.availableQty = availableQty;
        this.actuallyPurchased = actuallyPurchased;
        this.actualCharges = actualCharges;
    }

    public String getOrderId() {
        return orderId;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public int getAvailableQty() {
        return availableQty;
    }

    public int getActuallyPurchased() {
        return actuallyPurchased;
    }

    public long getActualCharges() {
        return actualCharges;
    }

    /**
     * Field order here must match the argument order in decode exactly: string, boolean, string,
     * two ints, long; any mismatch misreads every later field.
     */
    public static void encode(BuyResultS2C packet, FriendlyByteBuf buffer) {
        buffer.m_130070_(packet.orderId);
        buffer.writeBoolean(packet.success);
        buffer.m_130070_(packet.message);
        buffer.m_130130_(packet.availableQty);
        buffer.m_130130_(packet.actuallyPurchased);
        buffer.m_130103_(packet.actualCharges);
    }

    public static BuyResultS2C decode(FriendlyByteBuf buffer) {
        return new BuyResultS2C(
            buffer.m_130277_(),
            buffer.readBoolean(),
            buffer.m_130277_(),
            buffer.m_130242_(),
            buffer.m_130242_(),
            buffer.m_130258_()
        );
    }

    public static void handle(BuyResultS2C packet, Supplier<NetworkEvent.Context> ctx) {
        // Queued onto the work thread and run only on the client distribution; elsewhere the body
        // does nothing.
        ctx.get().enqueueWork(() -> {
            // Client-side: Forward to ClientPacketHandler
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                ClientPacketHandler.handleBuyResult(
                    packet.isSuccess(),
                    packet.getMessage(),
                    packet.getActuallyPurchased(),
                    packet.getActualCharges()
                );
            });
        });
        ctx.get().setPacketHandled(true);
    }
}
