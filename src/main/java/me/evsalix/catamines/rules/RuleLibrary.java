/*
 * Holds the named rule definitions read from rules.yml and their compiled forms. load resets all
 * state and parses the file, recording and logging any read problems. compiled builds a rule on
 * first request and caches it, or remembers the failure so it is not compiled again until the next
 * load. load has to run first; compileAll can follow so that every compile problem is reported up
 * front rather than on first use.
 */
package me.evsalix.catamines.rules;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import me.evsalix.catamines.model.LibraryRule;
import me.evsalix.catamines.model.yaml.MineFormatException;
import me.evsalix.catamines.model.yaml.MineReader;

import org.jetbrains.annotations.Nullable;

/**
 * The named rules of {@code rules.yml}, which other rules can call by name.
 * Each one is compiled when it is first needed and the result is kept.
 */
public final class RuleLibrary {

    private final Path file;
    private final RuleRegistry registry;
    private final Logger logger;

    /**
     * Replaced as a whole on each load; it stays empty when the file is missing or cannot be read.
     */
    private Map<String, LibraryRule> rules = Map.of();
    /**
     * Successfully compiled rules by name, cleared by load.
     */
    private final Map<String, CompiledRule> compiled = new HashMap<>();
    /**
     * Names whose compile failed, so later calls return null without recompiling or repeating the
     * warnings.
     */
    private final Set<String> failed = new HashSet<>();
    /**
     * Problems from reading and compiling, each prefixed with "rules.yml: ".
     */
    private final List<String> problems = new ArrayList<>();

    public RuleLibrary(final Path file, final RuleRegistry registry, final Logger logger) {
        this.file = file;
        this.registry = registry;
        this.logger = logger;
    }

    /** Loads {@code rules.yml}. A missing file is not a problem: there are no named rules. */
    public void load() {
        // State is cleared before the existence check, so a reload with the file removed leaves no
        // rules and no stale compiled entries.
        this.rules = Map.of();
        this.compiled.clear();
        this.failed.clear();
        this.problems.clear();
        if (!Files.exists(this.file)) {
            return;
        }
        try {
            this.rules = MineReader.readLibrary(Files.readString(this.file, StandardCharsets.UTF_8));
        } catch (final MineFormatException e) {
            // A format error can report several problems; each one is kept separately.
            e.getProblems().forEach(p -> this.problems.add("rules.yml: " + p));
        } catch (final IOException e) {
            this.problems.add("rules.yml: " + e.getMessage());
        }
        // Only read problems are logged here; compile problems are logged by compiled() as they
        // are found.
        this.problems.forEach(this.logger::warning);
    }

    /** Compiles every definition now, so their problems are reported. */
    public void compileAll() {
        // Each call fills the cache or the failed set, so later calls are lookups only.
        this.rules.keySet().forEach(this::compiled);
    }

    public List<String> problems() {
        return List.copyOf(this.problems);
    }

    @Nullable
    public LibraryRule get(final String name) {
        return this.rules.get(name);
    }

    public List<String> names() {
        return List.copyOf(this.rules.keySet());
    }

    /**
     * The runnable form of a definition, compiled at most once per load; {@code null} when there
     * is no such rule or it failed to compile.
     */
    @Nullable
    public CompiledRule compiled(final String name) {
        CompiledRule already = this.compiled.get(name);
        // Compiles only when the rule is not cached, is defined and has not failed before.
        if (already == null && this.rules.containsKey(name) && !this.failed.contains(name)) {
            final List<String> found = new ArrayList<>();
            already = CompiledRules.compileRule(this.rules.get(name).rule(), "rules.yml: " + name, this.registry, this.logger, found);
            // Any reported problem counts as failure even when a rule was returned, so a rule with
            // problems is never cached or run.
            if (already != null && found.isEmpty()) {
                this.compiled.put(name, already);
            } else {
                this.failed.add(name);
                found.forEach(p -> {
                    this.problems.add(p);
                    this.logger.warning(p);
                });
                // Returns null now; the failed set makes later calls return null as well, until
                // the next load.
                return null;
            }
        }
        return already;
    }
}
