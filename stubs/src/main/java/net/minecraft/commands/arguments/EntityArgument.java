// Stand-in for net.minecraft.commands.arguments.EntityArgument, written from the mod's calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/** A player argument: reads a player name; the player is looked up when the command runs. */
public class EntityArgument implements ArgumentType<String> {
    private EntityArgument() {
    }

    public static EntityArgument m_91466_() {
        return new EntityArgument();
    }

    /** The online player named by the argument; throws "No player was found" when none is. */
    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name)
        throws CommandSyntaxException {
        String playerName = context.getArgument(name, String.class);
        ServerPlayer player = context.getSource().getServer().m_6846_().getPlayerByName(playerName);
        if (player == null) {
            throw new CommandSyntaxException(new LiteralMessage("No player was found"));
        }
        return player;
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String playerName = reader.readUnquotedString();
        if (playerName.isEmpty()) {
            throw new CommandSyntaxException(new LiteralMessage("Invalid name or UUID"), reader.getString(), start);
        }
        return playerName;
    }
}
