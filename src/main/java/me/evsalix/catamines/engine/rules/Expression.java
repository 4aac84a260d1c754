/*
 * Parses a rule expression once into a tree and evaluates it against a placeholder lookup. Values
 * are Doubles, Booleans or Strings. Operators, loosest first: || (or), && (and), comparisons
 * (== = != < <= > >=), + -, * / %, unary - and ! (not), ^ (right-associative). Operands are
 * numbers, 'quoted' or "quoted" text, true/false, parentheses and placeholders written <key> or
 * %key%, whose text the lookup returns. Errors name the 1-based column.
 */
package me.evsalix.catamines.engine.rules;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Locale;
import java.util.function.Function;

/** A parsed math, comparison or logic expression. */
public final class Expression {

    /** A syntax error, or a value of the wrong kind while evaluating. */
    public static final class ExpressionException extends Exception {
        public ExpressionException(final String message) {
            super(message);
        }
    }

    /**
     * Each parse step returns one of these as a lambda, so the text is parsed once and the tree
     * can be evaluated again with a different lookup each time.
     */
    private interface Node {
        Object eval(Function<String, String> lookup) throws ExpressionException;
    }

    private final Node root;
    /**
     * True when the outermost operator yields a Boolean; taken from the parser's compares flag.
     */
    private final boolean condition;

    private Expression(final Node root, final boolean condition) {
        this.root = root;
        this.condition = condition;
    }

    /** Parses {@code text}; throws with the column of the first error. */
    public static Expression parse(final String text) throws ExpressionException {
        final Parser parser = new Parser(text);
        final Node root = parser.or();
        parser.skip();
        // Text left over after the tree is a syntax error: for "1 2" parsing stops after the 1, so
        // this reports unexpected '2' at column 3.
        if (parser.pos < text.length()) {
            throw parser.error("unexpected '" + text.charAt(parser.pos) + "'");
        }
        // Each operator level sets compares after parsing its operands, so the value left here
        // belongs to the outermost operator: "(1<2) + 1" ends false, "1 + 1 < 3" ends true.
        return new Expression(root, parser.compares);
    }

    /** Whether the expression compares or combines something, so it gives true or false. */
    public boolean isCondition() {
        return this.condition;
    }

    /** The value: a Double, Boolean or String. {@code lookup} gets each placeholder as written. */
    public Object evaluate(final Function<String, String> lookup) throws ExpressionException {
        // The lookup is consulted during this walk, once per placeholder node reached; an operand
        // skipped by && or || short-circuiting is never looked up.
        return this.root.eval(lookup);
    }

    /**
     * Text results are re-read through value(), so a placeholder resolving to "4" gives 4.0; a
     * Boolean result throws.
     */
    public double number(final Function<String, String> lookup) throws ExpressionException {
        return num(evaluate(lookup));
    }

    /**
     * Only a Boolean or the text true/false in any case passes; a number such as 1 throws rather
     * than counting as true.
     */
    public boolean test(final Function<String, String> lookup) throws ExpressionException {
        return bool(evaluate(lookup));
    }

    /** Reads text as a value: a number when it is one, otherwise the text itself. */
    public static Object value(final String text) {
        try {
            // Trimming lets " 5 " read as 5.0, while a non-number comes back with its spaces
            // untouched; parseDouble also accepts forms such as "1e3".
            final double d = Double.parseDouble(text.trim());
            // "NaN" and "Infinity" parse but aren't numbers a rule writes.
            return Double.isFinite(d) ? d : text;
        } catch (NumberFormatException e) {
            return text;
        }
    }

    /** A value as text, numbers via {@link #format}. */
    public static String text(final Object value) {
        return value instanceof Double d ? format(d) : String.valueOf(value);
    }

    /** A number without a trailing {@code .0} or float noise: 6.0 gives "6", 0.1 + 0.2 gives "0.3". */
    public static String format(final double number) {
        // new BigDecimal(double) throws on NaN and infinities, which ^ can produce, so they bypass
        // the rounding.
        if (!Double.isFinite(number)) {
            return String.valueOf(number);
        }
        // The exact binary value of 0.1 + 0.2 is 0.3000000000000000444..., rounding to 16
        // significant digits gives 0.3000000000000000 and stripping gives 0.3; toPlainString
        // writes 1e20 as digits rather than 1E+20.
        return new BigDecimal(number).round(MathContext.DECIMAL64).stripTrailingZeros().toPlainString();
    }

    private static double num(final Object value) throws ExpressionException {
        // Text is re-read first, so a quoted '5' counts as 5.0; the message shows the value as it
        // came in.
        final Object v = value instanceof String s ? value(s) : value;
        if (v instanceof Double d) {
            return d;
        }
        throw new ExpressionException("'" + value + "' isn't a number");
    }

    private static boolean bool(final Object value) throws ExpressionException {
        if (value instanceof Boolean b) {
            return b;
        }
        if (value instanceof String s && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"))) {
            return Boolean.parseBoolean(s);
        }
        throw new ExpressionException("'" + text(value) + "' isn't true or false");
    }

