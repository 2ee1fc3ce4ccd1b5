// Stand-in for net.minecraft.server.players.PlayerList, written from the mod's calls.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.slf4j.Logger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/** The online players; loads and saves {@code <world>/playerdata/<uuid>.dat}; the op levels. */
public class PlayerList {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final MinecraftServer server;
    private final Path playerDataDir;
    private final List<ServerPlayer> players = new ArrayList<>();
    /**
     * Ops live only in memory, keyed by lower-cased name, and are never written to disk; the real
     * list keeps them in ops.json by profile.
     */
    private final Map<String, Integer> ops = new HashMap<>();

    public PlayerList(MinecraftServer server, Path playerDataDir) {
        this.server = server;
        this.playerDataDir = playerDataDir;
    }

    /** The offline-mode UUID of a player name. */
    public static UUID offlineUUID(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public ServerPlayer m_11259_(UUID uuid) {
        for (ServerPlayer player : players) {
            if (player.m_20148_().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.m_36316_().getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public List<ServerPlayer> m_11314_() {
        return players;
    }

    public int m_11309_() {
        return players.size();
    }

    public void setOp(String name, int level) {
        ops.put(name.toLowerCase(Locale.ROOT), level);
    }

    public int getOpLevel(String name) {
        return ops.getOrDefault(name.toLowerCase(Locale.ROOT), 0);
    }

    /** Builds the player (capabilities attached), loads its saved data, adds it and fires PlayerLoggedInEvent. */
    public ServerPlayer login(GameProfile profile) {
        return login(profile, null);
    }

    /** As login(profile), with the player's client connection attached before anything is sent. */
    public ServerPlayer login(GameProfile profile, Connection connection) {
        ServerPlayer existing = m_11259_(profile.getId());
        if (existing != null) {
            logout(existing);
        }
        ServerPlayer player = new ServerPlayer(server, server.m_129783_(), profile);
        player.connection = connection;
        load(player);
        players.add(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /** Fires PlayerLoggedOutEvent, then saves the player and removes it. */
    public void logout(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.closeContainer();
        save(player);
        players.remove(player);
    }

    /**
     * Replaces a dead player by a new one (empty inventory, same profile and connection): the old
     * player's capabilities are invalidated, then PlayerEvent.Clone(new, old, true) fires.
     */
    public ServerPlayer respawn(ServerPlayer old) {
        // Nothing is copied from the old player; the real respawn calls restoreFrom, which carries
        // over data such as the inventory under keepInventory.
        ServerPlayer player = new ServerPlayer(server, old.m_284548_(), old.m_36316_());
        player.connection = old.connection;
        old.invalidateCaps();
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(player, old, true));
        if (player.connection != null) {
            player.connection.respawned(player);
        }
        int index = players.indexOf(old);
        if (index >= 0) {
            players.set(index, player);
        } else {
            players.add(player);
        }
        return player;
    }

    public void saveAll() {
        for (ServerPlayer player : players) {
            save(player);
        }
    }

    private Path file(ServerPlayer player) {
        return playerDataDir.resolve(player.m_20148_() + ".dat");
    }

    private void save(ServerPlayer player) {
        // Only inventory, selected slot and capabilities are saved; the real player file holds the
        // full entity data, such as position and health.
        CompoundTag tag = new CompoundTag();
        Inventory inventory = player.m_150109_();
        ListTag items = new ListTag();
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (!stack.m_41619_()) {
                CompoundTag item = stack.m_41739_(new CompoundTag());
                item.m_128405_("Slot", slot);
                items.add(item);
            }
        }
        tag.m_128365_("Inventory", items);
        tag.m_128405_("SelectedItemSlot", inventory.selected);
        tag.m_128365_("ForgeCaps", player.serializeCaps());
        try {
            Files.createDirectories(playerDataDir);
            // The file is overwritten in place, with no temporary file or .dat_old backup as the
            // real player data storage keeps.
            NbtIo.writeCompressed(tag, file(player));
        } catch (IOException e) {
            LOGGER.error("Failed to save player data for {}", player.m_36316_().getName(), e);
        }
    }

    private void load(ServerPlayer player) {
        Path file = file(player);
        if (!Files.exists(file)) {
            return;
        }
        CompoundTag tag;
        try {
            tag = NbtIo.readCompressed(file);
        } catch (IOException e) {
            LOGGER.error("Failed to load player data for {}", player.m_36316_().getName(), e);
            return;
        }
        Inventory inventory = player.m_150109_();
        ListTag items = tag.m_128437_("Inventory", 10);
        for (int i = 0; i < items.size(); i++) {
            CompoundTag item = items.m_128728_(i);
            inventory.m_6836_(item.m_128451_("Slot"), ItemStack.m_41712_(item));
        }
        inventory.selected = tag.m_128451_("SelectedItemSlot");
        player.deserializeCaps(tag.m_128469_("ForgeCaps"));
    }
}
