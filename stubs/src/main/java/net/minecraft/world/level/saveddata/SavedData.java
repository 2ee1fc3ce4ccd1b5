// Stand-in for net.minecraft.world.level.saveddata.SavedData, written from the mod's calls.
package net.minecraft.world.level.saveddata;

import net.minecraft.nbt.CompoundTag;

/** Data kept per level under a name; written on save only when marked dirty. */
public abstract class SavedData {
    private boolean dirty;

    public SavedData() {
    }

    /** Writes this data into the tag and returns it. */
    public abstract CompoundTag m_7176_(CompoundTag tag);

    public void m_77762_() {
        setDirty(true);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }
}
