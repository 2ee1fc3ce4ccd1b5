package com.example.examplemod;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Event handler for rewarding credits to players for mob kills and ore mining.
 * 
 * <p>This handler listens to Minecraft game events and rewards players with credits
 * based on configured rewards in the datapack's rewards.json file, as loaded by
 * {@link RewardsConfig}.
 * 
 * <p><strong>Event Handling:</strong> This handler is registered directly on the
 * MinecraftForge.EVENT_BUS since it only contains game events (LivingDeathEvent, 
 * BlockEvent.BreakEvent) that should be received on the same bus.
 * 
 * <p><strong>Reward Types:</strong>
 * <ul>
 * <li><strong>Mob Kills:</strong> Awards credits when passive or hostile mobs are killed</li>
 * <li><strong>Ore Mining:</strong> Awards credits when ore blocks are broken</li>
 * </ul>
 * 
 * @see RewardsConfig for configuration details
 */
public class CreditsEventHandler {

    /**
     * Handles mob kill events and awards credits to the killing player.
     * 
     * <p>This method is triggered when a living entity is killed. It checks if the
     * entity death was caused by a player, then looks up the mob type in the rewards
     * configuration and awards credits if configured.
     * 
     * <p><strong>Mob Type Detection:</strong>
     * Uses resource location registry (not display name) to check both hostile mobs
     * (e.g., minecraft:zombie) and neutral mobs (e.g., minecraft:pig) from rewards.json.
     * 
     * <p><strong>Credit Award:</strong> Credits are added to the player's wallet via
     * the CreditsManager for the current dimension.
     * 
     * <p><strong>Registration:</strong> This event is registered on
     * MinecraftForge.EVENT_BUS to receive game events on the main bus.
     * 
     * @param event The living death event
     */
    @SubscribeEvent
    public void onMobKill(LivingDeathEvent event) {
        // Only deaths whose source yields a ServerPlayer from m_7639_ pay out; environmental
        // deaths and non-player killers return before any config lookup.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)) return;
        LivingEntity entity = event.getEntity();
        // CreditsManager.get needs a ServerLevel, so client-side deaths stop here. The credits go
        // to the wallet of the level the mob died in.
        if (!(entity.m_9236_() instanceof ServerLevel level)) return;
        
        // Use registry path, not display localized name
        String entityTypeKey = entity.m_6095_().m_204041_().m_205785_().m_135782_().toString();
        // Zero means no entry in the "mobs" object. A configured zero or negative value also pays
        // nothing.
        long reward = RewardsConfig.getMobReward(entityTypeKey);
        if (reward > 0) {
            CreditsManager manager = CreditsManager.get(level);
            manager.addCredits(player.m_20148_(), reward);
        }
    }

    /**
     * Handles block break events and awards credits for ore mining.
     * 
     * <p>This method is triggered when any block is broken. It checks if the broken
     * block is configured in the rewards.json "ores" section, and if the breaking entity
     * is a player, awards the configured credit amount.
     * 
     * <p>Uses block registry path (not localized name) for consistent block identification.
     * 
     * <p><strong>Registration:</strong> This event is registered on
     * MinecraftForge.EVENT_BUS to receive game events on the main bus.
     * 
     * @param event The block break event
     */
    @SubscribeEvent
    public void onBlockBreak(BlockEvent.BreakEvent event) {
        // Only ServerPlayer breakers are credited. Any other player object returns before the
        // block is looked up.
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        // The cast requires event.getLevel() to be a Level. The ServerLevel check below then
        // filters out client-side breaks.
        Level level = (Level) event.getLevel();
        if (!(level instanceof ServerLevel)) return;
        
        // Use registry path, not display localized name
        Block block = event.getState().m_60734_();
        // The id goes through ResourceLocation.m_135820_ and back to a string. It must match an
        // "ores" key character for character, e.g. "minecraft:diamond_ore".
        String blockKey = ResourceLocation.m_135820_(
            block.m_204297_().m_205785_().m_135782_().toString()
        ).toString();
        // Any block listed under "ores" pays, whether or not it is an ore. Unlisted blocks get 0
        // and never load the manager.
        long reward = RewardsConfig.getOreReward(blockKey);
        if (reward > 0) {
            CreditsManager manager = CreditsManager.get((ServerLevel) level);
            manager.addCredits(player.m_20148_(), reward);
        }
    }
}
