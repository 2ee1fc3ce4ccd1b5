package com.example.examplemod.trade.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.examplemod.TestWorld;
import com.example.examplemod.network.NetworkHandler;
import com.example.examplemod.trade.TradeData;
import com.example.examplemod.trade.TradeSession;
import com.example.examplemod.trade.TradeSession.SessionState;
import com.example.examplemod.trade.network.CreateTradeListingC2S;
import com.example.examplemod.trade.network.DeclineCoinflipC2S;
import com.example.examplemod.trade.network.DepositToOfferC2S;
import com.example.examplemod.trade.network.JoinTradeListingC2S;
import com.example.examplemod.trade.network.LockOfferC2S;
import com.example.examplemod.trade.network.TradeChatAppendS2C;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class TradeSessionScreenTest {

    @Test
    void theSessionScreensButtonsSendTheirActions() throws Exception {
        try (TestWorld world = new TestWorld()) {
            Minecraft mc = world.connect("Steve");
            ServerPlayer steve = world.server.m_6846_().getPlayerByName("Steve");
            ServerPlayer alex = world.join("Alex");
            steve.m_150109_().m_6836_(0, new ItemStack(Items.DIAMOND, 5));
            mc.f_91074_.m_150109_().m_6836_(0, new ItemStack(Items.DIAMOND, 5));
            alex.m_150109_().m_6836_(0, new ItemStack(Items.f_42416_, 9));

            NetworkHandler.sendToServer(new CreateTradeListingC2S("Swap", "", ItemStack.f_41583_));
            world.pump();
            assertInstanceOf(TradeSessionScreen.class, mc.f_91080_);
            world.send(alex, new JoinTradeListingC2S(TradeData.get(world.level()).getOpenListings().get(0).getListingId()));
            world.pump();
            TradeSession session = TradeData.get(world.level()).getPlayerSession(alex.m_20148_());
            assertTrue(TestWorld.screen(mc).contains("Trading with Alex"));

            GuiGraphics.Entry diamond = mc.renderFrame(0, 0).entries().stream()
                .filter(e -> e.kind().equals("item") && e.text().equals("minecraft:diamond")).findFirst().orElseThrow();
            mc.mouseClicked(diamond.x1() + 8, diamond.y1() + 8, 0);
            world.pump();
            assertEquals(5, session.getListerOffer().getTotalItemCount());

            world.click(mc, "Lock");
            assertEquals(SessionState.LISTER_LOCKED, session.getState());
            world.send(alex, new DepositToOfferC2S(0, 9, false));
            world.send(alex, new LockOfferC2S(true));
            world.pump();
            world.click(mc, "Decline");
            assertEquals(SessionState.NEGOTIATING, session.getState());
            assertTrue(TestWorld.screen(mc).contains("Declines 1/3"));

            world.click(mc, "Lock");
            world.send(alex, new LockOfferC2S(true));
            world.pump();
            world.click(mc, "Coin Flip");
            assertEquals(SessionState.COINFLIP_REQUESTED, session.getState());
            world.send(alex, new DeclineCoinflipC2S());
            world.pump();

            for (char c : "hi Alex".toCharArray()) {
                mc.charTyped(c);
            }
            mc.keyPressed(257);
            world.pump();
            TradeChatAppendS2C chat = world.received(alex, TradeChatAppendS2C.class).get(0);
            assertEquals("Steve: hi Alex", chat.getSenderName() + ": " + chat.getMessage());
            assertTrue(TestWorld.screen(mc).contains("hi Alex"));

            world.click(mc, "Accept");
            assertEquals(9, TestWorld.marketCount(steve, Items.f_42416_));
            assertEquals(5, TestWorld.marketCount(alex, Items.DIAMOND));
            assertTrue(TestWorld.screen(mc).contains("Trade complete!"));
        }
    }
}
