/*
 * Merges config keys that a bundled YAML text has into a user's YAML text while keeping every user
 * line as it is. `addMissing` first checks that the user text is valid YAML. `Doc.parse` then
 * turns each text into a tree of key lines matched by `KEY`. `merge` walks the bundled tree
 * against the user tree and queues each missing key's whole block, comments included, keyed by the
 * user line it must precede. The output is rebuilt by interleaving those queued blocks with the
 * original user lines.
 */
package me.evsalix.catamines.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Comment-preserving updates for the bundled config files. When the plugin ships
 * a config key the server's file doesn't have yet, that key gets inserted into the
 * user's file along with the comments written above it in the bundled file;
 * every existing line is kept.
 */
public final class ConfigFiles {

    /** A {@code key:} line in a block-style YAML file. */
    private static final Pattern KEY = Pattern.compile("^( *)(\"[^\"]*\"|'[^']*'|[^\\s#'\"\\-][^:#]*?|-[^\\s:#][^:#]*?)\\s*:(\\s.*)?$");

    private ConfigFiles() {
    }

    /** The result of {@link #addMissing}: the file to write back, and what was added. */
    public record Update(String yaml, List<String> added) {

        /**
         * True when at least one key was inserted.
         */
        public boolean changed() {
            return !added.isEmpty();
        }
    }

    /**
     * Merges the keys {@code bundledYaml} has and {@code userYaml} doesn't into
     * the user's file. The user's YAML must be valid before anything changes.
     * A key is inserted where the bundled file has it, at its level, unless a
     * user-owned section holds it.
     *
     * @param userOwned dotted-key sections the user owns, so keys the plugin
     *                  ships into them are left out
     */
    public static Update addMissing(final String bundledYaml, final String userYaml,
                                    final Set<String> userOwned) {
        // SnakeYAML throws on invalid input, so a broken user file aborts here before anything is
        // merged. The loaded value itself is discarded.
        new Yaml(new SafeConstructor(new LoaderOptions())).load(userYaml);

        final Doc bundled = Doc.parse(bundledYaml);
        final Doc user = Doc.parse(userYaml);
        // Maps a user line index to the text placed before that line; index `lines.size()` means
        // the end of the file. Several missing keys that land at the same spot are appended in
        // bundled order.
        final TreeMap<Integer, StringBuilder> inserts = new TreeMap<>();
        final List<String> added = new ArrayList<>();

        merge(bundled, bundled.root, user, user.root, "", userOwned, inserts, added);

        // Returning the untouched input keeps its original line endings. A rebuilt file uses `\n`
        // only, because `parse` strips `\r`.
        if (added.isEmpty()) {
            return new Update(userYaml, List.of());
        }

        final StringBuilder out = new StringBuilder();
        // The loop runs one step past the last line so that inserts at the end of the file are
        // still emitted.
        for (int i = 0; i <= user.lines.size(); i++) {
            final StringBuilder insert = inserts.get(i);
            if (insert != null) out.append(insert);
            if (i < user.lines.size()) out.append(user.lines.get(i)).append('\n');
        }
        return new Update(out.toString(), List.copyOf(added));
    }

    private static void merge(final Doc bundled, final Node from, final Doc user, final Node into,
                              final String prefix, final Set<String> userOwned,
                              final TreeMap<Integer, StringBuilder> inserts, final List<String> added) {
        // New children take the indent of the user's existing first child. Failing that, they go
        // two columns deeper than the section key, or at 0 at the root. Example: an empty user
        // section at indent 4 gives 6.
        final int childIndent = into.children.isEmpty()
                ? (into == user.root ? 0 : into.indent + 2)
                : into.children.get(0).indent;

        for (int i = 0; i < from.children.size(); i++) {
            final Node child = from.children.get(i);
            final String path = prefix.isEmpty() ? child.key : prefix + "." + child.key;
            final Node own = into.child(child.key);

            if (own == null) {
                // Missing: copy its block (comments included) in at this level.
                // Insert right after the nearest earlier sibling the user has,
                // or at the start of the section if there is none.
                int at = into == user.root ? 0 : into.line + 1;
                for (int j = i - 1; j >= 0; j--) {
                    final Node before = into.child(from.children.get(j).key);
                    if (before != null) {
                        // `end` stops before the comments of the next key at the same or a
                        // shallower indent. The new block therefore sits between the sibling and
                        // those comments.
                        at = before.end;
                        break;
                    }
                }
                final StringBuilder text = inserts.computeIfAbsent(at, k -> new StringBuilder());
                // Example: a bundled child at indent 2 with `childIndent` 4 gives shift 2, so
                // every copied line gains two spaces.
                final int shift = childIndent - child.indent;
                for (int line = child.start; line < child.end; line++) {
                    text.append(reindent(bundled.lines.get(line), shift)).append('\n');
                }
                added.add(path);
            } else if (!own.inline && !child.children.isEmpty() && !userOwned.contains(path)) {
                merge(bundled, child, user, own, path, userOwned, inserts, added);
            }
        }
    }

