package com.example.examplemod;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;

/**
 * Classifies mobs into payout tiers.
 * 
 * <p>Tier assignment is based on:
 * <ul>
 * <li>Max health (HP)</li>
 * <li>Hostile vs passive status</li>
 * <li>Config overrides from rewards.json</li>
 * </ul>
 * 
 * <p><strong>Tier System:</strong>
 * <ul>
 * <li>Tier 1: Passives with HP < 10</li>
 * <li>Tier 2: Passives with HP 10-30</li>
 * <li>Tier 3: Hostiles with HP up to 30 or passives with HP 30-80</li>
 * <li>Tier 4: Hostiles with HP 30-80 or passives with HP 80-200</li>
 * <li>Tier 5: Hostiles with HP 80-200 or passives with HP 200-600</li>
 * <li>Tier 6: Hostiles with HP 200-600, passives with HP > 600, and vanilla bosses</li>
 * <li>Tier 7: Hostiles with HP > 600</li>
 * </ul>
 */
public class MobTierClassifier {

    // Payouts for tiers 1-7; tier 0 (overrides and unclassifiable entities) has no entry
    private static final Map<Integer, Long> TIER_VALUES = new HashMap<>();
    
    static {
        // Tier 0 has no entry, so any lookup for it falls back to 0.
        TIER_VALUES.put(1, 2L);
        TIER_VALUES.put(2, 4L);
        TIER_VALUES.put(3, 8L);
        TIER_VALUES.put(4, 18L);
        TIER_VALUES.put(5, 60L);
        TIER_VALUES.put(6, 300L);
        TIER_VALUES.put(7, 1200L);
    }

    /**
     * Result of mob classification.
     */
    public static class ClassificationResult {
        /**
         * Tier 0 marks config overrides and unclassified entities. Only for an override is
         * basePayout non-zero.
         */
        public final int tier;
        public final long basePayout;
        public final boolean isHostile;
        public final float maxHealth;
        public final boolean isOverride;
        public final String reason;

        public ClassificationResult(int tier, long basePayout, boolean isHostile, 
                                   float maxHealth, boolean isOverride, String reason) {
            this.tier = tier;
            this.basePayout = basePayout;
            this.isHostile = isHostile;
            this.maxHealth = maxHealth;
            this.isOverride = isOverride;
            this.reason = reason;
        }
    }

    /**
     * Classifies an entity type and assigns a tier.
     * 
     * @param entityType The entity type to classify
     * @param entity Optional entity instance (for dynamic health checks)
     * @param level The server level (currently unused)
     * @return Classification result with tier and payout
     */
    public static ClassificationResult classify(EntityType<?> entityType, LivingEntity entity, ServerLevel level) {
        String entityTypeKey = entityType.m_204041_().m_205785_().m_135782_().toString();
        
        // Check for config override first
        long configPayout = RewardsConfig.getMobReward(entityTypeKey);
        // A config entry wins over every rule below, including players and bosses. Its payout is
        // the configured value, not a tier value.
        if (configPayout > 0) {
            // Use tier 0 for override-only mobs since they're not in the natural tier system
            return new ClassificationResult(0, configPayout, isHostile(entity), 
                                          getMaxHealth(entity), true, "Override from config");
        }

        // Get entity health and hostility
        if (entity == null) {
            // Can't classify without an entity instance
            return new ClassificationResult(0, 0, false, 0, false, "Not a LivingEntity");
        }

        // Players never get a tier payout unless their type is listed in rewards.json.
        if (entity instanceof Player) {
            return new ClassificationResult(0, 0, false, 0, false, "Player entity");
        }

        float maxHealth = getMaxHealth(entity);
        boolean hostile = isHostile(entity);

        // Special case: vanilla bosses always go to tier 6
        if (entity instanceof WitherBoss || entity instanceof EnderDragon) {
            // isHostile is forced to true because EnderDragon is not a Monster. This check also
            // keeps the Wither out of the health rules.
            return new ClassificationResult(6, TIER_VALUES.get(6), true, maxHealth, false, 
                                          "Vanilla boss");
        }

        // Classify by health and hostility
        int tier = calculateTierByHealth(maxHealth, hostile);
        // calculateTierByHealth only returns 1 to 7. The default guards against a tier with no
        // entry in the table.
        long basePayout = TIER_VALUES.getOrDefault(tier, 0L);
        String reason = String.format("Health: %.1f, Hostile: %b -> Tier %d", 
                                      maxHealth, hostile, tier);

        return new ClassificationResult(tier, basePayout, hostile, maxHealth, false, reason);
    }

    /**
     * Calculates tier based on max health and hostility.
     * 
     * <p>Simple HP-based classification:
     * - Passives: Tier 1 (<10 HP) or Tier 2 (10-30 HP)
     * - Small hostiles (up to 30 HP): Tier 3
     * - Medium (30-80 HP): Tier 3-4 based on hostility
     * - Large (80-200 HP): Tier 4-5 based on hostility
     * - Huge (200-600 HP): Tier 5-6 based on hostility
     * - Boss-class (>600 HP): Tier 6-7 based on hostility
     */
    private static int calculateTierByHealth(float maxHealth, boolean hostile) {
        // Tier 1: Passives with very low HP
        if (maxHealth < 10 && !hostile) {
            return 1;
        }

        // Tier 2: Small passives with moderate HP
        if (maxHealth <= 30 && !hostile) {
            // These checks only work in this order, because each relies on earlier ones having
            // excluded lower HP. A passive at exactly 10 or 30 HP is tier 2; at 30.5 HP it is tier
            // 3.
            return 2;
        }

        // Tier 3: Small hostiles OR medium passives
        if (maxHealth <= 30 && hostile) {
            // Hostiles skip tiers 1 and 2. A 20 HP hostile is tier 3 (8 credits), while a 20 HP
            // passive is tier 2 (4 credits).
            return 3;
        }
        if (maxHealth <= 80 && !hostile) {
            return 3;
        }

        // Tier 4: Medium hostiles OR large passives
        if (maxHealth <= 80 && hostile) {
            return 4;
        }
        if (maxHealth <= 200 && !hostile) {
            return 4;
        }

        // Tier 5: Large hostiles OR huge passives
        if (maxHealth <= 200 && hostile) {
            return 5;
        }
        if (maxHealth <= 600 && !hostile) {
            return 5;
        }

        // Tier 6: Huge hostiles OR boss-class passives
        if (maxHealth <= 600 && hostile) {
            return 6;
        }
        // Any passive mob > 600 HP
        if (!hostile) {
            // Every passive above 600 HP lands here. Only hostiles can reach tier 7.
            return 6;
        }

        // Tier 7: Boss-class hostiles (>600 HP)
        return 7;
    }

    /**
     * Checks if an entity is hostile.
     */
    private static boolean isHostile(LivingEntity entity) {
        // Mobs that do not extend Monster, such as slimes and ghasts, count as passive.
        return entity instanceof Monster;
    }

    /**
     * Gets the max health of an entity safely (0 when there is no entity).
     */
    private static float getMaxHealth(LivingEntity entity) {
        // Override results may pass a null entity, which is then reported with 0 HP.
        return entity != null ? entity.m_21233_() : 0.0F;
    }

    /**
     * Gets the payout value for a tier.
     */
    public static long getTierPayout(int tier) {
        // Tier 0 and any value outside 1 to 7 pay 0.
        return TIER_VALUES.getOrDefault(tier, 0L);
    }
}
