package com.example.examplemod;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persistent economy system managing player credit balances across server restarts.
 * 
 * <p>This SavedData implementation stores player credits in Minecraft's world save data
 * system. Each dimension has its own CreditsManager instance.
 * 
 * <p><strong>Data Persistence:</strong>
 * Credit balances are automatically saved to the world folder and persist across server restarts.
 * The data structure uses a ListTag of CompoundTags.
 * 
 * <p><strong>Thread Safety:</strong> This class is NOT thread-safe. All credit operations
 * must be performed on the server thread.
 * 
 * <p><strong>Usage Pattern:</strong>
 * <pre>{@code
 * CreditsManager manager = CreditsManager.get(serverLevel);
 * long balance = manager.getCredits(playerUUID);
 * manager.addCredits(playerUUID, 100L);
 * manager.deductCredits(playerUUID, 50L);
 * }</pre>
 * 
 * @see net.minecraft.world.level.saveddata.SavedData
 */
public class CreditsManager extends SavedData {
    /**
     * The saved data is loaded under this name. Renaming it makes existing worlds start with empty
     * wallets.
     */
    private static final String DATA_NAME = "swells_marketplace_credits";
    /**
     * A UUID with no entry reads as balance 0. Entries are removed only by clearAllCredits.
     */
    private final Map<UUID, Long> wallets = new HashMap<>();

    /**
     * Retrieves or creates the CreditsManager instance for the given server level.
     * 
     * <p>This method uses Minecraft's SavedData system to automatically load/create
     * the manager. The instance and its data are stored per dimension.
     * 
     * @param level The server level to get the manager for
     * @return The CreditsManager instance for this level's save data
     */
    public static CreditsManager get(ServerLevel level) {
        // Balances are kept per level. The same UUID has a separate wallet in each dimension, so
        // adding and reading must use the same level.
        return level.m_8895_().m_164861_(CreditsManager::load, CreditsManager::new, DATA_NAME);
    }

    /**
     * Gets the current credit balance for a player.
     * 
     * @param playerUuid The player's UUID
     * @return The player's credit balance (0 if not found)
     */
    public long getCredits(UUID playerUuid) {
        return wallets.getOrDefault(playerUuid, 0L);
    }

    /**
     * Adds credits to a player's wallet.
     * 
     * <p>This operation automatically marks the saved data as dirty for persistence.
     * Credits must be positive; zero and negative values are ignored.
     * 
     * @param playerUuid The player's UUID
     * @param amount The positive amount of credits to add
     */
    public void addCredits(UUID playerUuid, long amount) {
        // Returns before marking dirty, so a zero or negative amount never changes or saves
        // anything.
        if (amount <= 0) return;
        long current = getCredits(playerUuid);
        wallets.put(playerUuid, current + amount);
        // Marking dirty is what makes the next save write the map through m_7176_. Without it the
        // change is lost on restart.
        this.m_77762_();
    }

    /**
     * Deducts credits from a player's wallet if they have sufficient balance.
     * 
     * <p>This operation checks for sufficient funds before deducting.
     * If the player has insufficient credits, no deduction occurs and false is returned.
     * 
     * @param playerUuid The player's UUID
     * @param amount The amount of credits to deduct
     * @return true if the deduction was successful, false if insufficient funds
     */
    public boolean deductCredits(UUID playerUuid, long amount) {
        long current = getCredits(playerUuid);
        // Spending the exact balance is allowed: 100 minus 100 leaves 0 and returns true.
        if (current < amount) return false;
        wallets.put(playerUuid, current - amount);
        this.m_77762_();
        return true;
    }

    /**
     * Clears all credit balances for all players.
     * 
     * <p><strong>Warning:</strong> This is a destructive operation. All player credit
     * data will be permanently deleted.
     */
    public void clearAllCredits() {
        wallets.clear();
        // Marked dirty so the empty map replaces the saved list on the next save.
        this.m_77762_();
    }

    /**
     * Saves all credit balances to NBT (Named Binary Tag) format.
     * 
     * <p>This method is called automatically by Minecraft's save system. The data is
     * stored as a ListTag of CompoundTags, with each entry containing a player UUID
     * and their credit balance.
     * 
     * @param tag The compound tag to save data into
     * @return The updated compound tag
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Map.Entry<UUID, Long> entry : wallets.entrySet()) {
            CompoundTag walletTag = new CompoundTag();
            // load reads the same "player" and "credits" keys, so any rename must be made in both
            // places.
            walletTag.m_128362_("player", entry.getKey());
            walletTag.m_128356_("credits", entry.getValue());
            list.add(walletTag);
        }
        tag.m_128365_("wallets", list);
        return tag;
    }

    /**
     * Loads credit balances from NBT (Named Binary Tag) format.
     * 
     * <p>This factory method is called by Minecraft's save system during world load.
     * It reconstructs the credit wallet map from the saved ListTag data.
     * 
     * @param tag The compound tag containing saved credit data
     * @return A new CreditsManager instance with loaded data
     */
    public static CreditsManager load(CompoundTag tag) {
        CreditsManager manager = new CreditsManager();
        // A missing "wallets" key gives an empty list, so the manager starts with no balances.
        ListTag list = tag.m_128437_("wallets", 10); // 10 = CompoundTag
        for (int i = 0; i < list.size(); i++) {
            CompoundTag walletTag = list.m_128728_(i);
            UUID uuid = walletTag.m_128342_("player");
            long credits = walletTag.m_128454_("credits");
            // If a UUID appears twice in the list, the later entry wins.
            manager.wallets.put(uuid, credits);
        }
        return manager;
    }
}