    /** Recursive descent over the text; {@code compares} is set when the root gives a boolean. */
    private static final class Parser {
        private final String text;
        /**
         * The shared cursor: every parse method reads from it and moves it past what it consumed,
         * and error() reports it.
         */
        private int pos;
        private boolean compares;

        Parser(final String text) {
            this.text = text;
        }

        ExpressionException error(final String message) {
            return new ExpressionException(message + " at column " + (this.pos + 1));
        }

        void skip() {
            while (this.pos < this.text.length() && Character.isWhitespace(this.text.charAt(this.pos))) {
                this.pos++;
            }
        }

        /** Consumes one of the operators (symbols, or words followed by a non-letter). */
        String eat(final String... ops) {
            // Whitespace is skipped even when nothing matches, so a failed eat can still move pos
            // forward.
            skip();
            // Operators are tried in the order given, so callers list two-character ones first;
            // otherwise "<" would win in "<=" and leave "=" as an operand.
            for (final String op : ops) {
                if (this.text.startsWith(op, this.pos)) {
                    final int end = this.pos + op.length();
                    final boolean word = Character.isLetter(op.charAt(0));
                    // A word operator must not run into a letter or digit; startsWith is
                    // case-sensitive, so only lower-case or, and, not are read as words.
                    if (word && end < this.text.length() && Character.isLetterOrDigit(this.text.charAt(end))) {
                        continue;
                    }
                    // "<" followed by a placeholder name is an operand, not less-than.
                    if (op.equals("<") && placeholderEnd('<', '>') > 0) {
                        continue;
                    }
                    // "%name%" is a placeholder, not modulo.
                    if (op.equals("%") && placeholderEnd('%', '%') > 0) {
                        continue;
                    }
                    this.pos = end;
                    return op;
                }
            }
            return null;
        }

        /**
         * Left-associative: each || wraps the tree so far as its left operand, so "a || b || c" is
         * (a || b) || c.
         */
        Node or() throws ExpressionException {
            Node left = and();
            while (eat("||", "or") != null) {
                // Copied because left is reassigned, and a lambda may capture only effectively
                // final locals.
                final Node l = left;
                final Node r = and();
                // Java's || short-circuits, so a true left side skips the right one, including any
                // type error it would throw; operand kinds are checked only at evaluation.
                left = lookup -> bool(l.eval(lookup)) || bool(r.eval(lookup));
                this.compares = true;
            }
            return left;
        }

        Node and() throws ExpressionException {
            Node left = comparison();
            while (eat("&&", "and") != null) {
                final Node l = left;
                final Node r = comparison();
                // As in or(), a false left side skips the right operand.
                left = lookup -> bool(l.eval(lookup)) && bool(r.eval(lookup));
                this.compares = true;
            }
            return left;
        }

        /**
         * Only one comparison is read, so "1 < 2 < 3" leaves "< 3" and parse reports unexpected
         * '<' at column 7.
         */
        Node comparison() throws ExpressionException {
            final Node left = additive();
            final String op = eat("==", "!=", "<=", ">=", "=", "<", ">");
            if (op == null) {
                return left;
            }
            final Node right = additive();
            this.compares = true;
            return lookup -> compare(op, left.eval(lookup), right.eval(lookup));
        }

        /**
         * Numeric only: "'a' + 1" throws "'a' isn't a number" instead of joining text.
         */
        Node additive() throws ExpressionException {
            Node left = multiplicative();
            String op;
            while ((op = eat("+", "-")) != null) {
                final Node l = left;
                final Node r = multiplicative();
                final boolean plus = op.equals("+");
                left = lookup -> plus ? num(l.eval(lookup)) + num(r.eval(lookup))
                        : num(l.eval(lookup)) - num(r.eval(lookup));
                this.compares = false;
            }
            return left;
        }

        Node multiplicative() throws ExpressionException {
            Node left = unary();
            String op;
            while ((op = eat("*", "/", "%")) != null) {
                final Node l = left;
                final Node r = unary();
                final String o = op;
                left = lookup -> {
                    final double a = num(l.eval(lookup));
                    final double b = num(r.eval(lookup));
                    // Checked before dividing, so "5 / 0" and "5 % 0" throw instead of giving
                    // Infinity or NaN; -0.0 also equals 0 here.
                    if (!o.equals("*") && b == 0) {
                        throw new ExpressionException("division by zero");
                    }
                    // Java's % on doubles keeps the dividend's sign: -7 % 3 gives -1.
                    return o.equals("*") ? a * b : o.equals("/") ? a / b : a % b;
                };
                this.compares = false;
            }
            return left;
        }

        /**
         * Unary recurses into itself, so "--3" is 3, and its operand reaches power(), so "-2^2" is
         * -(2^2) = -4.
         */
        Node unary() throws ExpressionException {
            if (eat("-") != null) {
                final Node part = unary();
                this.compares = false;
                return lookup -> -num(part.eval(lookup));
            }
            if (eat("!", "not") != null) {
                final Node part = unary();
                this.compares = true;
                return lookup -> !bool(part.eval(lookup));
            }
            return power();
        }

