package com.example.examplemod;

import com.example.examplemod.capability.MarketInventoryAttachment;
import com.example.examplemod.capability.MarketInventoryCapability;
import com.example.examplemod.marketplace.MarketCommand;
import com.example.examplemod.network.NetworkHandler;
import com.example.examplemod.network.SyncCreditsS2C;
import com.example.examplemod.server.MarketMenu;
import com.example.examplemod.trade.TradeManager;
import com.example.examplemod.util.ItemStackIdentity;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.logging.LogUtils;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Main entry point for Swell's Marketplace mod.
 * 
 * <p>This mod provides a marketplace system for Minecraft 1.20.1.
 * It includes:
 * <ul>
 * <li>Persistent credit economy system</li>
 * <li>Market inventory preserved through death</li>
 * <li>Trade sessions managed by the TradeManager</li>
 * <li>Network synchronization between client and server</li>
 * </ul>
 * 
 * <p><strong>Initialization:</strong> Registers menu types, capabilities, and network handlers.
 * All event handlers are registered in the constructor.
 * 
 * <p><strong>Server Lifecycle:</strong> Loads rewards configuration on startup.
 */
@Mod(ExampleMod.MOD_ID)
public class ExampleMod {

    /**
     * Also the namespace of the market menu registration and of the datapack path that
     * rewards.json is read from.
     */
    public static final String MOD_ID = "swells_marketplace";
    public static final String PROTOCOL_VERSION = "1.3.0";
    private static final Logger LOGGER = LogUtils.getLogger();

    public static final DeferredRegister<MenuType<?>> MENU_TYPES = DeferredRegister.create(ForgeRegistries.MENU_TYPES, MOD_ID);
    /**
     * The supplier only resolves after MENU_TYPES has been registered on the mod bus in the
     * constructor and registry events have run.
     */
    public static final Supplier<MenuType<MarketMenu>> MARKET_MENU = 
        MENU_TYPES.register("market_menu", () -> new MenuType<>(MarketMenu::new, FeatureFlags.f_244280_.m_247355_()));

    /**
     * Constructor initializes the mod and registers all event handlers and systems.
     * 
     * <p>Registration happens in this order:
     * <ol>
     * <li>Menu types via DeferredRegister</li>
     * <li>Capabilities via mod event bus</li>
     * <li>Network packets</li>
     * <li>Event handlers on MinecraftForge.EVENT_BUS</li>
     * </ol>
     */
    public ExampleMod() {
        LOGGER.info("=== MARKETPLACE CREDITS MOD STARTING UP ===");
        LOGGER.info("Version: " + PROTOCOL_VERSION);
        LOGGER.info("NeoForge: 47.1.x");
        LOGGER.info("Minecraft: 1.20.1");
        
        // The mod bus carries registration and capability events. Game events go on
        // MinecraftForge.EVENT_BUS further down.
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();

        // Register menu types
        MENU_TYPES.register(modEventBus);
        
        // Register capabilities
        modEventBus.addListener(this::registerCapabilities);

        // Register network packets
        NetworkHandler.register();

        // Register server events on Forge's main bus
        CreditsEventHandler creditsEventHandler = new CreditsEventHandler();
        LOGGER.info("Created CreditsEventHandler: " + creditsEventHandler.getClass().getName());
        // The handler's @SubscribeEvent methods are non-static, so an instance is registered
        // rather than the class.
        MinecraftForge.EVENT_BUS.register(creditsEventHandler);
        LOGGER.info("Registered CreditsEventHandler to MinecraftForge.EVENT_BUS");
        // Registers this instance's non-static subscribers: lifecycle, commands, clone, login,
        // logout and tick. The capability listener stays on the mod bus.
        MinecraftForge.EVENT_BUS.register(this);

        LOGGER.info("Mod initialization complete");
    }


    private void registerCapabilities(RegisterCapabilitiesEvent event) {
        MarketInventoryAttachment.registerCapability(event);
    }

