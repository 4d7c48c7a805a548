// Stand-in for Mojang's brigadier CommandDispatcher: the command tree; parses input against it and runs the matched command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    public static final char ARGUMENT_SEPARATOR_CHAR = ' ';

    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> build = command.build();
        root.addChild(build);
        return build;
    }

    public RootCommandNode<S> getRoot() { return root; }

    /** Parses the input as the source and runs the command it reaches; its result, or the parse error. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Parse<S> parse = parseNodes(root, reader, new CommandContextBuilder<>(source));
        if (parse.reader.canRead()) {
            if (parse.exceptions.size() == 1) throw parse.exceptions.values().iterator().next();
            if (parse.context.isEmpty()) throw new CommandSyntaxException("Unknown command", input, parse.reader.getCursor());
            throw new CommandSyntaxException("Incorrect argument for command", input, parse.reader.getCursor());
        }
        Command<S> command = parse.context.getCommand();
        if (command == null) throw new CommandSyntaxException("Unknown command", input, parse.reader.getCursor());
        return command.run(parse.context.build(input));
    }

    /**
     * Tries each relevant child the source may use; of the paths that parse, one that reads the whole
     * input without errors wins. With none, the errors met at this level are returned.
     */
    private Parse<S> parseNodes(CommandNode<S> node, StringReader originalReader, CommandContextBuilder<S> contextSoFar) {
        S source = contextSoFar.getSource();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<Parse<S>> potentials = new ArrayList<>();
        int cursor = originalReader.getCursor();

        for (CommandNode<S> child : node.getRelevantNodes(originalReader)) {
            if (!child.canUse(source)) continue;
            CommandContextBuilder<S> context = contextSoFar.copy();
            StringReader reader = new StringReader(originalReader);
            // Brigadier also catches a RuntimeException from child.parse and rethrows it as a
            // parse error; here it escapes execute.
            try {
                child.parse(reader, context);
                if (reader.canRead() && reader.peek() != ARGUMENT_SEPARATOR_CHAR) {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data",
                            reader.getString(), reader.getCursor());
                }
            } catch (CommandSyntaxException ex) {
                errors.put(child, ex);
                reader.setCursor(cursor);
                continue;
            }
            context.withCommand(child.getCommand()).withNode();
            // Brigadier follows a child's redirect at this point and then needs only one more
            // character; this stub consults no redirect and always needs two.
            if (reader.canRead(2)) {
                reader.skip();
                potentials.add(parseNodes(child, reader, context));
            } else {
                potentials.add(new Parse<>(context, reader, Map.of()));
            }
        }

        if (!potentials.isEmpty()) {
            potentials.sort(Comparator.<Parse<S>, Boolean>comparing(p -> p.reader.canRead())
                    .thenComparing(p -> !p.exceptions.isEmpty()));
            return potentials.get(0);
        }
        return new Parse<>(contextSoFar, originalReader, errors);
    }

    private record Parse<S>(CommandContextBuilder<S> context, StringReader reader, Map<CommandNode<S>, CommandSyntaxException> exceptions) {
    }
}
