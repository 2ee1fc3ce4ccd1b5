/*
 * Server-to-client packet that carries one player's snapshot of the open trade listings. The
 * server builds one ListingData for each open TradeListing in the level's TradeData. It fills the
 * ban flag and remaining ban time for the receiving player, so each recipient gets a list of its
 * own. sendToPlayer targets one player, while broadcastToAll builds and sends a separate list for
 * every online player. On the client, handle passes the decoded list to ClientPacketHandler, on
 * the client dist only.
 */
package com.example.examplemod.trade.network;

import com.example.examplemod.client.ClientPacketHandler;
import com.example.examplemod.network.NetworkHandler;
import com.example.examplemod.trade.TradeData;
import com.example.examplemod.trade.TradeListing;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;

public class SyncTradeListingsS2C {

    private static final Logger LOGGER = LogUtils.getLogger();

    private final List<ListingData> listings;

    /**
     * One listing as seen by one player: isBannedForPlayer and banRemainingMs depend on who the
     * list was built for, while the other fields are the same for everyone.
     */
    public static class ListingData {
        public final UUID listingId;
        public final UUID listerId;
        public final String listerName;
        public final String name;
        public final String description;
        public final ItemStack iconStack;
        /**
         * Milliseconds captured when the packet was built; the final field does not count down
         * while in transit or on the client.
         */
        public final long remainingTimeMs;
        public final boolean isLocked;
        public final boolean isBannedForPlayer;
        public final long banRemainingMs;

        public ListingData(UUID listingId, UUID listerId, String listerName, String name, String description, 
                          ItemStack iconStack, long remainingTimeMs, boolean isLocked, boolean isBannedForPlayer, long banRemainingMs) {
            this.listingId = listingId;
            this.listerId = listerId;
            this.listerName = listerName;
            this.name = name;
            this.description = description;
            this.iconStack = iconStack;
            this.remainingTimeMs = remainingTimeMs;
            this.isLocked = isLocked;
            this.isBannedForPlayer = isBannedForPlayer;
            this.banRemainingMs = banRemainingMs;
        }
    }

    public SyncTradeListingsS2C(List<ListingData> listings) {
        this.listings = listings;
    }

    public List<ListingData> getListings() {
        return listings;
    }

    /**
     * Writes the listing count first, then each listing's ten fields in a fixed order. decode
     * reads them in exactly that order, so adding, removing or reordering a field must change both
     * methods together.
     */
    public static void encode(SyncTradeListingsS2C packet, FriendlyByteBuf buf) {
        buf.m_130130_(packet.listings.size());
        for (ListingData listing : packet.listings) {
            buf.m_130077_(listing.listingId);
            buf.m_130077_(listing.listerId);
            // The limits 64, 64 and 256 given here for the three strings are the same ones decode
            // passes for the same fields; keep each pair equal.
            buf.m_130072_(listing.listerName, 64);
            buf.m_130072_(listing.name, 64);
            buf.m_130072_(listing.description, 256);
            buf.m_130055_(listing.iconStack);
            buf.writeLong(listing.remainingTimeMs);
            buf.writeBoolean(listing.isLocked);
            buf.writeBoolean(listing.isBannedForPlayer);
            buf.writeLong(listing.banRemainingMs);
        }
    }

    public static SyncTradeListingsS2C decode(FriendlyByteBuf buf) {
        // The count sizes the list up front; a count of zero gives an empty list.
        int count = buf.m_130242_();
        List<ListingData> listings = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            UUID listingId = buf.m_130259_();
            UUID listerId = buf.m_130259_();
            String listerName = buf.m_130136_(64);
            String name = buf.m_130136_(64);
            String description = buf.m_130136_(256);
            ItemStack iconStack = buf.m_130267_();
            long remainingTimeMs = buf.readLong();
            boolean isLocked = buf.readBoolean();
            boolean isBannedForPlayer = buf.readBoolean();
            long banRemainingMs = buf.readLong();
            listings.add(new ListingData(listingId, listerId, listerName, name, description, iconStack, remainingTimeMs, isLocked, isBannedForPlayer, banRemainingMs));
        }
        return new SyncTradeListingsS2C(listings);
    }

    public static void handle(SyncTradeListingsS2C packet, Supplier<NetworkEvent.Context> ctx) {
        // DistExecutor runs the inner supplier only on the client dist, so ClientPacketHandler is
        // not reached on a dedicated server.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, 
            () -> () -> ClientPacketHandler.handleSyncTradeListings(packet.getListings())));
        ctx.get().setPacketHandled(true);
    }

    /**
     * Builds the list for this one player, including their own ban state, and sends it only to
     * them.
     */
    public static void sendToPlayer(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        TradeData data = TradeData.get(level);
        List<ListingData> listingData = buildListingDataForPlayer(data, player.m_20148_());
        System.out.println("[TRADE_SERVER] Sending " + listingData.size() + " listings to " + player.m_7755_().getString());
        NetworkHandler.sendToPlayer(player, new SyncTradeListingsS2C(listingData));
    }

    /**
     * TradeData is fetched once, but the list is rebuilt for each online player because the ban
     * fields differ per recipient. With 5 players online, the open listings are scanned 5 times
     * and 5 packets are sent.
     */
    public static void broadcastToAll(ServerLevel level) {
        TradeData data = TradeData.get(level);
        System.out.println("[TRADE_SERVER] Broadcasting listings to all players");
        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            List<ListingData> listingData = buildListingDataForPlayer(data, player.m_20148_());
            System.out.println("[TRADE_SERVER] Sending " + listingData.size() + " listings to " + player.m_7755_().getString());
            NetworkHandler.sendToPlayer(player, new SyncTradeListingsS2C(listingData));
        }
    }

    /**
     * Copies every open listing in the order TradeData returns it. The lock flag and remaining
     * time are taken as they are now, while the ban flag and remaining ban milliseconds are asked
     * for playerId. A player banned from listing A but not from B gets A with isBannedForPlayer
     * true and B with false.
     */
    private static List<ListingData> buildListingDataForPlayer(TradeData data, UUID playerId) {
        List<ListingData> result = new ArrayList<>();
        for (TradeListing listing : data.getOpenListings()) {
            boolean isLocked = listing.isLocked();
            boolean isBanned = listing.isBanned(playerId);
            long banRemainingMs = listing.getRemainingBanTimeMs(playerId);
            result.add(new ListingData(
                listing.getListingId(),
                listing.getListerId(),
                listing.getListerName(),
                listing.getName(),
                listing.getDescription(),
                listing.getIconStack(),
                listing.getRemainingTimeMs(),
                isLocked,
                isBanned,
                banRemainingMs
            ));
        }
        return result;
    }
}
