/*
 * Registers a market command. With no argument it opens a market menu for the calling player;
 * under a purge subcommand it wipes server-wide marketplace state. The purge path resets four
 * stores in order: orders in MarketData, purchases in PurchaseData, credits in CreditsManager,
 * then the market inventory slots of each online player that has one. Both handlers return 1 on
 * success and 0 on failure, and report the failure back to the command source instead of throwing.
 */
package com.example.examplemod.marketplace;

import com.example.examplemod.CreditsManager;
import com.example.examplemod.capability.MarketInventoryAttachment;
import com.example.examplemod.capability.MarketInventoryCapability;
import com.example.examplemod.server.MarketMenu;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;

public class MarketCommand {

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The purge literal is a child of market, so market alone runs openMarketGUI and market
        // purge runs purgeMarketData. Only the purge branch carries the requires predicate with
        // argument 2.
        dispatcher.register(
            Commands.m_82127_("market")
                .then(Commands.m_82127_("purge")
                    .requires(source -> source.m_6761_(2))
                    .executes(MarketCommand::purgeMarketData)
                )
                .executes(MarketCommand::openMarketGUI)
        );
    }

    private static int openMarketGUI(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();

        // Only a ServerPlayer source gets a menu. Any other entity, or a source with no entity,
        // falls through to the error message and result 0.
        if (source.m_81373_() instanceof ServerPlayer player) {
            // The provider builds a fresh MarketMenu from the window id and the player inventory
            // each time it is used; the third lambda parameter is ignored.
            player.m_5893_(new SimpleMenuProvider(
                (id, inv, p) -> new MarketMenu(id, inv),
                Component.m_237113_("Market")
            ));
            return 1;
        }

        source.m_81352_(Component.m_237113_("Only players can use this command"));
        return 0;
    }

    private static int purgeMarketData(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();

        try {
            ServerLevel serverLevel = source.m_81372_();

            // Clear all market orders
            MarketData marketData = MarketData.get(serverLevel);
            // Orders are cleared first. If a later step throws, the catch reports failure, but the
            // stores already cleared stay cleared because nothing is rolled back.
            marketData.clearAllOrders();

            // Clear all purchases
            PurchaseData purchaseData = PurchaseData.get(serverLevel);
            purchaseData.clearAllPurchases();

            // Clear all credits
            CreditsManager creditsManager = CreditsManager.get(serverLevel);
            creditsManager.clearAllCredits();

            // Clear the market inventories of all online players
            int[] playersCleared = {0}; // Array to allow mutation in lambda
            // Only players online at this moment are visited, so the market inventories of offline
            // players keep their contents. Each slot is overwritten with ItemStack.f_41583_ one
            // index at a time.
            for (ServerPlayer player : serverLevel.m_7654_().m_6846_().m_11314_()) {
                if (MarketInventoryAttachment.hasMarketInventory(player)) {
                    MarketInventoryCapability cap = MarketInventoryAttachment.getMarketInventory(player);
                    for (int i = 0; i < cap.getSlots(); i++) {
                        cap.setStackInSlot(i, ItemStack.f_41583_);
                    }
                    // The count rises once per player that has a market inventory, not once per
                    // slot. For example, three online players of whom two have one yields 2.
                    playersCleared[0]++;
                }
            }

            // The summary is supplied lazily and puts each cleared store on its own gray line,
            // ending with the player count from the loop above.
            source.m_288197_(() -> Component.m_237113_("✓ Marketplace data purged successfully!")
                .m_130940_(ChatFormatting.GREEN)
                .m_7220_(Component.m_237113_("\n  - Orders cleared").m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_("\n  - Purchases cleared").m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_("\n  - Credits cleared").m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_("\n  - Player market inventories cleared (" + playersCleared[0] + " players)").m_130940_(ChatFormatting.GRAY)),
                true);

            return 1;
        } catch (Exception e) {
            // Any exception from the four purge steps lands here. If its message is null, string
            // concatenation makes the red text end with null.
            source.m_81352_(Component.m_237113_("Failed to purge marketplace data: " + e.getMessage())
                .m_130940_(ChatFormatting.RED));
            return 0;
        }
    }
}
