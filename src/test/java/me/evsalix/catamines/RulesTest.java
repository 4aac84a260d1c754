/*
 * Builds a stone mine file from the MINE template plus extra YAML, and optionally a rules.yml
 * library, then boots and stands Steve at 2,63,2 just above the 5x3x5 mine. Tests trigger resets,
 * breaks, waits and reloads and read the console output. They check rule actions, targeters,
 * delays, drops, variables that persist across restarts, and error reporting. The GREET library
 * entry takes a text parameter and messages players near the mine; two tests call it.
 */
package me.evsalix.catamines;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Mine rules, the rules.yml library, custom drops and rule variables, run by the plug-in. */
class RulesTest {

    /** A stone mine; %s goes under its one block entry, the rest of the mine file follows. */
    private static final String MINE = """
            format-version: 1
            name: demo
            regions:
              main: {type: cuboid, world: world, min: [0, 60, 0], max: [4, 62, 4]}
            variants:
              main:
                weight: 1
                steps:
                  - fill: main
                    blocks:
                      - block: stone
                        weight: 1
            %s
            """;

    private static final String GREET = """
            greet:
              params: [text]
              do:
                - message{m=<param.text>} @playersnearmine{d=5}
            """;

    @TempDir
    File dir;
    private StandInServer server;

    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    /** Writes the mine (and rules.yml when given) before the boot, then stands Steve above the mine. */
    private void boot(String block, String mine, String rules) throws Exception {
        Path folder = dir.toPath().resolve("plugins/CataMines");
        Files.createDirectories(folder.resolve("mines"));
        // block.indent(12) shifts each line of the block YAML to the depth of weight: 1, making it
        // keys of the stone entry; an empty string adds no lines, and the extra mine YAML follows
        // at top level.
        Files.writeString(folder.resolve("mines/demo.yml"), MINE.formatted(block.indent(12)) + mine);
        // With null rules no rules.yml is written.
        if (rules != null) Files.writeString(folder.resolve("rules.yml"), rules);
        start();
    }

    private void start() throws Exception {
        server = StandInServer.boot(dir, List.of(getClass().getClassLoader()), Set.of());
        // 2,63,2 is one block above the top layer at y 62, inside the ranges of the near-mine
        // targeters used.
        server.run("stand 2 63 2");
    }

    @Test
    void rulesRunOnBreakResetAndTimer() throws Exception {
        boot("", """
                on-break:
                  - message{m=broke <block.type>}
                  - do:
                      - addvar{var=player.blocks}
                      - money{a=5}
                      - potion{e=speed}
                      - delay{t=1s}
                      - message{m=a second later, block <var.player.blocks>}
                  - command{c=cm info <mine.name>}
                on-reset:
                  - rule{r=greet, text=Reset by <reset.cause>}
                on-timer:
                  - every: 1s
                    do:
                      - message{m=tick} @pnm{d=5}
                """, GREET);
        // on-reset calls the greet library rule, whose text reports the reset cause as command.
        assertTrue(server.run("/cm reset demo").contains("Reset by command"));
        // The break message, the info reply of the command action and the speed effect appear at
        // once; the message after delay must not.
        String broke = server.run("break 2 62 2");
        assertTrue(broke.contains("broke stone") && broke.contains("Mine demo (demo)")
                && broke.contains("[effect] speed") && !broke.contains("later"), broke);
        // money with a=5 has credited Steve 5.0.
        assertTrue(server.run("money").contains("Steve: 5.0"));
        // The break came between ticks, so the 20-tick delay ends in the 21st; 40 also spans two timer seconds.
        String later = server.run("wait 40");
        // addvar ran once, so the delayed line reads 1, and the every 1s timer rule has printed
        // tick.
        assertTrue(later.contains("a second later, block 1") && later.contains("tick"), later);
    }

    @Test
    void brokenBlockRollsItsDrops() throws Exception {
        boot("""
                drops:
                  - item: diamond
                    amount: 2
                    on-drop:
                      - message{m=got <drop.amount> <drop.item>}
                  - item: emerald
                    if: tool{t=pickaxe}
                """, "", null);
        // Reset first so 2,62,2 holds the mine's stone.
        server.run("/cm reset demo");
        server.run("break 2 62 2");
        // Drops appear one tick later: bare-handed, 2 diamonds drop with their on-drop message,
        // the emerald's tool condition fails, and no stone is dropped.
        String bare = server.run("wait 1");
        assertTrue(bare.contains("dropped 2 x diamond") && bare.contains("got 2 diamond")
                && !bare.contains("emerald") && !bare.contains("stone"), bare);
        server.run("give iron_pickaxe");
        // With an iron pickaxe the tool condition passes and one emerald drops, the amount when
        // none is given.
        server.run("break 2 62 3");
        assertTrue(server.run("wait 1").contains("dropped 1 x emerald"));
    }

    @Test
    void variablesLastAcrossARestart() throws Exception {
        boot("", """
                on-break:
                  - addvar{var=player.blocks}
                  - message{m=count <var.player.blocks>}
                """, null);
        server.run("/cm reset demo");
        assertTrue(server.run("break 2 62 2").contains("count 1"));
        // The second start reuses the folder, so player.blocks is read back as 1 and the next
        // addvar gives 2.
        server.stop();
        start();
        server.run("/cm reset demo");
        assertTrue(server.run("break 2 62 2").contains("count 2"));
    }

    @Test
    void brokenLibraryLineIsReportedAndOtherRulesRun() throws Exception {
        // The library entry broken has an unclosed brace; the rule after it must still run.
        boot("", """
                on-reset:
                  - rule{r=broken}
                  - rule{r=greet, text=still here}
                """, GREET + "broken:\n  - message{m=oops\n");
        assertTrue(server.run("/cm reset demo").contains("still here"));
        String reload = server.run("/cm reload");
        // Reload names the file, the entry path broken.do[0] and column 15, one past the end of
        // the 14-character line, with no stack trace.
        assertTrue(reload.contains("rules.yml: broken.do[0]: column 15: missing '}'"), reload);
        assertFalse(reload.contains("Exception"), reload);
    }
}
