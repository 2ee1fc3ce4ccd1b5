/*
 * Carries a player's chosen coin side to the server. On the server thread it drops packets with no
 * sending player and otherwise passes the choice to TradeManager.chooseCoinflipSide.
 */
package com.example.examplemod.trade.network;

import com.example.examplemod.trade.CoinFlipOverlayState;
import com.example.examplemod.trade.TradeManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Packet to set player's coinflip side choice
 */
public class ChooseCoinflipSideC2S {
    private final CoinFlipOverlayState.CoinSide choice;
    
    public ChooseCoinflipSideC2S(CoinFlipOverlayState.CoinSide choice) {
        this.choice = choice;
    }
    
    public CoinFlipOverlayState.CoinSide getChoice() {
        return choice;
    }
    
    public static void encode(ChooseCoinflipSideC2S packet, FriendlyByteBuf buffer) {
        // The side is written as an enum value, and decode reads it back against CoinSide.class,
        // so both ends must share the same CoinSide definition.
        buffer.m_130068_(packet.choice);
    }
    
    public static ChooseCoinflipSideC2S decode(FriendlyByteBuf buffer) {
        return new ChooseCoinflipSideC2S(buffer.m_130066_(CoinFlipOverlayState.CoinSide.class));
    }
    
    public static void handle(ChooseCoinflipSideC2S packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) {
                return;
            }
            
            // No check of the choice or of the player's coinflip state happens here; that is left
            // to chooseCoinflipSide.
            TradeManager.chooseCoinflipSide(player, packet.choice);
        });
        ctx.get().setPacketHandled(true);
    }
}
