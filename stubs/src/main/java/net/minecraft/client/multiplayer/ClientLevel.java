// Stand-in for net.minecraft.client.multiplayer.ClientLevel, written from the mod's calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

/** The client's copy of the overworld. */
public class ClientLevel extends Level {
    public ClientLevel() {
        super(Level.OVERWORLD, true);
    }
}
