// Stand-in: Brigadier's parsed command, with the source and the arguments by name.
package com.mojang.brigadier.context;

import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, Object> arguments;

    public CommandContext(S source, String input, Map<String, Object> arguments) {
        this.source = source;
        this.input = input;
        this.arguments = arguments;
    }

    public S getSource() { return source; }
    public String getInput() { return input; }

    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        if (value == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        // Unlike Brigadier, which throws here, a Number value passes for any asked type and fails
        // later as ClassCastException.
        if (!type.isInstance(value) && !(type.isPrimitive() || value instanceof Number)) {
            throw new IllegalArgumentException("Argument '" + name + "' is " + value.getClass() + ", not " + type);
        }
        @SuppressWarnings("unchecked") V v = (V) value;
        return v;
    }
}
