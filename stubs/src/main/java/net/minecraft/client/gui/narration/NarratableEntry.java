// Stand-in for net.minecraft.client.gui.narration.NarratableEntry, written from the mod's calls.
package net.minecraft.client.gui.narration;

/** Marks a GUI element a narrator could read; nothing is narrated here. */
public interface NarratableEntry {
}