    /**
     * Loads rewards configuration when the server starts.
     * 
     * <p>This event is fired before the server is ready to accept connections,
     * ensuring all players have access to the rewards configuration immediately.
     * 
     * @param event The server starting event
     * @see RewardsConfig#load()
     */
    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        // Rewards are read before players can join, so kill and mining payouts use the datapack
        // values from the first event.
        RewardsConfig.load();
    }

    /**
     * Handles server shutdown by cleaning up all active trade sessions and listings.
     * 
     * <p>The cleanup itself is delegated to {@link TradeManager#handleServerShutdown}
     * using the overworld level. Errors are logged and do not stop the shutdown.
     * 
     * @param event The server stopping event providing access to cleanup resources
     */
    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        LOGGER.info("Server stopping - cleaning up all trade sessions and listings");
        try {
            // Get the overworld level to access the TradeManager
            var overworld = event.getServer().m_129783_();
            if (overworld != null) {
                TradeManager.handleServerShutdown(overworld);
            }
        } catch (Exception e) {
            // Caught so a failed cleanup is logged and the rest of the server shutdown still runs.
            LOGGER.error("Error during trade cleanup on server shutdown: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Registers all mod commands with the command dispatcher.
     * 
     * <p>It registers:
     * <ul>
     * <li><strong>/credits</strong> - View your own credits</li>
     * <li><strong>/credits add</strong> - Admin command to grant credits to players</li>
     * <li><strong>/marketdebug</strong> - Admin command to control debug logging</li>
     * <li>The commands provided by {@link MarketCommand}</li>
     * </ul>
     * 
     * @param event The command registration event
     */
    @SubscribeEvent
    public void registerCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(
            Commands.m_82127_("credits")
                .then(Commands.m_82127_("add")
                    .requires(source -> source.m_6761_(2))
                    .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("amount", LongArgumentType.longArg(1))
                            .executes(context -> {
                                ServerPlayer target = EntityArgument.m_91474_(context, "player");
                                long amount = LongArgumentType.getLong(context, "amount");
                                // The wallet comes from the level returned by target.m_284548_().
                                // A target in another dimension is credited there, not in the
                                // overworld.
                                CreditsManager manager = CreditsManager.get(target.m_284548_());
                                manager.addCredits(target.m_20148_(), amount);
                                
                                // Get the new balance from the same manager instance
                                long newBalance = manager.getCredits(target.m_20148_());
                                
                                context.getSource().m_288197_(() -> 
                                    Component.m_237113_("Added " + amount + " credits to " + target.m_7755_().getString())
                                        .m_130940_(ChatFormatting.GREEN)
                                        .m_7220_(Component.m_237113_(" (new balance: " + newBalance + ")")
                                            .m_130940_(ChatFormatting.GRAY)), true);
                                
                                // Sync the new balance to the target's client
                                NetworkHandler.sendToPlayer(target, new SyncCreditsS2C(newBalance));
                                
                                return 1;
                            })
                        )
                    )
                )
                .executes(context -> {
                    // Bare /credits has no permission check. The balance shown is for the sender's
                    // current level only.
                    ServerPlayer player = context.getSource().m_81375_();
                    long credits = CreditsManager.get(player.m_284548_()).getCredits(player.m_20148_());
                    context.getSource().m_288197_(() -> Component.m_237113_("You have " + credits + " credits."), false);
                    return 1;
                })
        );

        // Permission level 2 gates every marketdebug subcommand. For /credits only the add branch
        // is gated.
        event.getDispatcher().register(
            Commands.m_82127_("marketdebug")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("identity")
                    .then(Commands.m_82127_("on")
                        .executes(context -> {
                            // A static switch on ItemStackIdentity, so it affects logging for
                            // every player at once.
                            ItemStackIdentity.setDebugEnabled(true);
                            context.getSource().m_288197_(() ->
                                Component.m_237113_("Item identity debug logging ENABLED")
                                    .m_130940_(ChatFormatting.GREEN), true);
                            return 1;
                        })
                    )
                    .then(Commands.m_82127_("off")
                        .executes(context -> {
                            ItemStackIdentity.setDebugEnabled(false);
                            context.getSource().m_288197_(() ->
                                Component.m_237113_("Item identity debug logging DISABLED")
                                    .m_130940_(ChatFormatting.YELLOW), true);
                            return 1;
                        })
                    )
                )
        );

        // Register market command
        MarketCommand.register(event.getDispatcher());
    }

    /**
     * Preserves market inventory when a player entity is cloned, e.g. on respawn after death.
     * 
     * <p>The method copies all items from the old player's market inventory to their new
     * player instance, ensuring they don't lose items on death.
     * 
     * <p><strong>Important:</strong> The original player's capabilities must be revived
     * before accessing them, and are invalidated again afterward.
     * 
     * @param event The player clone event
     */
    @SubscribeEvent
    public void onPlayerClone(PlayerEvent.Clone event) {
        Player original = event.getOriginal();
        Player clone = event.getEntity();
        
        // Without reviving first, the old entity's capabilities are unavailable and the copy below
        // finds no inventory.
        original.reviveCaps();
        
        // PlayerEvent.Clone also fires on returning from the End, not only after death. The copy
        // runs in both cases.
        if (MarketInventoryCapability.hasMarketInventory(original)) {
            MarketInventoryCapability origInv = MarketInventoryCapability.getMarketInventory(original);
            MarketInventoryCapability cloneInv = MarketInventoryCapability.getMarketInventory(clone);
            
            if (origInv != null && cloneInv != null) {
                // Loop bounds come from the original inventory, so the clone's inventory must have
                // at least as many slots.
                for (int i = 0; i < origInv.getSlots(); i++) {
                    ItemStack stack = origInv.getStackInSlot(i).m_41777_();
                    cloneInv.setStackInSlot(i, stack);
                }
                LOGGER.info("Preserved market inventory for player " + clone.m_7755_().getString() + " through death");
            }
        }
        
        // Invalidated again so the old entity's capabilities do not stay live after the copy.
        original.invalidateCaps();
    }

    /**
     * Syncs the player's credit balance to the client when they log in.
     */
    @SubscribeEvent
    public void onPlayerLogin(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event) {
        Player player = event.getEntity();
        if (player instanceof ServerPlayer serverPlayer && !player.m_9236_().f_46443_) {
            try {
                ServerLevel level = serverPlayer.m_284548_();
                CreditsManager creditsManager = CreditsManager.get(level);
                // Read from the level the player logs in to, so the client sees that dimension's
                // wallet.
                long credits = creditsManager.getCredits(serverPlayer.m_20148_());
                
                LOGGER.info("Player {} logged in with {} credits", player.m_7755_().getString(), credits);
                
                // Send credits sync packet
                NetworkHandler.sendToPlayer(serverPlayer, new SyncCreditsS2C(credits));
                LOGGER.info("Sent SyncCreditsS2C packet to {}", player.m_7755_().getString());
            } catch (Exception e) {
                LOGGER.error("Failed to sync credits on player login: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles cleanup when a player disconnects from the server.
     * 
     * <p>Any trade session of the player is cleaned up via
     * {@link TradeManager#handlePlayerDisconnect}. Errors are logged.
     * 
     * @param event The player logged out event
     */
    @SubscribeEvent
    public void onPlayerLogout(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        Player player = event.getEntity();
        if (player instanceof ServerPlayer serverPlayer && !player.m_9236_().f_46443_) {
            try {
                // Clean up trade session if player was trading
                com.example.examplemod.trade.TradeManager.handlePlayerDisconnect(serverPlayer);
                LOGGER.info("Handled trade session cleanup for disconnecting player {}", player.m_7755_().getString());
            } catch (Exception e) {
                LOGGER.error("Failed to handle trade session cleanup on player logout: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // ServerTickEvent fires at both START and END. Filtering on END runs the trade tick once
        // per server tick.
        if (event.phase != TickEvent.Phase.END) return;
        
        try {
            var overworld = event.getServer().m_129783_();
            if (overworld != null) {
                TradeManager.get(overworld).tick();
            }
        } catch (Exception e) {
            // Caught on each tick, so one failure is logged and the next tick still runs.
            LOGGER.error("Error in trade manager tick: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
