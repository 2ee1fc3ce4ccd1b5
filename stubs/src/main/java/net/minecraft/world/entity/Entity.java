// Stand-in for net.minecraft.world.entity.Entity, written from the mod's calls.
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.CapabilityProvider;

import java.util.UUID;

/** Something in a level with a type, a UUID and Forge capabilities (attached when constructed). */
public class Entity extends CapabilityProvider<Entity> {
    private final EntityType<?> type;
    private final Level level;
    private final UUID uuid;

    public Entity(EntityType<?> type, Level level) {
        this(type, level, UUID.randomUUID());
    }

    protected Entity(EntityType<?> type, Level level, UUID uuid) {
        super(Entity.class);
        this.type = type;
        this.level = level;
        this.uuid = uuid;
        gatherCapabilities();
    }

    public UUID m_20148_() {
        return uuid;
    }

    public Component m_7755_() {
        return Component.m_237113_(type.displayName);
    }

    public Level m_9236_() {
        return level;
    }

    public MinecraftServer m_20194_() {
        return level.m_7654_();
    }

    public EntityType<?> m_6095_() {
        return type;
    }
}
