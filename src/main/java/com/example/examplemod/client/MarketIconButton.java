package com.example.examplemod.client;

import com.example.examplemod.marketplace.gui.CustomMarketScreen;
import com.example.examplemod.network.DepositCarriedToMarketC2S;
import com.example.examplemod.network.NetworkHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

// GUI button that opens the marketplace on left click, or deposits carried items to the market inventory
public class MarketIconButton extends Button {
    public static final ResourceLocation ICON = new ResourceLocation("swells_marketplace", "textures/gui/market_icon.png");
    /**
     * Per button. A new button is built on every screen init, so this starts at 0 each time.
     */
    private long lastDepositTime = 0;
    private static final long TOOLTIP_SUPPRESS_MS = 500;

    public MarketIconButton(int x, int y) {
        // Opens the market only with nothing carried. While carrying, the click override below
        // sends a deposit instead.
        super(x, y, 16, 16, Component.m_237119_(), btn -> {
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            // Defensive check: ensure cursor slot is empty before opening market
            if (player != null && player.f_36096_.m_142621_().m_41619_()) {
                Minecraft.m_91087_().m_91152_(new CustomMarketScreen(player));
            }
        }, f_252438_);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Check for left button (button 0) while carrying an item
        if (button == 0 && this.m_7972_(button)) {
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            if (player != null && !player.f_36096_.m_142621_().m_41619_() && this.m_93680_(mouseX, mouseY)) {
                // Click with item: deposit it to market inventory
                depositCarriedItem();
                lastDepositTime = System.currentTimeMillis();
                // Consuming the click keeps the press action from also running on a deposit.
                return true;
            }
        }
        // Fall back to default button behavior
        return super.m_6348_(mouseX, mouseY, button);
    }

    private void depositCarriedItem() {
        // Send deposit request to server
        NetworkHandler.sendToServer(new DepositCarriedToMarketC2S());
    }

    private boolean isCarryingItem() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        return player != null && !player.f_36096_.m_142621_().m_41619_();
    }

    @Override
    protected void m_87963_(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        boolean isCarrying = isCarryingItem();
        boolean isHovered = this.m_198029_();

        // Render highlight based on state (drawn first, beneath the icon so it stays visible)
        if (isHovered && isCarrying) {
            // Strong gold highlight when carrying an item and hovering
            gfx.m_280509_(this.m_252754_() - 2, this.m_252907_() - 2, this.m_252754_() + 18, this.m_252907_() + 18, 0x80FFD700);
        } else if (isHovered && !isCarrying) {
            // Light white highlight when hovering but not carrying
            gfx.m_280509_(this.m_252754_() - 1, this.m_252907_() - 1, this.m_252754_() + 17, this.m_252907_() + 17, 0x40FFFFFF);
        }

        // Render icon on top of the highlight
        gfx.m_280163_(ICON, this.m_252754_(), this.m_252907_(), 0.0F, 0.0F, 16, 16, 16, 16);

        // Show tooltip only while hovering with a carried item, unless a deposit just happened
        boolean recentlyDeposited = System.currentTimeMillis() - lastDepositTime < TOOLTIP_SUPPRESS_MS;
        if (this.m_198029_() && !recentlyDeposited && isCarrying) {
            Component tooltip = Component.m_237113_("Deposit to Market");
            gfx.m_280557_(Minecraft.m_91087_().f_91062_, tooltip, mouseX, mouseY);
        }
    }
}
