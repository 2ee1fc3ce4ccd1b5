/*
 * Sets up the mod's single Forge SimpleChannel and binds each marketplace, inventory and
 * player-to-player trade message to it with its encoder, decoder and handler. The static
 * initializer creates the channel when the class is first loaded. register() then gives each
 * message class a numeric id in call order, and the three send helpers route a message to one
 * player, to every player, or to the server. Both sides number the messages the same way only if
 * they run the same register() sequence, so the order of the registerMessage calls is part of the
 * wire format.
 */
package com.example.examplemod.network;

import com.example.examplemod.marketplace.network.OpenMarketScreenPacket;
import com.example.examplemod.trade.network.AcceptCoinflipC2S;
import com.example.examplemod.trade.network.AcceptTradeC2S;
import com.example.examplemod.trade.network.CancelTradeListingC2S;
import com.example.examplemod.trade.network.ChooseCoinflipSideC2S;
import com.example.examplemod.trade.network.CreateTradeListingC2S;
import com.example.examplemod.trade.network.DeclineCoinflipC2S;
import com.example.examplemod.trade.network.DeclineTradeC2S;
import com.example.examplemod.trade.network.DepositPlayerSlotToMarketC2S;
import com.example.examplemod.trade.network.DepositToOfferC2S;
import com.example.examplemod.trade.network.JoinTradeListingC2S;
import com.example.examplemod.trade.network.KickBuyerFromTradeC2S;
import com.example.examplemod.trade.network.LeaveTradeC2S;
import com.example.examplemod.trade.network.LockOfferC2S;
import com.example.examplemod.trade.network.RequestCoinflipC2S;
import com.example.examplemod.trade.network.RequestTradeListingsC2S;
import com.example.examplemod.trade.network.SyncTradeListingsS2C;
import com.example.examplemod.trade.network.SyncTradeSessionS2C;
import com.example.examplemod.trade.network.TradeChatAppendS2C;
import com.example.examplemod.trade.network.TradeChatSendC2S;
import com.example.examplemod.trade.network.WithdrawFromOfferC2S;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * All state is static: the channel and the id counter are shared by the whole game instance, and
 * callers reach the class only through its static members.
 */
public class NetworkHandler {
    /**
     * Exchanged when the connection is set up; both acceptance predicates below compare against it
     * with equals, so a peer reporting any other string, even one differing only in its last
     * number, is not accepted by the channel.
     */
    private static final String PROTOCOL_VERSION = "1.3.0";
    /**
     * Assigned once in the static block; each registration and each send helper goes through this
     * one channel.
     */
    public static final SimpleChannel INSTANCE;

    /**
     * Next id to hand out; it starts at 0 and only grows, so after one full register() call it
     * holds 42, one past the last id used.
     */
    private static int packetId = 0;

    static {
        // Namespace and path together name the channel, and the peer has to have a channel under
        // the same name for these messages to reach it.
        final ResourceLocation channelName = new ResourceLocation("examplemod_marketplace", "main");
        // The supplier reports the local version, and the two predicates decide whether the
        // version received from a client or from a server is acceptable; each accepts only the
        // exact string in PROTOCOL_VERSION.
        INSTANCE = NetworkRegistry.newSimpleChannel(
                channelName,
                () -> PROTOCOL_VERSION,
                clientVersion -> PROTOCOL_VERSION.equals(clientVersion),
                serverVersion -> PROTOCOL_VERSION.equals(serverVersion)
        );
    }

    /**
     * Returns the current counter and then increments it, so successive calls yield 0, 1, 2 and so
     * on.
     */
    private static int nextId() {
        return packetId++;
    }