        Node power() throws ExpressionException {
            final Node base = primary();
            if (eat("^") == null) {
                return base;
            }
            // The exponent is parsed through unary(), which reaches power() again, making ^
            // right-associative: "2^3^2" is 2^9 = 512, and "2^-1" is 0.5.
            final Node exponent = unary();
            this.compares = false;
            return lookup -> Math.pow(num(base.eval(lookup)), num(exponent.eval(lookup)));
        }

        Node primary() throws ExpressionException {
            skip();
            if (this.pos >= this.text.length()) {
                throw error("expected a value");
            }
            final char c = this.text.charAt(this.pos);
            this.compares = false;
            if (c == '(') {
                this.pos++;
                final Node inner = or();
                if (eat(")") == null) {
                    throw error("expected ')'");
                }
                return inner;
            }
            if (c == '<' || c == '%') {
                final int end = placeholderEnd(c, c == '<' ? '>' : '%');
                if (end < 0) {
                    throw error("unexpected '" + c + "'");
                }
                // The key keeps its delimiters, so the lookup receives "<lvl>" or "%lvl%" as
                // written.
                final String key = this.text.substring(this.pos, end);
                this.pos = end;
                return lookup -> {
                    final String resolved = lookup.apply(key);
                    // An unknown placeholder evaluates to its own text, so using it as a number
                    // throws; a known one is re-read, "12" becoming 12.0.
                    return resolved == null ? key : value(resolved);
                };
            }
            if (c == '\'' || c == '"') {
                // No escapes: the literal ends at the next quote of the same kind, so an
                // apostrophe fits only inside double quotes.
                final int close = this.text.indexOf(c, this.pos + 1);
                if (close < 0) {
                    throw error("unclosed " + c);
                }
                final String literal = this.text.substring(this.pos + 1, close);
                this.pos = close + 1;
                // Stays text; num() and compare() re-read it, so '5' == 5 is true.
                return lookup -> literal;
            }
            // Digits and dots are gathered together before parsing, so "1.2.3" fails with the
            // column of its first digit; "1e3" stops at the e, and a minus comes from unary().
            if (Character.isDigit(c) || c == '.') {
                final int start = this.pos;
                while (this.pos < this.text.length()
                        && (Character.isDigit(this.text.charAt(this.pos)) || this.text.charAt(this.pos) == '.')) {
                    this.pos++;
                }
                try {
                    final double d = Double.parseDouble(this.text.substring(start, this.pos));
                    return lookup -> d;
                } catch (NumberFormatException e) {
                    this.pos = start;
                    throw error("bad number");
                }
            }
            for (final String word : new String[] {"true", "false"}) {
                // Case-insensitive, so TRUE reads as true; the value comes from the array word,
                // not the text.
                if (this.text.regionMatches(true, this.pos, word, 0, word.length())) {
                    this.pos += word.length();
                    final Boolean value = word.equals("true");
                    return lookup -> value;
                }
            }
            throw error("unexpected '" + c + "'");
        }

        /** End (exclusive) of a placeholder opened at pos, or -1 when none starts there. */
        int placeholderEnd(final char open, final char close) {
            // Only looks ahead and never moves pos, which lets eat() use it to tell a placeholder
            // from an operator: "<a.b>" at 0 gives 5, "< 3" gives -1.
            if (this.pos + 1 >= this.text.length() || this.text.charAt(this.pos) != open
                    || !Character.isLetter(this.text.charAt(this.pos + 1))) {
                return -1;
            }
            for (int i = this.pos + 1; i < this.text.length(); i++) {
                final char ch = this.text.charAt(i);
                if (ch == close) {
                    return i + 1;
                }
                // A space or other character, or the end of text before the closer, means no
                // placeholder.
                if (!Character.isLetterOrDigit(ch) && "_.-:".indexOf(ch) < 0) {
                    return -1;
                }
            }
            return -1;
        }
    }

    /** Numbers compare by value; anything else compares as text, and only for (in)equality. */
    private static Boolean compare(final String op, final Object a, final Object b) throws ExpressionException {
        // Text is re-read as in num(), so a quoted or resolved "10" compares numerically with 10.
        final Object x = a instanceof String s ? value(s) : a;
        final Object y = b instanceof String s ? value(s) : b;
        if (x instanceof Double l && y instanceof Double r) {
            return switch (op) {
                // doubleValue() forces a numeric ==; == between two Double objects alone would
                // test identity.
                case "==", "=" -> l.doubleValue() == r;
                case "!=" -> l.doubleValue() != r;
                case "<" -> l < r;
                case "<=" -> l <= r;
                case ">" -> l > r;
                default -> l >= r;
            };
        }
        // Everything else, Booleans included, compares as lower-cased text under Locale.ROOT, so
        // true == 'TRUE' holds whatever the default locale.
        final boolean equal = text(x).toLowerCase(Locale.ROOT).equals(text(y).toLowerCase(Locale.ROOT));
        return switch (op) {
            case "==", "=" -> equal;
            case "!=" -> !equal;
            // Ordering text is refused: 'a' < 'b' throws.
            default -> throw new ExpressionException("can't use " + op + " on '" + text(x) + "' and '" + text(y) + "'");
        };
    }
}
