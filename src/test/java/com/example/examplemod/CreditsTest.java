package com.example.examplemod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.examplemod.network.SyncCreditsS2C;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.level.BlockEvent;

import org.junit.jupiter.api.Test;

class CreditsTest {

    @Test
    void addDeductAndSurviveARestart() throws Exception {
        UUID id = UUID.randomUUID();
        TestWorld first = new TestWorld();
        CreditsManager credits = CreditsManager.get(first.level());
        credits.addCredits(id, 100);
        credits.addCredits(id, 0);
        assertFalse(credits.deductCredits(id, 101), "more than the balance is refused");
        assertTrue(credits.deductCredits(id, 40));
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
            world.server.m_6846_().setOp("Admin", 4);

            assertEquals(0, world.command(op, "credits add Bob 0"));
            assertTrue(TestWorld.text(op.chatLog).contains("Long must not be less than 1, found 0"));
            assertEquals(1, world.command(op, "credits add Bob 25"));
            assertTrue(TestWorld.text(op.chatLog).contains("Added 25 credits to Bob (new balance: 25)"));
            List<SyncCreditsS2C> synced = world.received(bob, SyncCreditsS2C.class);
            assertEquals(List.of(0L, 25L), synced.stream().map(SyncCreditsS2C::getCredits).toList(), "at login, then the grant");

            assertEquals(0, world.command(bob, "credits add Bob 5"), "a non-op cannot grant");
            world.command(bob, "credits");
            assertTrue(TestWorld.text(bob.chatLog).contains("You have 25 credits."));
        }
    }

    @Test
    void killsAndMiningPayWhatRewardsJsonSays() throws Exception {
        try (TestWorld world = new TestWorld()) {
            ServerPlayer steve = world.join("Steve");
            CreditsManager credits = CreditsManager.get(world.level());
            MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(EntityType.ZOMBIE.create(world.level()), new DamageSource(steve)));
            assertEquals(5, credits.getCredits(steve.m_20148_()));
            MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(EntityType.PIG.create(world.level()), new DamageSource(steve)));
            MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(EntityType.ZOMBIE.create(world.level()), new DamageSource(null)));
            assertEquals(5, credits.getCredits(steve.m_20148_()), "unlisted mobs and kills by no player pay nothing");

            MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(world.level(), Blocks.DIAMOND_ORE.defaultBlockState(), steve));
            MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(world.level(), Blocks.STONE.defaultBlockState(), steve));
            assertEquals(55, credits.getCredits(steve.m_20148_()));
        }
    }
}
