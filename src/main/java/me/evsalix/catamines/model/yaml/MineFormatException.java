/*
 * Carries every problem found in one file, so callers can list them all instead of only the
 * first. The message names the file and joins the problems.
 */
package me.evsalix.catamines.model.yaml;

import java.util.List;

/**
 * A mine, config or rules file that can't be used, with the "path: message" problems found in it.
 */
public final class MineFormatException extends Exception {

    private final List<String> problems;

    /** @param fileName the file as shown to users, for example "demo.yml" */
    public MineFormatException(String fileName, List<String> problems) {
        super(fileName + ": " + String.join("; ", problems));
        this.problems = List.copyOf(problems);
    }

    public List<String> getProblems() {
        return problems;
    }
}
