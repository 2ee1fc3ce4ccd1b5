package com.example.examplemod.capability;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Handles capability attachment to players via Forge events
 */
@Mod.EventBusSubscriber(modid = "swells_marketplace", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class MarketInventoryAttachment {

    /**
     * Same namespace and path as MarketInventoryCapability.CAPABILITY_ID; keep the two in step.
     */
    public static final String MOD_ID = "swells_marketplace";
    public static final ResourceLocation CAPABILITY_ID = new ResourceLocation(MOD_ID, "market_inventory");

    /**
     * Attach the capability to all players
     */
    @SubscribeEvent
    public static void onAttachCapabilities(AttachCapabilitiesEvent<Entity> event) {
        // Only players get a provider. Other entities raise the same event and are skipped, so
        // capability lookups on them come back empty.
        if (event.getObject() instanceof Player) {
            event.addCapability(CAPABILITY_ID, new MarketInventoryProvider());
        }
    }

    /**
     * Register the capability type
     */
    public static void registerCapability(RegisterCapabilitiesEvent event) {
        // This has no @SubscribeEvent, and the class listens on the FORGE bus, so it must be added
        // to the mod event bus to run.
        event.register(MarketInventoryCapability.class);
    }

    /**
     * Helper method to get market inventory from a player
     */
    public static MarketInventoryCapability getMarketInventory(Player player) {
        return MarketInventoryCapability.getMarketInventory(player);
    }

    /**
     * Helper method to check if a player has market inventory
     */
    public static boolean hasMarketInventory(Player player) {
        return MarketInventoryCapability.hasMarketInventory(player);
    }
}