    /**
     * Registers 42 messages with ids 0 to 41 in source order, from DepositCarriedToMarketC2S at 0
     * to OpenMarketScreenPacket at 41. An id is fixed only by the message's position, so moving,
     * inserting or removing a call shifts the id of every later message, and a client and server
     * using different orders would decode each other's packets as the wrong type. Because packetId
     * is never reset, a second call would continue numbering from 42.
     */
    public static void register() {
        // Inventory packets
        INSTANCE.registerMessage(
                nextId(),
                DepositCarriedToMarketC2S.class,
                DepositCarriedToMarketC2S::encode,
                DepositCarriedToMarketC2S::decode,
                DepositCarriedToMarketC2S::handle
        );

        // Id 1; its handler replies with SyncMarketInventoryS2C, which receives id 14 further
        // down.
        INSTANCE.registerMessage(
                nextId(),
                RequestMarketInventoryC2S.class,
                RequestMarketInventoryC2S::encode,
                RequestMarketInventoryC2S::decode,
                RequestMarketInventoryC2S::handle
        );

        // Marketplace UI packets
        INSTANCE.registerMessage(
                nextId(),
                CreateSellOrderC2S.class,
                CreateSellOrderC2S::encode,
                CreateSellOrderC2S::decode,
                CreateSellOrderC2S::handle
        );

        // Id 3, the empty browse request; its handler replies with SyncBrowseDataS2C at id 15,
        // which carries only the active SELL orders under an orders list.
        INSTANCE.registerMessage(
                nextId(),
                RequestBrowseDataC2S.class,
                RequestBrowseDataC2S::encode,
                RequestBrowseDataC2S::decode,
                RequestBrowseDataC2S::handle
        );

        INSTANCE.registerMessage(
                nextId(),
                BuyOrderC2S.class,
                BuyOrderC2S::encode,
                BuyOrderC2S::decode,
                BuyOrderC2S::handle
        );

        INSTANCE.registerMessage(
                nextId(),
                MultiSellerPurchaseC2S.class,
                MultiSellerPurchaseC2S::encode,
                MultiSellerPurchaseC2S::decode,
                MultiSellerPurchaseC2S::handle
        );

        // Id 6; its handler answers with SyncCollectDataS2C, id 17.
        INSTANCE.registerMessage(
                nextId(),
                RequestCollectDataC2S.class,
                RequestCollectDataC2S::encode,
                RequestCollectDataC2S::decode,
                RequestCollectDataC2S::handle
        );

        INSTANCE.registerMessage(
                nextId(),
                CollectPurchaseC2S.class,
                CollectPurchaseC2S::encode,
                CollectPurchaseC2S::decode,
                CollectPurchaseC2S::handle
        );

        INSTANCE.registerMessage(
                nextId(),
                CollectSalesC2S.class,
                CollectSalesC2S::encode,
                CollectSalesC2S::decode,
                CollectSalesC2S::handle
        );

        INSTANCE.registerMessage(
                nextId(),
                UnlistOrderC2S.class,
                UnlistOrderC2S::encode,
                UnlistOrderC2S::decode,
                UnlistOrderC2S::handle
        );

        INSTANCE.registerMessage(
                nextId(),
                WithdrawMarketItemC2S.class,
                WithdrawMarketItemC2S::encode,
                WithdrawMarketItemC2S::decode,
                WithdrawMarketItemC2S::handle
        );

        INSTANCE.registerMessage(
                nextId(),
                WithdrawMarketSlotC2S.class,
                WithdrawMarketSlotC2S::encode,
                WithdrawMarketSlotC2S::decode,
                WithdrawMarketSlotC2S::handle
        );

        // Id 12; its handler keeps only the sender's orders with remaining quantity above zero and
        // replies with SyncMyOrdersS2C, id 16.
        INSTANCE.registerMessage(
                nextId(),
                RequestMyOrdersC2S.class,
                RequestMyOrdersC2S::encode,
                RequestMyOrdersC2S::decode,
                RequestMyOrdersC2S::handle
        );

        // Id 13; the reply is SyncCreditsS2C, id 18, carrying the balance as a long.
        INSTANCE.registerMessage(
                nextId(),
                RequestCreditsC2S.class,
                RequestCreditsC2S::encode,
                RequestCreditsC2S::decode,
                RequestCreditsC2S::handle
        );

        // Server -> Client packets
        INSTANCE.registerMessage(
                nextId(),
                SyncMarketInventoryS2C.class,
                SyncMarketInventoryS2C::encode,
                SyncMarketInventoryS2C::decode,
                SyncMarketInventoryS2C::handle
        );

        // Id 15. The group comments give the intended direction only; this five-argument
        // registerMessage overload binds no direction, so client-bound and server-bound messages
        // share one id sequence.
        INSTANCE.registerMessage(
                nextId(),
                SyncBrowseDataS2C.class,
                SyncBrowseDataS2C::encode,
                SyncBrowseDataS2C::decode,
                SyncBrowseDataS2C::handle
        );

        INSTANCE.registerMessage(
                nextId(),
                SyncMyOrdersS2C.class,
                SyncMyOrdersS2C::encode,
                SyncMyOrdersS2C::decode,
                SyncMyOrdersS2C::handle
        );

        INSTANCE.registerMessage(
                nextId(),
                SyncCollectDataS2C.class,
                SyncCollectDataS2C::encode,
                SyncCollectDataS2C::decode,
                SyncCollectDataS2C::handle
        );

        INSTANCE.registerMessage(
                nextId(),
                SyncCreditsS2C.class,
                SyncCreditsS2C::encode,
                SyncCreditsS2C::decode,
                SyncCreditsS2C::handle
        );

        INSTANCE.registerMessage(
                nextId(),
                BuyFailedS2C.class,
                BuyFailedS2C::encode,
                BuyFailedS2C::decode,
                BuyFailedS2C::handle
        );

        // Id 20, the last of the market result messages; the trade messages start at 21.
        INSTANCE.registerMessage(
                nextId(),
                BuyResultS2C.class,
                BuyResultS2C::encode,
                BuyResultS2C::decode,
                BuyResultS2C::handle
        );

        // Player-to-player trade packets
        INSTANCE.registerMessage(
                nextId(),
                CreateTradeListingC2S.class,
                CreateTradeListingC2S::encode,
                CreateTradeListingC2S::decode,
                CreateTradeListingC2S::handle
        );

        INSTANCE.registerMessage(
                nextId(),
                RequestTradeListingsC2S.class,
                RequestTradeListingsC2S::encode,
                RequestTradeListingsC2S::decode,
                RequestTradeListingsC2S::handle
        );

        INSTANCE.registerMessage(
                nextId(),
                JoinTradeListingC2S.class,
                JoinTradeListingC2S::encode,
                JoinTradeListingC2S::decode,
                JoinTradeListingC2S::handle
        );

        INSTANCE.registerMessage(
                nextId(),
                CancelTradeListingC2S.class,
                CancelTradeListingC2S::encode,
                CancelTradeListingC2S::decode,
                CancelTradeListingC2S::handle
        );

        // Id 25, a server-to-client message registered in the middle of the client-to-server trade
        // messages; its id comes from its position, not from its group.
        INSTANCE.registerMessage(
                nextId(),
                SyncTradeListingsS2C.class,
                SyncTradeListingsS2C::encode,
                SyncTradeListingsS2C::decode,
                SyncTradeListingsS2C::handle
        );

        INSTANCE.registerMessage(
                nextId(),
                SyncTradeSessionS2C.class,
                SyncTradeSessionS2C::encode,
                SyncTradeSessionS2C::decode,
                SyncTradeSessionS2C::handle
        );

        INSTANCE.registerMessage(
                nextId(),
                DepositToOfferC2S.class,
                DepositToOfferC2S::encode,
                DepositToOfferC2S::decode,
                DepositToOfferC2S::handle
        );

        INSTANCE.registerMessage(
                nextId(),
                WithdrawFromOfferC2S.class,
                WithdrawFromOfferC2S::encode,
                WithdrawFromOfferC2S::decode,
                WithdrawFromOfferC2S::handle
        );

        INSTANCE.registerMessage(
                nextId(),
                RequestCoinflipC2S.class,
                RequestCoinflipC2S::encode,
                RequestCoinflipC2S::decode,
                RequestCoinflipC2S::handle
        );

        INSTANCE.registerMessage(
                nextId(),
                AcceptCoinflipC2S.class,
                AcceptCoinflipC2S::encode,
                AcceptCoinflipC2S::decode,
                AcceptCoinflipC2S::handle
        );

        INSTANCE.registerMessage(
                nextId(),
                ChooseCoinflipSideC2S.class,
                ChooseCoinflipSideC2S::encode,
                ChooseCoinflipSideC2S::decode,
                ChooseCoinflipSideC2S::handle
        );

        INSTANCE.registerMessage(
                nextId(),
                DeclineCoinflipC2S.class,
                DeclineCoinflipC2S::encode,
                DeclineCoinflipC2S::decode,
                DeclineCoinflipC2S::handle
        );

        INSTANCE.registerMessage(
                nextId(),
                DeclineTradeC2S.class,
                DeclineTradeC2S::encode,
                DeclineTradeC2S::decode,
                DeclineTradeC2S::handle
        );

        INSTANCE.registerMessage(
                nextId(),
                LockOfferC2S.class,
                LockOfferC2S::encode,
                LockOfferC2S::decode,
                LockOfferC2S::handle
        );

        INSTANCE.registerMessage(
                nextId(),
                AcceptTradeC2S.class,
                AcceptTradeC2S::encode,
                AcceptTradeC2S::decode,
                AcceptTradeC2S::handle
        );

        INSTANCE.registerMessage(
                nextId(),
                LeaveTradeC2S.class,
                LeaveTradeC2S::encode,
                LeaveTradeC2S::decode,
                LeaveTradeC2S::handle
        );

        INSTANCE.registerMessage(
                nextId(),
                KickBuyerFromTradeC2S.class,
                KickBuyerFromTradeC2S::encode,
                KickBuyerFromTradeC2S::decode,
                KickBuyerFromTradeC2S::handle
        );

        INSTANCE.registerMessage(
                nextId(),
                TradeChatSendC2S.class,
                TradeChatSendC2S::encode,
                TradeChatSendC2S::decode,
                TradeChatSendC2S::handle
        );

        // Id 39: a market deposit message placed among the trade messages, so its id sits between
        // TradeChatSendC2S at 38 and TradeChatAppendS2C at 40.
        INSTANCE.registerMessage(
                nextId(),
                DepositPlayerSlotToMarketC2S.class,
                DepositPlayerSlotToMarketC2S::encode,
                DepositPlayerSlotToMarketC2S::decode,
                DepositPlayerSlotToMarketC2S::handle
        );

        INSTANCE.registerMessage(
                nextId(),
                TradeChatAppendS2C.class,
                TradeChatAppendS2C::encode,
                TradeChatAppendS2C::decode,
                TradeChatAppendS2C::handle
        );

        // Server -> Client: Open marketplace screen
        INSTANCE.registerMessage(
                nextId(),
                OpenMarketScreenPacket.class,
                OpenMarketScreenPacket::encode,
                OpenMarketScreenPacket::decode,
                OpenMarketScreenPacket::handle
        );
    }

    // ===== Helper Methods =====

    public static void sendToPlayer(ServerPlayer player, Object packet) {
        // Sends to the given player's connection alone; the request handlers in this package use
        // it to answer the player whose request they are processing.
        INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    /**
     * Broadcasts the same packet object to every connected player.
     */
    public static void sendToAll(Object packet) {
        INSTANCE.send(PacketDistributor.ALL.noArg(), packet);
    }

    /**
     * Client-side path: sends over the local client's connection to the server, where the C2S
     * handlers read the sender from the context.
     */
    public static void sendToServer(Object packet) {
        INSTANCE.sendToServer(packet);
    }
}
