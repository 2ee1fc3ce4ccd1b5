/*
 * Exercises the credits economy on a running server. It covers wallet balances kept across a
 * restart, the credits command as run by an op, a plain player and the console, and payouts for
 * kills and mined blocks. It also covers the balance drawn in the market header and mob tiers with
 * a reward override served from a temporary file. Each test builds its own TestWorld and closes
 * it, so saved data carries over only where a test reopens the same directory.
 */
package com.example.examplemod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.examplemod.marketplace.gui.CustomMarketScreen;
import com.example.examplemod.network.SyncCreditsS2C;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;

import org.junit.jupiter.api.Test;

/** Jobs J1-J6: credits shown, granted, earned by kills and mining as rewards.json says, shown in the market. */
class CreditsTest {

    @Test
    void addDeductAndSurviveARestart() throws Exception {
        UUID id = UUID.randomUUID();
        TestWorld first = new TestWorld();
        CreditsManager credits = CreditsManager.get(first.level());
        credits.addCredits(id, 100);
        // Adding zero must not throw or change anything; the final balance of 60 (100 − 40) shows
        // it added nothing.
        credits.addCredits(id, 0);
        // The refused deduction leaves 100, so the accepted one of 40 leaves exactly 60.
        assertFalse(credits.deductCredits(id, 101), "more than the balance is refused");
        assertTrue(credits.deductCredits(id, 40));
        // Closed outside a try so the second world can start on first.dir after this server has
        // stopped and written its data.
        first.close();

        try (TestWorld second = new TestWorld(first.dir)) {
            assertEquals(60, CreditsManager.get(second.level()).getCredits(id));
        }
    }

    @Test
    void opGrantsCreditsAndTheTargetIsToldItsBalance() throws Exception {
        try (TestWorld world = new TestWorld()) {
            ServerPlayer op = world.join("Admin");
            ServerPlayer bob = world.join("Bob");
            world.console("op Admin");

            // The amount argument has a minimum of 1, so 0 fails parsing: the command returns 0
            // and the op sees the parser's message.
            assertEquals(0, world.command(op, "credits add Bob 0"));
            assertTrue(TestWorld.text(op.chatLog).contains("Long must not be less than 1, found 0"));
            assertEquals(1, world.command(op, "credits add Bob 25"));
            assertTrue(TestWorld.text(op.chatLog).contains("Added 25 credits to Bob (new balance: 25)"));
            List<SyncCreditsS2C> synced = world.received(bob, SyncCreditsS2C.class);
            assertEquals(List.of(0L, 25L), synced.stream().map(SyncCreditsS2C::getCredits).toList(), "at login, then the grant");

            // Bob is not an op, so the grant is refused and returns 0, and his balance stays 25 as
            // the next check shows.
            assertEquals(0, world.command(bob, "credits add Bob 5"), "a non-op cannot grant");
            world.command(bob, "credits");
            assertTrue(TestWorld.text(bob.chatLog).contains("You have 25 credits."));
            assertEquals(0, world.console("credits"), "the console has no wallet");
        }
    }

    @Test
    void killsAndMiningPayWhatRewardsJsonSays() throws Exception {
        try (TestWorld world = new TestWorld()) {
            ServerPlayer steve = world.join("Steve");
            CreditsManager credits = CreditsManager.get(world.level());
            world.console("mobkill Steve minecraft:zombie");
            world.console("mobkill Steve minecraft:pig");
            assertEquals(5, credits.getCredits(steve.m_20148_()), "a zombie pays 5, a pig is not listed");
            // The zombie paid 5 and the pig nothing; stone adds nothing, so diamond ore must pay
            // 50 to reach 55.
            world.console("blockbreak Steve minecraft:diamond_ore");
            world.console("blockbreak Steve minecraft:stone");
            assertEquals(55, credits.getCredits(steve.m_20148_()));
        }
    }

    @Test
    void theMarketplaceHeaderShowsTheBalance() throws Exception {
        try (TestWorld world = new TestWorld()) {
            Minecraft mc = world.connect("Steve");
            world.console("credits add Steve 42");
            mc.m_91152_(new CustomMarketScreen(mc.f_91074_));
            // pump runs client and server until the client sends nothing more, so the balance
            // granted from the console reaches the drawn header.
            world.pump();
            assertTrue(TestWorld.screen(mc).contains("\"💰 42\""));
        }
    }

    /** Issue 9.4: MobTierClassifier.classify, with a data pack whose rewards.json lists only the cow. */
    @Test
    void mobTiersComeFromOverridesThenHealthAndHostility() throws Exception {
        // A temporary rewards file listing only the cow at 7; the class loader below serves it
        // under the data pack's resource name.
        Path rewards = Files.writeString(Files.createTempFile("rewards", ".json"), "{\"mobs\": {\"minecraft:cow\": 7}}");
        Thread thread = Thread.currentThread();
        ClassLoader classPath = thread.getContextClassLoader();
        // Only that one resource name is redirected; every other lookup falls through to the
        // original loader.
        thread.setContextClassLoader(new ClassLoader(classPath) {
            @Override
            public URL getResource(String name) {
                try {
                    return name.equals("data/swells_marketplace/rewards.json") ? rewards.toUri().toURL() : super.getResource(name);
                } catch (MalformedURLException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        TestWorld world;
        // The substitute loader is in place only while the world starts, so the override can apply
        // only if the rewards file is read during startup. finally restores the original loader
        // even if startup throws.
        try {
            world = new TestWorld();
        } finally {
            thread.setContextClassLoader(classPath);
        }
        // try (world) closes the already built world when the checks end.
        try (world) {
            ServerLevel level = world.level();
            MobTierClassifier.ClassificationResult cow = MobTierClassifier.classify(EntityType.COW, EntityType.COW.create(level), level);
            // The cow is listed, so its tier is 0, its payout is the listed 7 and it is marked as
            // an override.
            assertEquals(List.of(0, 7L, true), List.of(cow.tier, cow.basePayout, cow.isOverride));
            MobTierClassifier.ClassificationResult pig = MobTierClassifier.classify(EntityType.PIG, EntityType.PIG.create(level), level);
            // The pig is not listed, so its tier and payout come from the classifier's own rules:
            // tier 2, payout 4, not hostile. The zombie gets tier 3, payout 8, hostile.
            assertEquals(List.of(2, 4L, false), List.of(pig.tier, pig.basePayout, pig.isHostile));
            MobTierClassifier.ClassificationResult zombie = MobTierClassifier.classify(EntityType.ZOMBIE, EntityType.ZOMBIE.create(level), level);
            assertEquals(List.of(3, 8L, true), List.of(zombie.tier, zombie.basePayout, zombie.isHostile));
            MobTierClassifier.ClassificationResult wither = MobTierClassifier.classify(EntityType.WITHER, EntityType.WITHER.create(level), level);
            assertEquals(List.of(6, 300L, "Vanilla boss"), List.of(wither.tier, wither.basePayout, wither.reason));
            // A null entity gives tier 0, payout 0, and a reason saying it is not a living entity.
            MobTierClassifier.ClassificationResult none = MobTierClassifier.classify(EntityType.PIG, null, level);
            assertEquals(List.of(0, 0L, "Not a LivingEntity"), List.of(none.tier, none.basePayout, none.reason));
        }
    }
}
