/*
 * Runs once on the client mod bus during client setup and hands MenuScreens.m_96206_ the
 * MARKET_MENU type together with the MarketScreen constructor.
 */
package com.example.examplemod.client;

import com.example.examplemod.ExampleMod;
import com.example.examplemod.marketplace.gui.MarketScreen;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/*
 * Client setup: the /market menu opens MarketScreen.
 */
@Mod.EventBusSubscriber(modid = ExampleMod.MOD_ID, bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientSetupHandler {
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers the call to the main client thread, because setup events can run in
        // parallel with other mods' setup work.
        event.enqueueWork(() -> MenuScreens.m_96206_(ExampleMod.MARKET_MENU.get(), MarketScreen::new));
    }
}
