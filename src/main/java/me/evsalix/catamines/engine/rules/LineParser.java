/*
 * Reads rule lines. A component is a name, optionally followed by {key=value, ...}; arguments are
 * split at ',' or ';' only where a new key= follows, so values may hold commas (t=pickaxe,axe),
 * and a value may be quoted to hold anything. An action line is an action, then optionally one
 * @targeter and ?condition / ?!condition parts. A condition line combines conditions with
 * && (and), || (or), ! (not) and parentheses. Errors name the 1-based column.
 */
package me.evsalix.catamines.engine.rules;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/** Parses action and condition lines. */
public final class LineParser {

    /** A line that can't be read. */
    public static final class ParseException extends Exception {
        public ParseException(final String message) {
            super(message);
        }
    }

    /** What starts a new argument after a separator: a key and a single '='. */
    private static final Pattern NEXT_KEY = Pattern.compile("\\s*[A-Za-z0-9_-]+\\s*=(?!=).*", Pattern.DOTALL);

    private final String text;
    private int pos;

    private LineParser(final String text) {
        this.text = text;
    }

    /** {@code action{..} [@targeter{..}] [?condition{..}] [?!condition{..}]...} */
    public static ActionLine parseAction(final String line) throws ParseException {
        final LineParser p = new LineParser(line);
        // The action comes first and is required; one @targeter and any number of conditions may
        // follow in any order.
        final ActionLine.Component action = p.component("an action");
        ActionLine.Component targeter = null;
        final List<ActionLine.InlineCondition> conditions = new ArrayList<>();
        // skip() doubles as the loop test, ending once only whitespace is left.
        while (p.skip()) {
            final char c = p.text.charAt(p.pos);
            if (c == '@') {
                if (targeter != null) {
                    throw p.error("only one @targeter per line");
                }
                p.pos++;
                targeter = p.component("a targeter");
            } else if (c == '?') {
                p.pos++;
                // The "!" must touch the "?"; spaces are allowed only after it, since component()
                // skips them.
                final boolean negated = p.pos < p.text.length() && p.text.charAt(p.pos) == '!';
                if (negated) {
                    p.pos++;
                }
                conditions.add(new ActionLine.InlineCondition(p.component("a condition"), negated));
            } else {
                throw p.error("expected @targeter or ?condition, found '" + c + "'");
            }
        }
        return new ActionLine(action, targeter, conditions);
    }

    /** {@code a{..} && (b{..} || !c{..})}. */
    public static ConditionTree parseConditionTree(final String line) throws ParseException {
        final LineParser p = new LineParser(line);
        final ConditionTree tree = p.or();
        if (p.skip()) {
            throw p.error("unexpected '" + p.text.charAt(p.pos) + "'");
        }
        return tree;
    }

    private ConditionTree or() throws ParseException {
        // Operands collect into one list, so "a || b || c" becomes a single Any of three, and a
        // lone operand returns unwrapped.
        final List<ConditionTree> parts = new ArrayList<>(List.of(and()));
        // eat() ignores case and the word form needs a trailing space, so "OR b" counts while a
        // condition named order is not split.
        while (eat("||") || eat("or ")) {
            parts.add(and());
        }
        return parts.size() == 1 ? parts.getFirst() : new ConditionTree.Any(parts);
    }

    private ConditionTree and() throws ParseException {
        final List<ConditionTree> parts = new ArrayList<>(List.of(not()));
        // As in or(), a chain becomes one All.
        while (eat("&&") || eat("and ")) {
            parts.add(not());
        }
        return parts.size() == 1 ? parts.getFirst() : new ConditionTree.All(parts);
    }

    private ConditionTree not() throws ParseException {
        // Because the word form needs a space, "not(a)" reads as a condition named not, after
        // which the '(' is unexpected.
        if (eat("!") || eat("not ")) {
            // "!a" becomes a leaf flagged negated; "!!a" finds an already negated leaf and wraps
            // it in Not, and "!(a || b)" becomes Not of an Any.
            final ConditionTree part = not();
            // A negated single condition stays a leaf, flagged.
            return part instanceof ConditionTree.Leaf leaf && !leaf.condition().negated()
                    ? new ConditionTree.Leaf(new ActionLine.InlineCondition(leaf.condition().condition(), true))
                    : new ConditionTree.Not(part);
        }
        if (eat("(")) {
            final ConditionTree inner = or();
            if (!eat(")")) {
                throw error("expected ')'");
            }
            return inner;
        }
        return new ConditionTree.Leaf(new ActionLine.InlineCondition(component("a condition"), false));
    }

