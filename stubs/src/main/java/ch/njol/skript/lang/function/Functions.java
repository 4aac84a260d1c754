// Stand-in for Skript's function registry.
package ch.njol.skript.lang.function;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Functions {
    private static final Map<String, Function<?>> GLOBAL = new ConcurrentHashMap<>();

    private Functions() {}

    public static void register(Function<?> function) { GLOBAL.put(function.signature().name(), function); }

    public static Function<?> getGlobalFunction(String name) { return GLOBAL.get(name); }
}
