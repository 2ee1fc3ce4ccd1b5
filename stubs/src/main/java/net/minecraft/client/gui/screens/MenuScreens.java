// Stand-in for net.minecraft.client.gui.screens.MenuScreens, written from the mod's calls.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/** Which screen opens on the client for each menu type. */
public final class MenuScreens {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    private MenuScreens() {
    }

    /** register */
    public static <M extends AbstractContainerMenu, U extends Screen> void m_96206_(MenuType<? extends M> type, ScreenConstructor<M, U> constructor) {
        if (SCREENS.put(type, constructor) != null) {
            throw new IllegalStateException("Duplicate screen registration for menu type " + type);
        }
    }

    /**
     * Opens the registered screen for a menu the server opened: builds the menu with the player's
     * inventory, makes it the player's open menu and shows the screen.
     */
    @SuppressWarnings("unchecked")
    public static <M extends AbstractContainerMenu> void create(MenuType<M> type, Minecraft minecraft, int containerId, Component title) {
        ScreenConstructor<M, ?> constructor = (ScreenConstructor<M, ?>) SCREENS.get(type);
        LocalPlayer player = minecraft.f_91074_;
        if (constructor == null) {
            LOGGER.warn("No screen registered for menu type {}", type);
            return;
        }
        if (player == null) {
            return;
        }
        Inventory inventory = player.m_150109_();
        M menu = type.create(containerId, inventory);
        Screen screen = constructor.create(menu, inventory, title);
        player.f_36096_ = menu;
        minecraft.m_91152_(screen);
    }

    @FunctionalInterface
    public interface ScreenConstructor<M extends AbstractContainerMenu, U extends Screen> {
        U create(M menu, Inventory inventory, Component title);
    }
}
