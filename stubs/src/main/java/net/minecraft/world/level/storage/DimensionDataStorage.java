// Stand-in for net.minecraft.world.level.storage.DimensionDataStorage, written from the mod's calls.
package net.minecraft.world.level.storage;

import com.mojang.logging.LogUtils;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;
import org.slf4j.Logger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

/** One level's SavedData by name, each stored as {@code <dir>/<name>.dat} = {data: ...}. */
public class DimensionDataStorage {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Path dataDir;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path dataDir) {
        this.dataDir = dataDir;
    }

    /**
     * The cached instance for name; else loaded from its file; else created (not dirty). The
     * result is cached, so later calls return the same object.
     */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> loader, Supplier<T> factory, String name) {
        SavedData cached = cache.get(name);
        if (cached != null) {
            return (T) cached;
        }
        T data = null;
        Path file = dataDir.resolve(name + ".dat");
        if (Files.exists(file)) {
            try {
                data = loader.apply(NbtIo.readCompressed(file).m_128469_("data"));
            } catch (IOException e) {
                LOGGER.error("Error loading saved data: {}", name, e);
            }
        }
        if (data == null) {
            data = factory.get();
        }
        cache.put(name, data);
        return data;
    }

    /** Writes every dirty SavedData to its file and clears its dirty flag. */
    public void save() {
        for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
            SavedData data = entry.getValue();
            if (!data.isDirty()) {
                continue;
            }
            CompoundTag root = new CompoundTag();
            root.m_128365_("data", data.m_7176_(new CompoundTag()));
            try {
                Files.createDirectories(dataDir);
                NbtIo.writeCompressed(root, dataDir.resolve(entry.getKey() + ".dat"));
                data.setDirty(false);
            } catch (IOException e) {
                LOGGER.error("Could not save data {}", entry.getKey(), e);
            }
        }
    }
}
