// Stand-in for net.minecraft.world.entity.EntityType, written from the mod's calls.
package net.minecraft.world.entity;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;

/** A kind of entity: registry id, maximum health and a factory (hostile kinds build Monsters). */
public class EntityType<T extends Entity> {
    private static final Map<ResourceLocation, EntityType<?>> BY_ID = new LinkedHashMap<>();
    private static final ResourceKey<Registry<EntityType<?>>> REGISTRY =
        ResourceKey.createRegistryKey(new ResourceLocation("entity_type"));

    public static final EntityType<Monster> ZOMBIE = register("zombie", Monster::new, 20.0F);
    public static final EntityType<Monster> SKELETON = register("skeleton", Monster::new, 20.0F);
    public static final EntityType<Monster> CREEPER = register("creeper", Monster::new, 20.0F);
    public static final EntityType<Mob> PIG = register("pig", Mob::new, 10.0F);
    public static final EntityType<Mob> COW = register("cow", Mob::new, 10.0F);
    public static final EntityType<WitherBoss> WITHER = register("wither", WitherBoss::new, 300.0F);
    public static final EntityType<EnderDragon> ENDER_DRAGON = register("ender_dragon", EnderDragon::new, 200.0F);
    public static final EntityType<Player> PLAYER = register("player", null, 20.0F);

    final String displayName;
    /**
     * Real entity types hold no health; it comes from each entity's attribute defaults.
     */
    final float maxHealth;
    private final BiFunction<EntityType<T>, Level, T> factory;
    private final Holder.Reference<EntityType<?>> holder;

    private EntityType(ResourceLocation id, BiFunction<EntityType<T>, Level, T> factory, float maxHealth) {
        this.factory = factory;
        this.maxHealth = maxHealth;
        this.holder = new Holder.Reference<>(ResourceKey.create(REGISTRY, id), this);
        // The name capitalises the id path's words, so ender_dragon gives Ender Dragon; the real
        // type uses a translation key instead.
        StringBuilder name = new StringBuilder();
        for (String word : id.toString().substring(id.toString().indexOf(':') + 1).split("_")) {
            if (!word.isEmpty()) {
                name.append(name.length() == 0 ? "" : " ")
                    .append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        this.displayName = name.toString();
    }

    private static <T extends Entity> EntityType<T> register(String path, BiFunction<EntityType<T>, Level, T> factory,
                                                            float maxHealth) {
        ResourceLocation id = new ResourceLocation("minecraft", path);
        EntityType<T> type = new EntityType<>(id, factory, maxHealth);
        BY_ID.put(id, type);
        return type;
    }

    /** The registered type with that id, or null. */
    public static EntityType<?> byId(ResourceLocation id) {
        return BY_ID.get(id);
    }

    /** A new entity of this type in the level (players are built by the PlayerList instead). */
    public T create(Level level) {
        // Players throw here, while the real create returns null for the player type.
        if (factory == null) {
            throw new IllegalStateException("Entities of type " + displayName + " are not created this way");
        }
        return factory.apply(this, level);
    }

    public Holder.Reference<EntityType<?>> m_204041_() {
        return holder;
    }

    @Override
    public String toString() {
        return holder.m_205785_().m_135782_().toString();
    }
}