    /**
     * A positive shift prefixes spaces but leaves blank lines alone. A negative shift strips at
     * most `-shift` leading spaces, fewer if the line has fewer. Example: shift -2 turns "   x"
     * into " x" and " # c" into "# c".
     */
    private static String reindent(final String line, final int shift) {
        if (shift > 0 && !line.isBlank()) return " ".repeat(shift) + line;
        if (shift < 0) {
            int spaces = 0;
            while (spaces < line.length() && spaces < -shift && line.charAt(spaces) == ' ') {
                spaces++;
            }
            return line.substring(spaces);
        }
        return line;
    }

    /**
     * One key line. `start` and `end` form a half-open line range that covers the comments and
     * blanks pulled in above the key and everything down to the next key at the same or a
     * shallower indent.
     */
    private static final class Node {
        final String key;
        final int indent;
        final int line;
        /**
         * True when something other than a comment follows the colon, such as `a: 1` or `a: {}`.
         * Such keys are never merged into.
         */
        final boolean inline;
        int start;
        int end;
        final List<Node> children = new ArrayList<>();

        Node(final String key, final int indent, final int line, final boolean inline) {
            this.key = key;
            this.indent = indent;
            this.line = line;
            this.inline = inline;
        }

        /**
         * Returns the first child with an equal key, or null.
         */
        Node child(final String key) {
            for (final Node child : children) {
                if (child.key.equals(key)) return child;
            }
            return null;
        }
    }

    private static final class Doc {
        final List<String> lines;
        final Node root;

        private Doc(final List<String> lines, final Node root) {
            this.lines = lines;
            this.root = root;
        }

        static Doc parse(final String yaml) {
            // The `-1` limit keeps trailing empty strings; the one produced by a final newline is
            // then dropped. Example: "a: 1\n" becomes ["a: 1"].
            final List<String> lines = new ArrayList<>(List.of(yaml.replace("\r", "").split("\n", -1)));
            if (!lines.isEmpty() && lines.getLast().isEmpty()) lines.removeLast();

            // The root has indent -1, so every key with indent 0 or more nests under it.
            final Node root = new Node("", -1, -1, false);
            root.end = lines.size();
            final List<Node> stack = new ArrayList<>(List.of(root));
            final List<Node> all = new ArrayList<>();

            for (int i = 0; i < lines.size(); i++) {
                final Matcher m = KEY.matcher(lines.get(i));
                // Lines that don't match `KEY`, such as comments, blanks and "- item" entries, do
                // not become nodes. They only count toward some node's line range.
                if (!m.matches()) continue;

                final int indent = m.group(1).length();
                final String key = unquote(m.group(2).strip());
                final String rest = m.group(3) == null ? "" : m.group(3).strip();
                final Node node = new Node(key, indent, i,
                        !rest.isEmpty() && !rest.startsWith("#"));
                node.start = commentsAbove(lines, i, indent);

                while (stack.getLast().indent >= indent) stack.removeLast();
                stack.getLast().children.add(node);
                stack.add(node);
                all.add(node);
            }

            // Without a later key at the same or a shallower indent, the block runs to the end of
            // the file.
            for (int n = 0; n < all.size(); n++) {
                final Node node = all.get(n);
                node.end = lines.size();
                for (int next = n + 1; next < all.size(); next++) {
                    if (all.get(next).indent <= node.indent) {
                        node.end = all.get(next).start;
                        break;
                    }
                }
            }
            return new Doc(lines, root);
        }

        /** Where a key's block really starts: pull comments written above it in. */
        private static int commentsAbove(final List<String> lines, final int keyLine, final int indent) {
            int start = keyLine;
            for (int i = keyLine - 1; i >= 0; i--) {
                final String line = lines.get(i);
                if (line.isBlank()) {
                    start = i;
                    continue;
                }
                final String stripped = line.stripLeading();
                if (stripped.startsWith("#") && line.length() - stripped.length() == indent) {
                    start = i;
                    continue;
                }
                return start;
            }
            return start;
        }

        private static String unquote(final String key) {
            if (key.length() >= 2 && ((key.startsWith("\"") && key.endsWith("\""))
                    || (key.startsWith("'") && key.endsWith("'")))) {
                return key.substring(1, key.length() - 1);
            }
            return key;
        }
    }
}
