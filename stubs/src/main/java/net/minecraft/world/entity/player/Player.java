// Stand-in for net.minecraft.world.entity.player.Player, written from the mod's calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

/** A player: profile, inventory, open menu; records the messages shown to it and the stacks it drops. */
public abstract class Player extends LivingEntity {
    /** Every chat message shown to this player, in order. */
    public final List<Component> chatLog = new ArrayList<>();
    /** Every action-bar message shown to this player, in order. */
    public final List<Component> actionBarLog = new ArrayList<>();
    /** Every stack this player dropped into the world, in order. */
    public final List<ItemStack> drops = new ArrayList<>();
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    public final InventoryMenu f_36095_ = new InventoryMenu(inventory);
    public AbstractContainerMenu f_36096_ = f_36095_;

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level, gameProfile.getId());
        this.gameProfile = gameProfile;
    }

    @Override
    public Component m_7755_() {
        return Component.m_237113_(gameProfile.getName());
    }

    public GameProfile m_36316_() {
        return gameProfile;
    }

    public Inventory m_150109_() {
        return inventory;
    }

    /** Shows a message in chat (false) or the action bar (true). */
    public void m_5661_(Component message, boolean actionBar) {
        (actionBar ? actionBarLog : chatLog).add(message);
    }

    /** Throws the stack into the world (recorded in {@link #drops}); nothing for an empty stack. */
    public void m_36176_(ItemStack stack, boolean includeThrowerName) {
        if (!stack.m_41619_()) {
            drops.add(stack.m_41777_());
        }
    }

    /** Opens a menu; only the server player does anything. */
    public OptionalInt m_5893_(MenuProvider provider) {
        return OptionalInt.empty();
    }

    /** Closes the open menu (carried stack back to the inventory) and returns to the inventory menu. */
    public void closeContainer() {
        f_36096_.removed(this);
        f_36096_ = f_36095_;
    }
}
