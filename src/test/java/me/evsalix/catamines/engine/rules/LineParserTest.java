/*
 * Checks LineParser on single rule lines: an action component with arguments, an @targeter,
 * ?conditions with ! negation, condition trees built from ||, &&, not and !, and ParseException
 * messages that name a column.
 */
package me.evsalix.catamines.engine.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LineParserTest {

    @Test
    void actionLineWithTargeterAndConditions() throws Exception {
        // The action name is lower-cased, ; separates arguments like a comma, quotes let a value
        // hold }, and t=pickaxe,axe keeps its comma because no key= follows it.
        ActionLine line = LineParser.parseAction(
                "Message{m=Hi, <trigger.name>!; x='a}b'} @playersinmine ?tool{t=pickaxe,axe} ?!compare{v=<var.x> >= 2, y=1}");
        assertEquals(new ActionLine.Component("message", Map.of("m", "Hi, <trigger.name>!", "x", "a}b")), line.action());
        assertEquals("playersinmine", line.targeter().name());
        assertEquals(List.of(
                new ActionLine.InlineCondition(new ActionLine.Component("tool", Map.of("t", "pickaxe,axe")), false),
                new ActionLine.InlineCondition(new ActionLine.Component("compare", Map.of("v", "<var.x> >= 2", "y", "1")), true)),
                line.conditions());
    }

    @Test
    void conditionTree() throws Exception {
        ActionLine.InlineCondition a = new ActionLine.InlineCondition(new ActionLine.Component("a", Map.of()), false);
        ActionLine.InlineCondition notB = new ActionLine.InlineCondition(new ActionLine.Component("b", Map.of("x", "1")), true);
        // && binds tighter than ||, not covers the whole group, and !b{x=1} stays a Leaf with its
        // negated flag set rather than a Not node.
        assertEquals(new ConditionTree.Any(List.of(new ConditionTree.Leaf(a),
                        new ConditionTree.Not(new ConditionTree.All(List.of(new ConditionTree.Leaf(a), new ConditionTree.Leaf(notB)))))),
                LineParser.parseConditionTree("a || not (a && !b{x=1})"));
    }

    @Test
    void syntaxErrorsNameTheColumn() {
        // Columns count from 1: msg{m=hi is 8 characters, so the missing } is reported at column
        // 9, one past the end.
        assertEquals("column 9: missing '}'",
                assertThrows(LineParser.ParseException.class, () -> LineParser.parseAction("msg{m=hi")).getMessage());
        assertEquals("column 10: expected @targeter or ?condition, found 'f'",
                assertThrows(LineParser.ParseException.class, () -> LineParser.parseAction("msg{m=a} foo")).getMessage());
        // In msg{m=a, m=b} the second m sits at column 10.
        assertEquals("column 10: 'm' is given twice",
                assertThrows(LineParser.ParseException.class, () -> LineParser.parseAction("msg{m=a, m=b}")).getMessage());
        assertEquals("column 6: expected a condition",
                assertThrows(LineParser.ParseException.class, () -> LineParser.parseConditionTree("a && ")).getMessage());
    }
}
