// Stand-in: Brigadier's list of tab completions.
package com.mojang.brigadier.suggestion;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Holds plain strings here; Brigadier's getList gives Suggestion objects with ranges.
 */
public record Suggestions(List<String> getList) {
    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(new Suggestions(List.of()));
    }
}