    private boolean eat(final String token) {
        skip();
        // Case-insensitive; pos moves past the token only on a match.
        if (this.text.regionMatches(true, this.pos, token, 0, token.length())) {
            this.pos += token.length();
            return true;
        }
        return false;
    }

    /** Skips whitespace; whether text is left. */
    private boolean skip() {
        while (this.pos < this.text.length() && Character.isWhitespace(this.text.charAt(this.pos))) {
            this.pos++;
        }
        return this.pos < this.text.length();
    }

    private ParseException error(final String message) {
        return new ParseException("column " + (this.pos + 1) + ": " + message);
    }

    private ActionLine.Component component(final String what) throws ParseException {
        skip();
        // A name is a run of letters, digits, _ and -, so an empty one means another character
        // stands here or the line has ended.
        final String name = name();
        if (name.isEmpty()) {
            throw error(this.pos < this.text.length()
                    ? "expected " + what + ", found '" + this.text.charAt(this.pos) + "'" : "expected " + what);
        }
        final Map<String, String> args = new LinkedHashMap<>();
        // Arguments count only when "{" directly follows the name: in "give {x=1}" the action gets
        // none and parseAction then stops at '{'.
        if (this.pos < this.text.length() && this.text.charAt(this.pos) == '{') {
            this.pos++;
            arguments(args);
        }
        // Names are lower-cased, and the LinkedHashMap keeps arguments in written order.
        return new ActionLine.Component(name.toLowerCase(Locale.ROOT), args);
    }

    private String name() {
        final int start = this.pos;
        while (this.pos < this.text.length() && isNameChar(this.text.charAt(this.pos))) {
            this.pos++;
        }
        return this.text.substring(start, this.pos);
    }

    private static boolean isNameChar(final char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '-';
    }

    /** Reads {@code key=value, ...}} after the opening brace, up to and past the closing one. */
    private void arguments(final Map<String, String> args) throws ParseException {
        // eat() skips whitespace, so "{}" and "{ }" both give no arguments.
        if (eat("}")) {
            return;
        }
        while (true) {
            skip();
            final int keyAt = this.pos;
            // Keys are lower-cased too, so "Amount=1, amount=2" is reported as given twice.
            final String key = name().toLowerCase(Locale.ROOT);
            skip();
            if (key.isEmpty() || this.pos >= this.text.length() || this.text.charAt(this.pos) != '=') {
                // A missing "=" is reported at the key's start; with no key at all, at the
                // character that isn't one.
                this.pos = key.isEmpty() ? this.pos : keyAt;
                throw error("expected key=value");
            }
            this.pos++;
            if (args.containsKey(key)) {
                this.pos = keyAt;
                throw error("'" + key + "' is given twice");
            }
            args.put(key, value());
            // value() either throws or leaves pos on ',', ';' or '}', so this read is in range and
            // steps past it; anything but '}' starts another argument.
            final char end = this.text.charAt(this.pos++);
            if (end == '}') {
                return;
            }
        }
    }

    /** One value, leaving pos on the ',' ';' or '}' that ends it. */
    private String value() throws ParseException {
        skip();
        if (this.pos < this.text.length() && (this.text.charAt(this.pos) == '"' || this.text.charAt(this.pos) == '\'')) {
            final char quote = this.text.charAt(this.pos);
            final int close = this.text.indexOf(quote, this.pos + 1);
            if (close < 0) {
                throw error("unclosed " + quote);
            }
            final String quoted = this.text.substring(this.pos + 1, close);
            this.pos = close + 1;
            skip();
            // No escapes inside quotes, and only whitespace and a separator may follow the closing
            // quote.
            if (this.pos >= this.text.length() || ",;}".indexOf(this.text.charAt(this.pos)) < 0) {
                throw error("expected ',' or '}' after the quoted value");
            }
            // A quoted value ends at its separator without consulting nextIsKey().
            return quoted;
        }
        final int start = this.pos;
        // Nested braces stay in the value: in "{msg=a{b=1}}" the first '}' closes the inner pair
        // and the value is "a{b=1}".
        int depth = 0;
        for (; this.pos < this.text.length(); this.pos++) {
            final char c = this.text.charAt(this.pos);
            if (c == '{') {
                depth++;
            } else if (c == '}' && depth-- == 0) {
                return this.text.substring(start, this.pos).trim();
            } else if (depth == 0 && (c == ',' || c == ';') && nextIsKey()) {
                return this.text.substring(start, this.pos).trim();
            }
        }
        // The text ended with the brace still open; pos is then one past the last character.
        throw error("missing '}'");
    }

    private boolean nextIsKey() {
        return NEXT_KEY.matcher(this.text.substring(this.pos + 1)).matches();
    }
}
