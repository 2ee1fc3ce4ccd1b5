// Stand-in for the game's own commands that the mod's jobs need (op, give, enchant, kill, stop) and two world actions that stand in for play (mobkill, blockbreak).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.level.BlockEvent;

/** Registers the stand-in server's own commands; each needs permission 2 or more (the console has 4). */
public final class VanillaCommands {
    private VanillaCommands() {
    }

    /** A namespaced id such as minecraft:diamond (no namespace: minecraft). */
    private static final ArgumentType<ResourceLocation> ID = reader -> {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') {
            reader.skip();
        }
        ResourceLocation id = ResourceLocation.m_135820_(reader.getString().substring(start, reader.getCursor()));
        if (id == null) {
            throw new CommandSyntaxException(new LiteralMessage("Invalid id"));
        }
        return id;
    };

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Grants level 4 to any typed name, where the game's op needs a known player profile and
        // grants the server's configured op level.
        dispatcher.register(Commands.m_82127_("op").requires(s -> s.m_6761_(3))
            .then(Commands.m_82129_("player", StringArgumentType.word()).executes(c -> {
                String name = StringArgumentType.getString(c, "player");
                c.getSource().getServer().m_6846_().setOp(name, 4);
                c.getSource().m_288197_(() -> Component.m_237113_("Made " + name + " a server operator"), true);
                return 1;
            })));
        dispatcher.register(Commands.m_82127_("give").requires(s -> s.m_6761_(2))
            .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                .then(Commands.m_82129_("item", ID)
                    .executes(c -> give(c, 1))
                    .then(Commands.m_82129_("count", LongArgumentType.longArg(1, 6400))
                        .executes(c -> give(c, (int) LongArgumentType.getLong(c, "count")))))));
        dispatcher.register(Commands.m_82127_("enchant").requires(s -> s.m_6761_(2))
            .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                .then(Commands.m_82129_("enchantment", ID)
                    .executes(c -> enchant(c, 1))
                    .then(Commands.m_82129_("level", LongArgumentType.longArg(1, 255))
                        .executes(c -> enchant(c, (int) LongArgumentType.getLong(c, "level")))))));
        dispatcher.register(Commands.m_82127_("kill").requires(s -> s.m_6761_(2))
            .then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(VanillaCommands::kill)));
        dispatcher.register(Commands.m_82127_("stop").requires(s -> s.m_6761_(4)).executes(c -> {
            c.getSource().m_288197_(() -> Component.m_237113_("Stopping the server"), true);
            c.getSource().getServer().halt();
            return 1;
        }));
        dispatcher.register(Commands.m_82127_("mobkill").requires(s -> s.m_6761_(2))
            .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                .then(Commands.m_82129_("entity_type", ID).executes(VanillaCommands::mobKill))));
        dispatcher.register(Commands.m_82127_("blockbreak").requires(s -> s.m_6761_(2))
            .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                .then(Commands.m_82129_("block", ID).executes(VanillaCommands::blockBreak))));
    }

    private static <T> T lookup(Registry<T> registry, ResourceLocation id, String what) throws CommandSyntaxException {
        T value = registry.m_6612_(id).orElse(null);
        if (value == null) {
            throw new CommandSyntaxException(new LiteralMessage("Unknown " + what + " '" + id + "'"));
        }
        return value;
    }

    private static int give(CommandContext<CommandSourceStack> c, int count) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.m_91474_(c, "player");
        Item item = lookup(BuiltInRegistries.f_257033_, c.getArgument("item", ResourceLocation.class), "item");
        ItemStack stack = new ItemStack(item, count);
        Component name = stack.m_41611_();
        for (int left = count; left > 0; ) {
            ItemStack part = new ItemStack(item, Math.min(left, item.getMaxStackSize()));
            left -= part.m_41613_();
            player.m_150109_().m_36054_(part);
            player.m_36176_(part, false);
        }
        c.getSource().m_288197_(() -> Component.m_237113_("Gave " + count + " " + name.getString() + " to "
            + player.m_36316_().getName()), true);
        return count;
    }

    private static int enchant(CommandContext<CommandSourceStack> c, int level) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.m_91474_(c, "player");
        Enchantment enchantment = lookup(BuiltInRegistries.ENCHANTMENT,
            c.getArgument("enchantment", ResourceLocation.class), "enchantment");
        Inventory inventory = player.m_150109_();
        ItemStack held = inventory.getSelected();
        if (held.m_41619_()) {
            throw new CommandSyntaxException(new LiteralMessage(player.m_36316_().getName() + " is not holding any item"));
        }
        held.enchant(enchantment, level);
        inventory.m_6596_();
        c.getSource().m_288197_(() -> Component.m_237113_("Applied enchantment " + enchantment.m_44700_(level).getString()
            + " to " + player.m_36316_().getName() + "'s item"), true);
        return 1;
    }

    /** The player dies: drops its inventory, and a new player takes its place. */
    private static int kill(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.m_91474_(c, "player");
        Inventory inventory = player.m_150109_();
        for (int i = 0; i < inventory.m_6643_(); i++) {
            player.m_36176_(inventory.m_8020_(i), true);
            inventory.m_6836_(i, ItemStack.f_41583_);
        }
        MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(player, new DamageSource(null)));
        // Respawns at once, where in the game a killed player stays dead until its client asks to
        // respawn.
        c.getSource().getServer().m_6846_().respawn(player);
        c.getSource().m_288197_(() -> Component.m_237113_("Killed " + player.m_36316_().getName()), true);
        return 1;
    }

    /**
     * Not a game command: the mob is created but never added to the level, and only
     * LivingDeathEvent is posted, with the player as source.
     */
    private static int mobKill(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.m_91474_(c, "player");
        ResourceLocation id = c.getArgument("entity_type", ResourceLocation.class);
        EntityType<?> type = EntityType.byId(id);
        Entity entity = type == null ? null : type.create(player.m_284548_());
        if (!(entity instanceof LivingEntity mob)) {
            throw new CommandSyntaxException(new LiteralMessage("Unknown entity type '" + id + "'"));
        }
        MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(mob, new DamageSource(player)));
        c.getSource().m_288197_(() -> Component.m_237113_(player.m_36316_().getName() + " killed " + type), true);
        return 1;
    }

    /**
     * Not a game command either: no block is placed or removed, only BreakEvent is posted with the
     * block's default state.
     */
    private static int blockBreak(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.m_91474_(c, "player");
        ResourceLocation id = c.getArgument("block", ResourceLocation.class);
        Block block = lookup(BuiltInRegistries.BLOCK, id, "block");
        if (block == BuiltInRegistries.BLOCK.m_7745_(new ResourceLocation("air"))) {
            throw new CommandSyntaxException(new LiteralMessage("Cannot break air"));
        }
        MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(player.m_284548_(), block.defaultBlockState(), player));
        c.getSource().m_288197_(() -> Component.m_237113_(player.m_36316_().getName() + " broke " + id), true);
        return 1;
    }
}
