/*
 * Carries no data: encode writes nothing, decode makes a new instance, and handle calls
 * ClientPacketHandler.handleOpenMarketScreen on the client's main thread.
 */
package com.example.examplemod.marketplace.network;

import com.example.examplemod.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Empty server request to open the marketplace screen on the client.
 */
public class OpenMarketScreenPacket {

    public static void encode(OpenMarketScreenPacket packet, FriendlyByteBuf buf) {
    }

    public static OpenMarketScreenPacket decode(FriendlyByteBuf buf) {
        return new OpenMarketScreenPacket();
    }

    public static void handle(OpenMarketScreenPacket packet, Supplier<NetworkEvent.Context> ctx) {
        // DistExecutor.unsafeRunWhenOn runs the inner supplier only on the physical client, so
        // client-only code is not reached on a dedicated server.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
            ClientPacketHandler.handleOpenMarketScreen()));
        // Marks the packet handled at once; the queued work runs later on the main thread.
        ctx.get().setPacketHandled(true);
    }
}
