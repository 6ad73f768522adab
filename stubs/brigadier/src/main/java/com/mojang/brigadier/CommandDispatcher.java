// Stands in for Brigadier's com.mojang.brigadier.CommandDispatcher: registers literal command
// trees and executes a line of words against them for a source, honouring each node's
// requirement. Only literal words; no arguments, suggestions or redirects.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommandDispatcher<S> {
    private static final SimpleCommandExceptionType UNKNOWN =
            new SimpleCommandExceptionType(new LiteralMessage("Unknown or incomplete command"));

    // Registered from other threads than the one executing, so a concurrent map.
    private final Map<String, LiteralArgumentBuilder<S>> roots = new ConcurrentHashMap<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.put(command.getLiteral(), command);
    }

    /** Follows the words down the tree; a node the source may not use is as good as absent. */
    public int execute(String input, S source) throws CommandSyntaxException {
        String[] words = input.trim().split(" +");
        ArgumentBuilder<S, ?> node = roots.get(words[0]);
        for (int i = 1; node != null && i < words.length; i++) {
            if (!node.getRequirement().test(source)) node = null;
            else node = child(node, words[i]);
        }
        if (node == null || !node.getRequirement().test(source) || node.getCommand() == null) throw UNKNOWN.create();
        return node.getCommand().run(new CommandContext<>(source));
    }

    private ArgumentBuilder<S, ?> child(ArgumentBuilder<S, ?> node, String word) {
        for (ArgumentBuilder<S, ?> child : node.getArguments()) {
            if (child instanceof LiteralArgumentBuilder && ((LiteralArgumentBuilder<S>) child).getLiteral().equals(word)) return child;
        }
        return null;
    }
}
