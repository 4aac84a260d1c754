/*
 * Walks the GUI menus by slot clicks, chat answers and dialog buttons, all through
 * StandInServer.run, and checks the open menu's title or the saved mine file. boot makes mine demo
 * on the 5x3x5 cuboid and opens its menu, so each test starts on demo's main menu. opens runs its
 * lines, then compares the first line of "menu" with "== title ==". mine reads demo.yml and gives
 * empty text once the file is gone.
 */
package me.evsalix.catamines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** The GUI menus, clicked and answered in chat through the plug-in on the stand-in server. */
class MenusTest {

    @TempDir
    File dir;
    private StandInServer server;

    /** Boots with the mine demo and opens its menu. */
    private void boot() throws Exception {
        server = StandInServer.boot(dir, List.of(getClass().getClassLoader()), Set.of());
        server.run("sel cuboid 0 60 0 4 62 4");
        server.run("/cm create demo");
        server.run("/cm gui demo");
    }

    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    private void run(String... lines) {
        for (String line : lines) server.run(line);
    }

    /** Runs the lines, then checks the title of the open menu. */
    private void opens(String title, String... lines) {
        run(lines);
        // "no menu" stands in when nothing is printed; it can never equal a framed title, so the
        // test fails.
        assertEquals("== " + title + " ==", server.run("menu").lines().findFirst().orElse("no menu"));
    }

    private String mine() throws Exception {
        File file = new File(dir, "plugins/CataMines/mines/demo.yml");
        // Returning empty text for a missing file lets the deletion check compare with "".
        return file.isFile() ? Files.readString(file.toPath()) : "";
    }

    @Test
    void everyMenuOpens() throws Exception {
        boot();
        // Each step starts from the menu the previous one left open, so reordering these lines
        // changes what the slot numbers hit.
        opens("Settings of demo", "click 16");
        opens("Break conditions of demo", "click 39");
        opens("Reset conditions of demo", "click 45", "click 45", "click 14");
        opens("Regions of demo", "click 27", "click 12");
        opens("Rules of demo", "click 45", "click 47");
        opens("demo: break rules", "click 11");
        // The rule is typed as a chat answer, and the short wait lets it be taken before the next
        // click.
        opens("demo: break rule 1", "click 53", "say message{m=hi}", "wait 2", "click 0");
        opens("break rule 1: actions", "click 10");
        opens("break rule 1: conditions", "click 45", "click 12");
        opens("break rule 1: else", "click 45", "click 20");
        opens("Variants of demo", "click 45", "click 36", "click 45", "click 36", "click 10");
        opens("Variant main of demo", "click 0");
        opens("Pick a region of demo", "click 53");
        opens("Fill main with...", "click 0");
        opens("Variant main, step 2", "click 14", "say stone", "wait 2", "click 1");
        opens("demo / main / main", "click 27", "click 0");
        // a block from an item in the inventory, its states read from the item
        opens("Drops of oak_log[axis=x]", "give oak_log[block_state={axis:\"x\"}]", "click 54", "click 0");
        // a block looked at in the world, its states read from the block
        opens("demo / main / main", "click 45", "place 0 101 3 oak_log[axis=z]", "click 47", "button 1");
        assertTrue(server.run("menu").contains("1: oak_log[axis=z]"));
        opens("Are you sure?", "click 45", "click 45", "click 45", "click 33");
        opens("Mine demo", "click 8");
    }

    @Test
    void menuEditsAreSavedAndUndone() throws Exception {
        boot();
        // a block share typed in chat
        run("click 10", "click 0", "click 0", "give stone", "click 54", "give oak_log", "click 54",
                "click 1 NUMBER_KEY", "say 300", "wait 2");
        assertTrue(mine().contains("block: oak_log\n            weight: 300"), mine());
        server.run("/cm undo");
        assertTrue(mine().contains("block: oak_log\n            weight: 100"), mine());
        // a toggled setting
        run("/cm gui demo", "click 16", "click 10");
        assertTrue(mine().contains("warnings: true"), mine());
        server.run("/cm undo");
        assertFalse(mine().contains("warnings"), mine());
        // a deleted rule
        run("/cm gui demo", "click 47", "click 11", "click 53", "say message{m=hi}", "wait 2");
        assertTrue(mine().contains("on-break:\n  - message{m=hi}"), mine());
        // The rule is deleted from the list, and the on-break key leaves the file with it.
        opens("demo: break rules", "click 0", "click 44");
        assertFalse(mine().contains("on-break"), mine());
        server.run("/cm undo");
        assertTrue(mine().contains("on-break:\n  - message{m=hi}"), mine());
        // a deleted mine after confirming
        opens("Mines", "/cm gui demo", "click 33", "click 0");
        assertEquals("", mine());
        server.run("/cm undo");
        assertTrue(mine().contains("on-break:\n  - message{m=hi}"), mine());
    }

    @Test
    void unansweredPromptTimesOut() throws Exception {
        boot();
        String before = mine();
        server.run("click 16");
        assertTrue(server.run("click 12").contains("Type your answer in chat"));
        // After the timeout the prompt is dropped, so the later "30" is an ordinary chat line, not
        // an answer.
        assertTrue(server.run("wait 1200").contains("No answer given, cancelled."));
        assertTrue(server.run("say 30").contains("<Steve> 30"));
        // the Cancel button of a prompt reopens the menu
        run("/cm gui demo", "click 16", "click 12");
        // Cancel reopens the settings menu after the short wait checked next.
        assertTrue(server.run("button 1").contains("Cancelled."));
        opens("Settings of demo", "wait 2");
        // Neither the timed-out prompt nor the cancelled one changed the file.
        assertEquals(before, mine());
    }
}
