/*
 * Checks mine files across starts: settings saved by commands and the GUI, broken files, imports
 * of the older CataMines 2 format, /cm reload and config defaults. boot captures System.out while
 * the server starts and returns it, so tests can assert on log lines. restart stops and boots
 * again in the same folder, so the files stay. mine reads the loaded MineDefinition from the live
 * registry through CataMines.getInstance, so it always sees the server booted last.
 */
package me.evsalix.catamines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Set;

import me.evsalix.catamines.model.MineDefinition;
import me.evsalix.catamines.model.MineSettings;
import me.evsalix.catamines.model.Step;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Mine files written, read, imported and reloaded through the plug-in on the stand-in server. */
class MineFilesTest {

    @TempDir
    File dir;
    private StandInServer server;

    /** Starts the server and returns what it printed while starting. */
    private String boot() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Auto-flush makes every print land in the buffer before it is read.
        System.setOut(new PrintStream(printed, true));
        try {
            server = StandInServer.boot(dir, List.of(getClass().getClassLoader()), Set.of());
        } finally {
            // Restoring in finally keeps System.out correct even if the boot throws.
            System.setOut(out);
        }
        // Only the output printed during the start is returned; later output goes to the real
        // System.out.
        return printed.toString();
    }

    private void restart() throws Exception {
        server.stop();
        // The start log isn't needed here and is dropped.
        boot();
    }

    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    private Path file(String name) {
        return dir.toPath().resolve("plugins/CataMines/" + name);
    }

    private static MineDefinition mine(String name) {
        // orElseThrow fails the test when no mine by that name is loaded.
        return CataMines.getInstance().getMineRegistry().get(name).orElseThrow().definition();
    }

    private void createDemo() {
        server.run("sel cuboid 0 60 0 4 62 4");
        server.run("/cm create demo");
    }

    @Test
    void everySettingMadeByCommandIsLoadedOnTheNextStart() throws Exception {
        boot();
        createDemo();
        server.run("/cm displayname demo Shiny");
        server.run("/cm set demo gold_ore 5");
        server.run("/cm set demo oak_log[axis=x] 2.5");
        server.run("/cm set demo dirt 1");
        // dirt must first reach the file so the unset below is shown to remove it.
        assertTrue(Files.readString(file("mines/demo.yml")).contains("dirt"));
        server.run("/cm unset demo dirt");
        server.run("/cm timer demo 90");
        server.run("/cm remaining demo 100");
        server.run("sel cuboid 10 60 0 12 61 2");
        server.run("/cm region add demo second");
        server.run("/cm gui demo");
        server.run("click 16");
        server.run("click 10"); // warnings on
        server.run("click 30"); // teleport on reset: next mode
        server.run("click 12");
        // Both times are kept in the order typed: 30 s, then 5 s.
        server.run("say 30s, 5s"); // warning times, taken on the next tick
        server.run("wait 1");
        MineDefinition before = mine("demo");
        assertEquals(Boolean.TRUE, before.settings().warnings());
        assertEquals(List.of(Duration.ofSeconds(30), Duration.ofSeconds(5)), before.settings().warningTimes());
        assertTrue(before.settings().resetTeleport() != null);
        assertFalse(Files.readString(file("mines/demo.yml")).contains("dirt"));
        restart();
        // The whole definition read on the next start must equal the one built by commands, which
        // relies on MineDefinition's equals.
        assertEquals(before, mine("demo"));
    }

    @Test
    void brokenMineFileIsReportedAndTheOthersLoad() throws Exception {
        boot();
        createDemo();
        server.stop();
        // A mine with no regions can't load. It is counted as failed and named in the log, while
        // demo still loads.
        Files.writeString(file("mines/bad.yml"), "format-version: 1\nname: bad\nregions: {}\n");
        String log = boot();
        assertTrue(log.contains("Loaded 1 mines, 1 failed"), log);
        assertTrue(log.contains("bad.yml"), log);
        assertEquals(List.of("demo"), CataMines.getInstance().getMineRegistry().names());
    }

    @Test
    void oldV2MineIsImportedWithABackup() throws Exception {
        boot();
        server.stop();
        // The import converts each part as follows. The name with a space becomes Gold_Mine, with
        // the old name kept as the display name. resetDelay 300 becomes a 5-minute timer, and
        // teleportPlayers true becomes TOP. 'minecraft:STONE' and DIAMOND become stone and
        // diamond. The z of 0.5 still lets the region cover the 0 to 4 cuboid.
        String v2 = """
                Mine:
                  name: Gold Mine
                  region:
                    world: world
                    p1: {x: 4, y: 62, z: 4}
                    p2: {x: 0, y: 60, z: 0.5}
                  composition:
                    - {block: 'minecraft:STONE', chance: 70}
                    - block: gold_ore
                      chance: 30
                      lootTable:
                        - {item: {type: DIAMOND, amount: 2}, chance: 50}
                  resetMode: TIME
                  resetDelay: 300
                  teleportPlayers: true
                """;
        Files.writeString(file("mines/Gold Mine.yml"), v2);
        String log = boot();
        assertTrue(log.contains("Converted CataMines 2 mine Gold Mine (now Gold_Mine)"), log);
        // The backup holds the old file exactly as written, and the original is removed.
        assertEquals(v2, Files.readString(file("mines/v2-backup/Gold Mine.yml")));
        assertFalse(Files.exists(file("mines/Gold Mine.yml")));
        MineDefinition mine = mine("Gold_Mine");
        assertEquals("Gold Mine", mine.displayName());
        assertEquals(Duration.ofMinutes(5), mine.reset().timer());
        assertEquals(MineSettings.ResetTeleport.TOP, mine.settings().resetTeleport());
        Step.Blocks blocks = (Step.Blocks) mine.variants().get("main").steps().getFirst().content();
        assertEquals(List.of("stone", "gold_ore"), blocks.entries().stream().map(e -> e.block()).toList());
        assertEquals("diamond", blocks.entries().get(1).drops().items().getFirst().item());
        // Resetting the converted mine fills the cuboid, showing that the region and the blocks
        // work after the import.
        server.run("/cm reset Gold_Mine");
        server.run("wait 20");
        assertTrue(server.run("blocks 0 60 0 4 62 4").contains("stone"));
    }

    @Test
    void reloadRereadsTheFilesAndReportsTheirProblems() throws Exception {
        boot();
        createDemo();
        // The file is changed while the server runs; only /cm reload can bring in the new display
        // name.
        Files.writeString(file("mines/demo.yml"),
                Files.readString(file("mines/demo.yml")).replace("display-name: demo", "display-name: Edited"));
        // Five broken inputs, each expected in the report: a mine without regions, a rule name
        // with a space, an upper-case item key, an unknown countdown value and the unknown
        // language xx.
        Files.writeString(file("mines/bad.yml"), "format-version: 1\nname: bad\n");
        Files.writeString(file("rules.yml"), "Bad Name: ['message{m=hi}']\n");
        Files.writeString(file("items.yml"), "items:\n  Rare: stone\n");
        Files.writeString(file("config.yml"), Files.readString(file("config.yml"))
                .replace("countdown: none", "countdown: sideways").replace("language: en", "language: xx"));
        String out = server.run("/cm reload");
        // Only demo loads, hence "1 mine".
        assertTrue(out.contains("Reloaded 1 mine. 5 files have problems:"), out);
        for (String part : List.of("language files", "countdown", "items.yml", "rules.yml", "bad could not be loaded"))
            assertTrue(out.contains(part), () -> part + " missing from:\n" + out);
        assertEquals("Edited", mine("demo").displayName());
    }

    @Test
    void timerAndRemainingWriteTheFile() throws Exception {
        boot();
        createDemo();
        server.run("/cm timer demo 90");
        server.run("/cm remaining demo 25%");
        String text = Files.readString(file("mines/demo.yml"));
        // 90 seconds is written as 1m30s, and 25% keeps its percent form.
        assertTrue(text.contains("timer: 1m30s") && text.contains("remaining: 25%"), text);
        server.run("/cm timer demo off");
        server.run("/cm remaining demo off");
        // With both turned off, the whole reset section leaves the file.
        assertFalse(Files.readString(file("mines/demo.yml")).contains("reset:"));
    }

    @Test
    void configDefaultsApplyToMinesWithoutTheirOwnValue() throws Exception {
        boot();
        createDemo();
        server.run("/cm pattern demo stone");
        Files.writeString(file("config.yml"), Files.readString(file("config.yml"))
                .replace("drops-to: ground", "drops-to: inventory"));
        server.run("/cm reload");
        server.run("/cm reset demo");
        server.run("wait 20");
        // y = 62 is the top layer of the 60 to 62 mine.
        server.run("break 1 62 1");
        assertTrue(server.run("inventory").contains("1 x stone"));
        server.run("/cm gui demo");
        server.run("click 16");
        // Setting the mine's own value overrides the config default, so the next break drops on
        // the ground again.
        server.run("click 32"); // the mine's own value: back to the ground
        assertTrue(server.run("break 1 62 2").contains("dropped 1 x stone"));
    }
}
