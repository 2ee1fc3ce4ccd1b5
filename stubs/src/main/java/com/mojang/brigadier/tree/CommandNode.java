// Stand-in for Brigadier's CommandNode, written from the mod's calls.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** One node of the command tree: a literal word or a typed argument, with children. */
public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final Predicate<S> requirement;
    private Command<S> command;

    protected CommandNode(Command<S> command, Predicate<S> requirement) {
        this.command = command;
        this.requirement = requirement;
    }

    public abstract String getName();

    /**
     * Reads this node's text at the reader's cursor. Returns false when a literal does not match;
     * an argument that cannot be read throws.
     */
    public abstract boolean parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException;

    public Command<S> getCommand() {
        return command;
    }

    public Predicate<S> getRequirement() {
        return requirement;
    }

    /** A node whose requirement fails is hidden from that source. */
    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public CommandNode<S> getChild(String name) {
        return children.get(name);
    }

    /** Literal children first, then argument children, each in registration order. */
    public Collection<CommandNode<S>> getChildren() {
        List<CommandNode<S>> result = new ArrayList<>();
        for (CommandNode<S> child : children.values()) {
            if (child instanceof LiteralCommandNode) {
                result.add(child);
            }
        }
        for (CommandNode<S> child : children.values()) {
            if (!(child instanceof LiteralCommandNode)) {
                result.add(child);
            }
        }
        return result;
    }

    /** Adds a child; a child of the same name is merged into the existing one. */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> existing = children.get(node.getName());
        if (existing == null) {
            children.put(node.getName(), node);
            return;
        }
        if (node.command != null) {
            existing.command = node.command;
        }
        for (CommandNode<S> grandChild : node.getChildren()) {
            existing.addChild(grandChild);
        }
    }
}
