// Stand-in for WorldGuard's FlagContext: the input text (and objects such as the region) a flag parses.
package com.sk89q.worldguard.protection.flags;

import java.util.HashMap;
import java.util.Map;

public final class FlagContext {
    private final String input;
    private final Map<String, Object> objects;

    private FlagContext(String input, Map<String, Object> objects) {
        this.input = input;
        this.objects = objects;
    }

    public static Builder create() { return new Builder(); }

    public String getUserInput() { return input; }

    public Object get(String name) { return objects.get(name); }

    public static final class Builder {
        private String input = "";
        private final Map<String, Object> objects = new HashMap<>();

        public Builder setInput(String input) { this.input = input; return this; }

        public Builder setObject(String name, Object value) { objects.put(name, value); return this; }

        public FlagContext build() { return new FlagContext(input.trim(), Map.copyOf(objects)); }
    }
}
