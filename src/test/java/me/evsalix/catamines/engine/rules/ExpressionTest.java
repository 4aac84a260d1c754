/*
 * Checks the rule expression parser and evaluator. VARS resolves two placeholders by their full
 * bracketed text, and eval parses, evaluates and formats the result with Expression.text. Tests
 * cover precedence, comparisons, logic and column-numbered errors.
 */
package me.evsalix.catamines.engine.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

class ExpressionTest {

    private static final Function<String, String> VARS = Map.of("<var.x>", "5", "<trigger.name>", "Steve")::get;

    private static String eval(String text) throws Expression.ExpressionException {
        return Expression.text(Expression.parse(text).evaluate(VARS));
    }

    @Test
    void precedenceAndPlaceholders() throws Exception {
        assertEquals("7", eval("1 + 2 * 3"));
        assertEquals("9", eval("(1 + 2) * 3"));
        // Unary minus binds looser than ^, so -2 ^ 2 is -(4); ^ groups to the right, so 2 ^ 3 ^ 2
        // is 2^9 = 512.
        assertEquals("-4", eval("-2 ^ 2"));
        assertEquals("512", eval("2 ^ 3 ^ 2"));
        // 0.1 + 0.2 must print as 0.3, without binary rounding digits.
        assertEquals("0.3", eval("0.1 + 0.2"));
        assertEquals("2", eval("<var.x> % 3"));
        assertEquals("12.5", eval("<var.x> * 2.5"));
    }

    @Test
    void comparisonsAndLogic() throws Exception {
        assertTrue(Expression.parse("<var.x> >= 5 && !(1 > 2)").test(VARS));
        // == matches Steve to 'steve' regardless of case, and or acts like ||.
        assertTrue(Expression.parse("<trigger.name> == 'steve' or false").test(VARS));
        assertFalse(Expression.parse("<var.x> + 1 < 6").test(VARS));
        assertTrue(Expression.parse("<var.x> != 4").isCondition());
        assertFalse(Expression.parse("(<var.x> > 4) + 1").isCondition());
    }

    @Test
    void errorsNameTheColumn() {
        assertEquals("unexpected '*' at column 5",
                assertThrows(Expression.ExpressionException.class, () -> Expression.parse("1 + * 2")).getMessage());
        assertEquals("expected ')' at column 7",
                assertThrows(Expression.ExpressionException.class, () -> Expression.parse("(1 + 2")).getMessage());
        // Multiplying text and dividing by zero throw ExpressionException rather than giving a
        // value.
        assertThrows(Expression.ExpressionException.class, () -> eval("<trigger.name> * 2"));
        assertThrows(Expression.ExpressionException.class, () -> eval("1 / 0"));
    }
}
