/*
 * Displays a marketplace menu as a container screen. The constructor keeps the player from the
 * inventory and sets two inherited fields to 176 and 222. The background step then uses those two
 * values as the extent of the chest texture it draws at the screen offset. Each frame, the
 * superclass render runs first, then the title is drawn over it, then one more inherited call
 * runs.
 */
package com.example.examplemod.marketplace.gui;

import com.example.examplemod.server.MarketMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

/**
 * Marketplace container screen. Draws the background panel and the title.
 */
public class MarketScreen extends AbstractContainerScreen<MarketMenu> {

    private static final ResourceLocation BACKGROUND_TEXTURE = new ResourceLocation("minecraft", "textures/gui/container/generic_54.png");

    /** Tabs of the marketplace screen. */
    public enum Tab {
        /**
         * Indexes run 0 to 3 in declaration order, matching each constant's ordinal.
         */
        BROWSE("Browse", 0),
        CREATE_ORDER("Create", 1),
        MY_ORDERS("Orders", 2),
        COLLECT("Collect", 3);

        final String label;
        final int index;

        Tab(String label, int index) {
            this.label = label;
            this.index = index;
        }
    }

    // ==================== Layout Constants ====================

    private static final int TAB_HEIGHT = 20;
    private static final int PADDING = 8;

    // ==================== State ====================

    private Tab currentTab = Tab.BROWSE;
    private final Player player;

    public MarketScreen(MarketMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.player = playerInventory.f_35978_;
        this.f_97726_ = 176;
        this.f_97727_ = 222;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
    }

    @Override
    protected void m_7286_(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        // Draw main background panel
        int x = this.f_97735_;
        int y = this.f_97736_;
        guiGraphics.m_280218_(BACKGROUND_TEXTURE, x, y, 0, 0, this.f_97726_, this.f_97727_);
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        // The title is drawn after the superclass render so it sits on top, offset 8 pixels right
        // (PADDING) and 6 down from the screen offset, in grey 0x404040 with the last argument
        // false.
        guiGraphics.m_280614_(this.f_96547_, this.f_96539_, this.f_97735_ + PADDING, this.f_97736_ + 6, 0x404040, false);
        this.m_280072_(guiGraphics, mouseX, mouseY);
    }
}
