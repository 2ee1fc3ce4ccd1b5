// Stand-in for Brigadier's CommandDispatcher, written from the mod's calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Holds the command tree; parses a line against it and runs the command it names. */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /**
     * Runs one command line (without the leading slash) for the source and returns the command's
     * result. Nodes whose requirement fails for the source are treated as absent.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Parsed<S> parsed = parse(root, reader, source, new HashMap<>());
        if (parsed.cursor < input.length()) {
            if (parsed.errors.size() == 1) {
                throw parsed.errors.get(0);
            }
            throw new CommandSyntaxException(new LiteralMessage(parsed.node == root
                ? "Unknown or incomplete command, see below for error"
                : "Incorrect argument for command"), input, parsed.cursor);
        }
        Command<S> command = parsed.node.getCommand();
        if (parsed.node == root || command == null) {
            throw new CommandSyntaxException(
                new LiteralMessage("Unknown or incomplete command, see below for error"), input, parsed.cursor);
        }
        return command.run(new CommandContext<>(source, input, parsed.arguments));
    }

    /** Where parsing stopped: the last node read, its arguments, the cursor and the errors of the next level. */
    private record Parsed<S>(CommandNode<S> node, Map<String, Object> arguments, int cursor,
                             List<CommandSyntaxException> errors) {
    }

    /**
     * Unlike Brigadier, which keeps every branch that parses and sorts them, this takes the first
     * child that reads to the line's end, else the first that read a node; redirects and forks are
     * not followed.
     */
    private Parsed<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments) {
        int start = reader.getCursor();
        List<CommandSyntaxException> errors = new ArrayList<>();
        Parsed<S> best = null;
        // Every usable literal and then every argument child is tried; Brigadier tries only the
        // literal equal to the next word, and arguments only when none matches.
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            reader.setCursor(start);
            Map<String, Object> childArguments = new HashMap<>(arguments);
            try {
                if (!child.parse(reader, childArguments)) {
                    continue;
                }
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException(new LiteralMessage(
                        "Expected whitespace to end one argument, but found trailing data"),
                        reader.getString(), reader.getCursor());
                }
            } catch (CommandSyntaxException e) {
                errors.add(e);
                continue;
            }
            Parsed<S> result;
            if (reader.canRead(2)) {
                reader.skip();
                result = parse(child, reader, source, childArguments);
            } else {
                result = new Parsed<>(child, childArguments, reader.getCursor(), List.of());
            }
            if (result.cursor == reader.getString().length()) {
                return result;
            }
            if (best == null) {
                best = result;
            }
        }
        reader.setCursor(start);
        return best != null ? best : new Parsed<>(node, arguments, start, errors);
    }
}
