package com.example.examplemod.client;

import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/*
 * Handles adding the market icon button to the player inventory screen
 */
@Mod.EventBusSubscriber(modid = "swells_marketplace", value = Dist.CLIENT)
public final class InventoryButtonHandler {
    /**
     * Adds the market icon button to the player inventory screen.
     * Positioned just below the crafting output slot.
     */
    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // Only InventoryScreen and its subclasses get the button.
        if (!(event.getScreen() instanceof InventoryScreen screen)) {
            return;
        }

        // Fixed offset of the crafting output slot
        int craftingOutputX = screen.getGuiLeft() + 154;
        // Example: with guiTop 100, the output row is at 128 and the button at 148.
        int craftingOutputY = screen.getGuiTop() + 28;

        // Button size and anchor
        int buttonX = craftingOutputX - 2; // Slightly left
        // 16 px slot height plus a 4 px gap.
        int buttonY = craftingOutputY + 16 + 4; // 4px below the crafting output slot

        // Add the icon button
        event.addListener(new MarketIconButton(buttonX, buttonY));
    }
}
