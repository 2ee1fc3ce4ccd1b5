/*
 * Hosts the marketplace as one screen with a row of tab buttons and a single active content tab,
 * and offers input to that tab before its own widgets. The init override m_7856_ requests fresh
 * data from the server, builds a MarketLayout from the screen size, adds one TabButton per Tab
 * value, and then creates the tab chosen by currentTab. Switching tabs clears the widgets and
 * reruns that same init path, so every switch sends all sync requests again and builds a new tab
 * object with fresh state. Each frame draws the panel, then the base widgets, then the title and
 * credits, and finally the tab clipped to the content rectangle.
 */
package com.example.examplemod.marketplace.gui;

import com.example.examplemod.network.NetworkHandler;
import com.example.examplemod.network.RequestBrowseDataC2S;
import com.example.examplemod.network.RequestCollectDataC2S;
import com.example.examplemod.network.RequestCreditsC2S;
import com.example.examplemod.network.RequestMarketInventoryC2S;
import com.example.examplemod.network.SyncCreditsS2C;
import com.mojang.logging.LogUtils;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;

public class CustomMarketScreen extends Screen {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Fixed tab order; index places each button through layout.getTabX, and label is its caption.
     */
    public enum Tab {
        BROWSE("Browse", 0),
        CREATE_ORDER("Create", 1),
        MY_ORDERS("My Orders", 2),
        COLLECT("Collect", 3),
        TRADE("Trade", 4);

        final String label;
        final int index;

        Tab(String label, int index) {
            this.label = label;
            this.index = index;
        }
    }

    /**
     * Survives widget clearing, so the rebuild in switchTab opens the chosen tab; it stays BROWSE
     * unless setStartingTab changes it first.
     */
    private Tab currentTab = Tab.BROWSE;
    private final Player player;

    /**
     * The one live tab that receives render and input calls; createTabContent replaces it on every
     * init.
     */
    private MarketScreenTab currentTabScreen;
    /**
     * Rebuilt from the current screen width and height on every init, so a rebuild recomputes all
     * positions.
     */
    private MarketLayout layout;

    public CustomMarketScreen(Player player) {
        super(Component.m_237113_("Marketplace"));
        this.player = player;
    }

    /**
     * Set the starting tab before opening the screen
     */
    public void setStartingTab(Tab tab) {
        // Only has an effect if called before init runs, because init reads currentTab to mark the
        // active button and to build the content.
        this.currentTab = tab;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // Sync all data when market is opened
        syncMarketData();

        // The layout must exist before the buttons and content are created, because both read its
        // coordinates.
        this.layout = new MarketLayout(f_96543_, f_96544_);

        // Create tab buttons
        for (Tab tab : Tab.values()) {
            // Each button's lambda captures its own enum constant, and tab == currentTab marks the
            // one drawn as selected.
            m_142416_(new TabButton(
                    layout.getTabX(tab.index), layout.tabsY,
                    layout.tabW, layout.tabsH,
                    Component.m_237113_(tab.label),
                    tab == currentTab,
                    btn -> switchTab(tab)
            ));
        }

        // Create initial tab content
        createTabContent();
    }

    /**
     * Requests credits, browse data, market inventory and collect data from the server
     */
    private void syncMarketData() {
        LOGGER.debug("Syncing all market data from server");

        // Request credits
        NetworkHandler.sendToServer(new RequestCreditsC2S());

        // Request browse data
        NetworkHandler.sendToServer(new RequestBrowseDataC2S());

        // Request market inventory
        NetworkHandler.sendToServer(new RequestMarketInventoryC2S());

        // Request collect data (purchases)
        NetworkHandler.sendToServer(new RequestCollectDataC2S());

        LOGGER.debug("Sent all sync requests to server");
    }

