// Stand-in for Skript's SyntaxRegistry: registered syntax infos, by kind.
package org.skriptlang.skript.registration;

import ch.njol.skript.lang.Condition;
import ch.njol.skript.lang.Effect;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SyntaxRegistry {
    /** A kind of syntax. */
    public record Key<I extends SyntaxInfo<?>>(String name) {}

    public static final Key<SyntaxInfo<? extends Effect>> EFFECT = new Key<>("effect");
    public static final Key<DefaultSyntaxInfos.Expression<?, ?>> EXPRESSION = new Key<>("expression");
    public static final Key<SyntaxInfo<? extends Condition>> CONDITION = new Key<>("condition");

    private final Map<Key<?>, List<SyntaxInfo<?>>> infos = new ConcurrentHashMap<>();

    public <I extends SyntaxInfo<?>> void register(Key<I> key, I info) {
        infos.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(info);
    }

    @SuppressWarnings("unchecked")
    public <I extends SyntaxInfo<?>> Collection<I> syntaxes(Key<I> key) {
        // Returns the stored list itself, open to changes; Skript's registry hands out an
        // unmodifiable collection.
        return (Collection<I>) (Collection<?>) infos.getOrDefault(key, List.of());
    }
}
