package com.example.examplemod;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Configuration loader for mob and ore rewards from the datapack.
 * 
 * <p>Rewards are configured in the datapack at {@code data/swells_marketplace/rewards.json}.
 * The configuration is loaded when the server starts and kept in memory.
 * 
 * <p><strong>Configuration Structure:</strong>
 * <pre>{@code
 * {
 *   "mobs": {
 *     "minecraft:zombie": 5,
 *     "minecraft:creeper": 10
 *   },
 *   "ores": {
 *     "minecraft:diamond_ore": 50,
 *     "minecraft:iron_ore": 5
 *   }
 * }
 * }</pre>
 * 
 * @see CreditsEventHandler for usage details
 */
public class RewardsConfig {
    private static final Gson GSON = new Gson();
    /**
     * Static maps shared by all levels. Their contents stay until the next successful load.
     */
    private static Map<String, Long> mobRewards = new HashMap<>();
    private static Map<String, Long> oreRewards = new HashMap<>();

    /**
     * Loads rewards configuration from the datapack.
     * 
     * <p>This method is called when the server starts. It reads the rewards.json file
     * from the server's resource manager and populates the mobRewards and oreRewards maps.
     * 
     * <p>If the file doesn't exist, the maps are left unchanged.
     */
    public static void load() {
        try {
            ResourceManager manager = ServerLifecycleHooks.getCurrentServer().m_177941_();
            Optional<Resource> resource = manager.m_213713_(new ResourceLocation(ExampleMod.MOD_ID, "rewards.json"));
            // Returns before the maps are cleared, so without the file the previously loaded
            // rewards stay active.
            if (resource.isEmpty()) {
                return;
            }
            // Content that is not valid JSON makes Gson throw an unchecked exception, and an empty
            // file gives null. The catch below ignores both, as it does an unreadable file.
            JsonObject json;
            try (InputStreamReader reader = new InputStreamReader(resource.get().m_215507_())) {
                json = GSON.fromJson(reader, JsonObject.class);
            }

            // Cleared only after the file has been found and parsed, so a parsed file replaces
            // both maps entirely.
            mobRewards.clear();
            oreRewards.clear();

            // Values must be JSON numbers, because getAsLong throws on other types. Keys are
            // stored verbatim.
            if (json.has("mobs")) {
                json.getAsJsonObject("mobs").entrySet().forEach(e ->
                        mobRewards.put(e.getKey(), e.getValue().getAsLong()));
            }
            if (json.has("ores")) {
                json.getAsJsonObject("ores").entrySet().forEach(e ->
                        oreRewards.put(e.getKey(), e.getValue().getAsLong()));
            }
        } catch (IOException | RuntimeException ignored) {
            // An unreadable or malformed file is ignored
        }
    }

    /**
     * Gets the credit reward for killing a specific mob type.
     * 
     * @param entityType The entity type ID (e.g., "minecraft:zombie")
     * @return The credit reward amount, or 0 if no reward is configured
     */
    public static long getMobReward(String entityType) {
        // Exact string match only. A key written without a namespace, such as "zombie", never
        // matches.
        return mobRewards.getOrDefault(entityType, 0L);
    }

    /**
     * Gets the credit reward for breaking a specific ore block.
     * 
     * @param block The block registry ID (e.g., "minecraft:diamond_ore")
     * @return The credit reward amount, or 0 if no reward is configured
     */
    public static long getOreReward(String block) {
        return oreRewards.getOrDefault(block, 0L);
    }
}
