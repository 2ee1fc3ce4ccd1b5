/*
 * Sends a new trade listing's name, description and icon item from client to server, where handle
 * creates the listing under the sender's id and display name. When creation succeeds, the updated
 * listing list is broadcast to every player. The listing's preparation session, if there is one,
 * is then sent only to the lister. A null result from createListing is logged, and nothing is
 * sent.
 */
package com.example.examplemod.trade.network;

import com.example.examplemod.trade.TradeData;
import com.example.examplemod.trade.TradeListing;
import com.example.examplemod.trade.TradeSession;
import com.mojang.logging.LogUtils;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;

public class CreateTradeListingC2S {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final String name;
    private final String description;
    private final ItemStack iconStack;
    
    public CreateTradeListingC2S(String name, String description, ItemStack iconStack) {
        this.name = name;
        this.description = description;
        this.iconStack = iconStack;
    }
    
    public String getName() {
        return name;
    }
    
    public String getDescription() {
        return description;
    }
    
    public ItemStack getIconStack() {
        return iconStack;
    }
    
    public static void encode(CreateTradeListingC2S packet, FriendlyByteBuf buffer) {
        // The name is capped at 64 and the description at 256. Decode reads with the same caps and
        // in the same order (name, description, item), so changing one side without the other
        // breaks decoding.
        buffer.m_130072_(packet.name, 64);
        buffer.m_130072_(packet.description, 256);
        buffer.m_130055_(packet.iconStack);
    }
    
    public static CreateTradeListingC2S decode(FriendlyByteBuf buffer) {
        String name = buffer.m_130136_(64);
        String description = buffer.m_130136_(256);
        ItemStack iconStack = buffer.m_130267_();
        return new CreateTradeListingC2S(name, description, iconStack);
    }
    
    public static void handle(CreateTradeListingC2S packet, Supplier<NetworkEvent.Context> ctx) {
        // Name and description arrive as the client sent them within those caps, and handle passes
        // them to createListing with no further checks.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) {
                return;
            }
            
            System.out.println("[TRADE_SERVER] CreateTradeListingC2S received from " + player.m_7755_().getString());
            // An empty icon stack is printed as EMPTY instead of its item.
            System.out.println("[TRADE_SERVER]   name='" + packet.name + "' desc='" + packet.description + "' icon=" + (packet.iconStack.m_41619_() ? "EMPTY" : packet.iconStack.m_41720_()));
            LOGGER.info("Player {} creating trade listing: {}", player.m_7755_().getString(), packet.name);
            
            ServerLevel level = player.m_284548_();
            TradeData tradeData = TradeData.get(level);
            
            // A null return means no listing was created. The reason stays inside createListing
            // and is not reported to the client.
            TradeListing listing = tradeData.createListing(
                player.m_20148_(),
                player.m_7755_().getString(),
                packet.name,
                packet.description,
                packet.iconStack
            );
            
            if (listing != null) {
                System.out.println("[TRADE_SERVER] Listing created: id=" + listing.getListingId() + ", broadcasting...");
                // Broadcast updated listings to all players
                SyncTradeListingsS2C.broadcastToAll(level);
                
                // The preparation session is sent after the broadcast. It is skipped when the
                // listing has no preparation session id or when the id finds no session.
                UUID prepSessionId = listing.getPreparationSessionId();
                if (prepSessionId != null) {
                    TradeSession prepSession = tradeData.getSession(prepSessionId);
                    if (prepSession != null) {
                        System.out.println("[TRADE_SERVER] Sending preparation session to lister: " + prepSessionId);
                        SyncTradeSessionS2C.sendToPlayer(player, prepSession);
                    }
                }
                System.out.println("[TRADE_SERVER] Broadcast complete");
            } else {
                System.out.println("[TRADE_SERVER] Failed to create listing!");
                LOGGER.warn("Failed to create listing for {}", player.m_7755_().getString());
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
