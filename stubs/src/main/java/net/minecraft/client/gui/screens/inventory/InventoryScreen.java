// Stand-in for net.minecraft.client.gui.screens.inventory.InventoryScreen, written from the mod's calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;

/** The player's own inventory (key E), over the player's InventoryMenu. */
public class InventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    /**
     * Only the background texture is drawn; the game's inventory screen also draws the player
     * model and recipe book button.
     */
    private static final ResourceLocation BACKGROUND = new ResourceLocation("minecraft", "textures/gui/container/inventory.png");

    public InventoryScreen(Player player) {
        super(player.f_36095_, player.m_150109_(), Component.m_237113_("Crafting"));
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        m_280072_(guiGraphics, mouseX, mouseY);
    }

    @Override
    protected void m_7286_(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        guiGraphics.m_280218_(BACKGROUND, f_97735_, f_97736_, 0, 0, f_97726_, f_97727_);
    }
}