    /**
     * The widgets are cleared before init runs again so that the tab buttons aren't added a second
     * time; the rebuilt tab starts with its scroll and request state reset.
     */
    private void switchTab(Tab newTab) {
        currentTab = newTab;
        // Clear all widgets
        this.m_169413_();
        // Rebuild tab buttons and content
        this.m_7856_();
    }

    private void createTabContent() {
        switch (currentTab) {
            case BROWSE -> {
                BrowseMarketTab browseTab = new BrowseMarketTab(
                        layout.contentX, layout.contentY,
                        layout.contentW, layout.contentH,
                        player,
                        this.f_96547_
                );
                // Browse is the only tab given initWidgets with the layout, and this happens
                // before it becomes current.
                browseTab.initWidgets(layout);
                currentTabScreen = browseTab;
            }
            case CREATE_ORDER -> {
                currentTabScreen = new CreateOrderTab(
                        layout.contentX, layout.contentY,
                        layout.contentW, layout.contentH,
                        player,
                        this.f_96547_
                );
            }
            case MY_ORDERS -> {
                currentTabScreen = new MyOrdersTab(
                        layout.contentX, layout.contentY,
                        layout.contentW, layout.contentH,
                        player,
                        this.f_96547_
                );
            }
            case COLLECT -> {
                currentTabScreen = new CollectTab(
                        layout.contentX, layout.contentY,
                        layout.contentW, layout.contentH,
                        player,
                        this.f_96547_
                );
            }
            case TRADE -> {
                currentTabScreen = new TradeTab(
                        layout.contentX, layout.contentY,
                        layout.contentW, layout.contentH,
                        player,
                        this.f_96547_
                );
            }
        }

        // Activation runs right after creation; for CollectTab this can send one more collect
        // request on top of the one from syncMarketData.
        if (currentTabScreen != null) {
            currentTabScreen.onTabActivated();
        }
    }

    /**
     * Order matters: the panel first, the widgets over it, then the text, and the tab last so that
     * its content draws on top.
     */
    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Draw background
        this.m_280273_(guiGraphics);

        // Render panel background
        renderPanelBg(guiGraphics);

