// Stand-in for Brigadier's CommandDispatcher: runs and completes space-separated command lines.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final Map<String, LiteralCommandNode<S>> roots = new HashMap<>();

    /** Makes the tree reachable under the label; called for the node's literal and each alias. */
    public void register(String label, LiteralCommandNode<S> node) {
        // Brigadier's register takes a builder and files the node under its own literal. Aliases
        // there are redirect nodes, not extra keys.
        roots.put(label, node);
    }

    public boolean has(String label) {
        return roots.containsKey(label);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        String[] tokens = input.split(" ", -1);
        Map<String, Object> args = new HashMap<>();
        CommandNode<S> node = walk(tokens, tokens.length, source, args);
        if (node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command");
        return node.getCommand().run(new CommandContext<>(source, args));
    }

    /** Completions for the last token (empty after a trailing space); the first is completed against labels. */
    public List<String> suggest(String input, S source) {
        // Returns plain strings at once, whereas Brigadier's getCompletionSuggestions gives a
        // CompletableFuture of Suggestions.
        String[] tokens = input.split(" ", -1);
        String last = tokens[tokens.length - 1];
        List<String> out = new ArrayList<>();
        if (tokens.length == 1) {
            roots.forEach((label, root) -> {
                if (label.startsWith(last) && root.canUse(source)) out.add(label);
            });
            return out;
        }
        Map<String, Object> args = new HashMap<>();
        try {
            CommandNode<S> node = walk(tokens, tokens.length - 1, source, args);
            for (CommandNode<S> child : node.getChildren()) {
                if (!child.canUse(source)) continue;
                if (child instanceof LiteralCommandNode<S> lit) {
                    if (lit.getLiteral().startsWith(last)) out.add(lit.getLiteral());
                } else if (child instanceof ArgumentCommandNode<S, ?> arg && arg.getCustomSuggestions() != null) {
                    SuggestionProvider<S> provider = arg.getCustomSuggestions();
                    out.addAll(provider.getSuggestions(new CommandContext<>(source, args),
                            new SuggestionsBuilder(last)).join().list());
                }
            }
        } catch (CommandSyntaxException e) {
            // an unparsable line has no completions
        }
        return out;
    }

    /** Follows tokens[1..end) from the root named by tokens[0], storing parsed arguments in args. */
    private CommandNode<S> walk(String[] tokens, int end, S source, Map<String, Object> args)
            throws CommandSyntaxException {
        CommandNode<S> node = roots.get(tokens[0]);
        if (node == null || !node.canUse(source)) throw new CommandSyntaxException("Unknown command: " + tokens[0]);
        for (int i = 1; i < end; i++) {
            CommandNode<S> next = null;
            for (CommandNode<S> child : node.getChildren())
                if (child instanceof LiteralCommandNode<S> lit && lit.getLiteral().equals(tokens[i])
                        && child.canUse(source)) next = child;
            // Literals win; otherwise the first usable argument child takes the token.
            for (CommandNode<S> child : node.getChildren()) {
                if (next != null) break;
                if (!(child instanceof ArgumentCommandNode<S, ?> arg) || !child.canUse(source)) continue;
                boolean greedy = arg.getType().greedy();
                String token = greedy ? String.join(" ", Arrays.copyOfRange(tokens, i, end)) : tokens[i];
                // A parse error here ends the walk at once, whereas Brigadier tries the remaining
                // argument children first.
                args.put(arg.getName(), arg.getType().parse(token));
                if (greedy) i = end - 1;
                next = child;
            }
            if (next == null) throw new CommandSyntaxException("Incorrect argument for command");
            node = next;
        }
        return node;
    }
}