        // Render header and tab widgets
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);

        // Render header title and credits
        renderTextContent(guiGraphics);

        // Render tab content
        renderTabContent(guiGraphics, mouseX, mouseY, partialTick);
    }

    /**
     * Draws a shadow offset by 2 pixels, the opaque panel, four 1-pixel border strips, and a
     * translucent highlight along the top inner edge.
     */
    private void renderPanelBg(GuiGraphics g) {
        // Drop shadow
        g.m_280509_(layout.panelX + 2, layout.panelY + 2,
                layout.panelX + layout.panelW + 2, layout.panelY + layout.panelH + 2,
                0x60000000);

        // Panel background
        g.m_280509_(layout.panelX, layout.panelY,
                layout.panelX + layout.panelW, layout.panelY + layout.panelH,
                0xFF2A2F38);

        // Border
        int x1 = layout.panelX;
        int y1 = layout.panelY;
        int x2 = x1 + layout.panelW;
        int y2 = y1 + layout.panelH;
        g.m_280509_(x1, y1, x2, y1 + 1, 0xFF404552);
        g.m_280509_(x1, y2 - 1, x2, y2, 0xFF404552);
        g.m_280509_(x1, y1, x1 + 1, y2, 0xFF404552);
        g.m_280509_(x2 - 1, y1, x2, y2, 0xFF404552);

        // Highlight
        g.m_280509_(x1 + 1, y1 + 1, x2 - 1, y1 + 2, 0x30FFFFFF);
    }

    private void renderTextContent(GuiGraphics g) {
        // Title
        g.m_280653_(f_96547_, this.f_96539_, layout.panelX + layout.panelW / 2, layout.panelY + 16, 0xFFFFFFFF);

        // Credits
        long credits = SyncCreditsS2C.ClientCreditsCache.getCredits();
        String creditsText = "💰 " + credits;
        // Credits are read from the client cache each frame, so they show whatever value the cache
        // last held, drawn 110 pixels left of the panel's right edge.
        g.m_280488_(f_96547_, creditsText, layout.panelX + layout.panelW - 110, layout.panelY + 16, 0xFFFFFFFF);
    }

    private void renderTabContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The clip set just before render and removed right after it confines the tab to the
        // content rectangle, so rows below contentH are cut off.
        if (currentTabScreen != null) {
            // Set clipping to content area
            g.m_280588_(layout.contentX, layout.contentY,
                    layout.contentX + layout.contentW, layout.contentY + layout.contentH);

            currentTabScreen.render(g, mouseX, mouseY, partialTick);

            g.m_280618_();
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // While a tab exists, scroll goes only to it and its result is returned as is, so the base
        // handler never sees the event even when the tab declines it.
        if (currentTabScreen != null) {
            return currentTabScreen.mouseScrolled(mouseX, mouseY, delta);
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        System.out.println("DEBUG: CustomMarketScreen.mouseClicked at (" + mouseX + ", " + mouseY + ") button=" + button);
        System.out.println("DEBUG: currentTabScreen=" + (currentTabScreen == null ? "NULL" : currentTabScreen.getClass().getSimpleName()));
        System.out.println("DEBUG: Content bounds: x=" + layout.contentX + " y=" + layout.contentY + " w=" + layout.contentW + " h=" + layout.contentH);
        System.out.println("DEBUG: Click in content area: " + (mouseX >= layout.contentX && mouseX < layout.contentX + layout.contentW && mouseY >= layout.contentY && mouseY < layout.contentY + layout.contentH));

        // First let the tab content handle the click
        if (currentTabScreen != null && currentTabScreen.mouseClicked(mouseX, mouseY, button)) {
            LOGGER.debug("Tab handled the click");
            return true;
        }
        // Then let super handle tab buttons and other widgets
        LOGGER.debug("Tab didn't handle click, falling back to super");
        // Reached when the tab declines, which lets the tab buttons get clicks; the tab is asked
        // first even for clicks outside the content area.
        return super.m_6375_(mouseX, mouseY, button);

    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drags and releases go to the tab first, like clicks, so its scrollbar can be dragged.
        if (currentTabScreen != null && currentTabScreen.mouseDragged(mouseX, mouseY, button, dragX, dragY)) {
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Releases follow the same tab-first order as drags.
        if (currentTabScreen != null && currentTabScreen.mouseReleased(mouseX, mouseY, button)) {
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        System.out.println("[TRADE_UI] CustomMarketScreen.keyPressed code=" + keyCode + " currentTab=" + currentTab);
        // Give priority to the current tab screen
        if (currentTabScreen != null && currentTabScreen.keyPressed(keyCode, scanCode, modifiers)) {
            System.out.println("[TRADE_UI] Tab consumed keyPressed");
            return true;
        }
        // Only handle ESC key for closing if tab didn't consume it
        if (keyCode == 256) { // ESC
            // Escape is handled here only after the tab declines it, so a tab can consume Escape
            // for its own fields.
            this.m_7379_();
            return true;
        }
        // Block 'E' key from closing screen
        if (keyCode == 69) { // 'E' key
            // This runs after the tab has had its chance, so a tab's text input still receives E;
            // here the key is swallowed so the base handling never sees it.
            System.out.println("[TRADE_UI] Blocking 'E' key from closing screen");
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        System.out.println("[TRADE_UI] CustomMarketScreen.charTyped char='" + codePoint + "' (" + (int)codePoint + ")");
        // Give priority to the current tab screen
        if (currentTabScreen != null && currentTabScreen.charTyped(codePoint, modifiers)) {
            System.out.println("[TRADE_UI] Tab consumed charTyped");
            return true;
        }
        // Typed characters go to the tab first so that its text inputs get them before the screen
        // does.
        return super.m_5534_(codePoint, modifiers);
    }
}
