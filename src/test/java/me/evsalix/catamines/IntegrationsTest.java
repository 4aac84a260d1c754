/*
 * Checks the optional integrations: WorldGuard regions, Skript syntax, PlaceholderAPI
 * placeholders, the update checker and the bStats charts. boot writes an optional config.yml, can
 * leave named plug-ins out, then creates mine pit on the 5x3x5 cuboid, fills it with stone and
 * resets it, so every test starts with 75 stone blocks. boot stops any running server first and
 * uses its own subfolder for each name, so one test can boot twice with different settings. Output
 * from StandInServer.run is compared as text, and the metrics test reads private fields by
 * reflection.
 */
package me.evsalix.catamines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** WorldGuard, Skript, PlaceholderAPI, the update checker and bStats, through the plug-in on the stand-in server. */
class IntegrationsTest {

    @TempDir
    File dir;
    private StandInServer server;

    /** Boots in a fresh folder under dir with this config.yml (if any), and makes mine pit of stone, reset. */
    private void boot(String folder, String config, String... without) throws Exception {
        // Stopping first lets a test call boot a second time without leaving the earlier server
        // running.
        if (server != null) server.stop();
        // Each boot gets its own folder under dir, so files from an earlier boot in the same test
        // don't carry over.
        File home = new File(dir, folder);
        // With a null config no config.yml is written before the start.
        if (config != null) {
            new File(home, "plugins/CataMines").mkdirs();
            Files.writeString(home.toPath().resolve("plugins/CataMines/config.yml"), config, StandardCharsets.UTF_8);
        }
        // The names in without are the plug-ins this server boots without.
        server = StandInServer.boot(home, List.of(getClass().getClassLoader()), Set.of(without));
        server.run("sel cuboid 0 60 0 4 62 4");
        server.run("/cm create pit");
        server.run("/cm pattern pit stone");
        server.run("/cm reset pit");
        // The wait lets the reset finish, so the mine holds 75 stone blocks (5x3x5) before the
        // test acts.
        server.run("wait 20");
    }

    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    @Test
    void worldGuardRegionsFollowTheirMine() throws Exception {
        // Priority 7 and these two flags are what assertRegions expects at the end of every region
        // line.
        boot("wg", "worldguard:\n  priority: 7\n  flags:\n    block-break: allow\n    pvp: deny\n");
        // Region ids are built as catamines_<mine>_<region>.
        assertTrue(server.run("/cm worldguard pit").contains("Created WorldGuard regions for pit: catamines_pit_main"));
        assertRegions("catamines_pit_main", "0, 60, 0", "4, 62, 4");
        server.run("sel cuboid 10 60 0 12 61 2");
        server.run("/cm region add pit second");
        server.run("sel cuboid 0 50 0 2 51 2");
        server.run("/cm redefine pit:main");
        server.run("/cm rename pit quarry");
        // After add, redefine and rename, both ids carry the new mine name, main has the new
        // corners and second has its own.
        assertRegions("catamines_quarry_main", "0, 50, 0", "2, 51, 2", "catamines_quarry_second", "10, 60, 0", "12, 61, 2");
        server.run("/cm region remove quarry:second");
        assertRegions("catamines_quarry_main", "0, 50, 0", "2, 51, 2");
        assertTrue(server.run("/cm worldguard quarry remove").contains("catamines_quarry_main"));
        assertEquals("", server.run("regions"));
        // A second remove finds nothing and says so, rather than failing.
        assertTrue(server.run("/cm worldguard quarry remove").contains("quarry has no WorldGuard regions"));
        assertTrue(server.run("/cm worldguard quarry").contains("Created"));
        server.run("/cm delete quarry");
        // Deleting the mine also removes the regions that /cm worldguard quarry created again.
        assertEquals("", server.run("regions"));
    }

    /** The regions verb lists these regions (id, min, max corner, ...), each with the configured settings. */
    private void assertRegions(String... idMinMax) {
        List<String> listed = server.run("regions").lines().toList();
        // Three strings describe each region, so the expected count is the length divided by 3.
        // The message supplier is only built on failure.
        assertEquals(idMinMax.length / 3, listed.size(), listed::toString);
        for (int i = 0; i < idMinMax.length; i += 3) {
            String line = listed.get(i / 3);
            // Corners are printed as "x, y, z" inside brackets, and flags in upper case after the
            // configured priority.
            assertTrue(line.startsWith("world/" + idMinMax[i] + " {") && line.contains("min=[" + idMinMax[i + 1] + "]")
                    && line.contains("max=[" + idMinMax[i + 2] + "]")
                    && line.endsWith("priority=7, flags={block-break=ALLOW, pvp=DENY}}"), line);
        }
    }

    @Test
    void skriptSyntaxRunsAgainstMines() throws Exception {
        // The default on-break rule calls the Skript function mined with 7.6 and x. The output at
        // the break shows the player and the mine name passed in front of them.
        boot("skript", "mine-defaults:\n  on-break:\n    - skript{f=mined, args=7.6, x}\n");
        assertEquals("pit", server.run("skript all mines").strip());
        assertEquals("75", server.run("skript total blocks of mine \"pit\"").strip());
        // An unknown mine gives an empty answer, not an error.
        assertEquals("", server.run("skript blocks left in mine nosuch").strip());
        assertEquals("true", server.run("skript 1 61 1 is in mine pit").strip());
        // x = 10 lies outside the mine's 0 to 4 range, so "is not in" holds.
        assertEquals("true", server.run("skript 10 61 1 is not in mine pit").strip());
        server.run("/cm timer pit 1 minutes");
        assertTrue(server.run("skript time until reset of mine pit").matches("\\d+\\.0 seconds\\s*"));
        // reset cause only works inside the reset events and is refused elsewhere.
        assertTrue(server.run("skript reset cause").contains("can only be used in the mine reset events"));

        server.run("skript function mined(player, string, number, string)");
        server.run("skript on mine reset of pit: reset cause");
        server.run("skript on mine reset complete: event-string");
        server.run("skript on mine block break of pit: blocks left in mine pit");
        // This trigger names a mine that doesn't exist, so breaking in pit must print nothing from
        // it.
        server.run("skript on mine block break of nosuch: all mines");
        // /cm reset prints the cause "command", then pit from the complete trigger's event-string.
        assertTrue(server.run("/cm reset pit").startsWith("command\npit\n"));
        String reset = server.run("skript reset mine pit") + server.run("wait 20");
        // Skript's own reset effect reports the cause as plugin instead of command.
        assertTrue(reset.startsWith("plugin\npit\ndone"), reset);
        // The mine block break trigger runs before the mine's rules; the one for another mine doesn't run.
        assertTrue(server.run("break 1 61 1").startsWith("75\nmined(Steve, pit, 7.6, x)\n"));
        assertEquals("74", server.run("skript remaining blocks of mine pit").strip());
    }

    @Test
    void placeholdersAreFilledOnlyWithPlaceholderApi() throws Exception {
        // <mine.name> is filled in first, so the message holds %catamines_remaining_pit%. The
        // placeholder for nosuch resolves to empty, and %other_x% belongs to no expansion and
        // stays as typed.
        String config = "mine-defaults:\n  on-break:\n"
                + "    - message{m=<mine.name> %catamines_remaining_<mine.name>%/%catamines_total_pit%"
                + " [%catamines_total_nosuch%] %other_x%}\n";
        boot("papi", config);
        server.run("/cm timer pit 1 minutes");
        // 75/75 because the rule runs before this break is counted.
        assertTrue(server.run("break 1 61 1").startsWith("pit 75/75 [] %other_x%\n"));
        // After one break, 74 of 75 blocks are left: 74/75 = 98.666…%, and Math.round(986.67) / 10
        // gives 98.7. Both the unknown mine and the unknown value bogus give empty brackets.
        assertTrue(server.run("papi %catamines_remaining_pit% %catamines_total_pit% %catamines_percent_pit%"
                + " %catamines_reset_pit% [%catamines_percent_nosuch%] [%catamines_bogus_pit%]")
                .matches("74 75 98.7 \\d+ \\[] \\[]\\s*"));

        // Without PlaceholderAPI the %…% text is left alone while <mine.name> is still replaced.
        boot("without", config, "PlaceholderAPI", "WorldGuard", "Skript");
        assertTrue(server.run("break 1 61 1").startsWith(
                "pit %catamines_remaining_pit%/%catamines_total_pit% [%catamines_total_nosuch%] %other_x%\n"));
        assertTrue(server.run("/cm worldguard pit").contains("WorldGuard is not installed."));
    }

    @Test
    void versionShowsANewerReleaseFromTheFeed() throws Exception {
        // The plug-in is 3.0.0. The only higher entry is a pre-release, and the expected text
        // shows no "is out" note for it.
        AtomicReference<String> feed = new AtomicReference<>("2.9.0\n3.0.0\n3.1.0-beta.1\n");
        AtomicInteger asked = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back into the config URL.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/versions", exchange -> {
            byte[] body = feed.get().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            // The counter goes up only after the body is sent and closed, so a non-zero value
            // means a full answer went out.
            asked.incrementAndGet();
        });
        http.start();
        try {
            String config = "update-checker:\n  url: http://127.0.0.1:" + http.getAddress().getPort() + "/versions\n";
            // Skript is left out, which is why it is missing from the expected plug-in line.
            boot("old", config, "Skript");
            // Polls up to 100 times every 50 ms (5 s) for the first request.
            for (int i = 0; i < 100 && asked.get() == 0; i++) Thread.sleep(50);
            Thread.sleep(300);  // the checker reads the answer
            String version = server.run("/cm version");
            assertTrue(version.contains("CataMines: 3.0.0\nServer: Paper ")
                    && version.contains("WorldEdit: WorldEdit stand-in")
                    && version.contains("Plugins: PlaceholderAPI stand-in, WorldGuard stand-in, Vault stand-in\n")
                    && version.contains("Mines: 1 loaded, 0 suspended, 0 with file errors"), version);

            // 3.0.1, 3.2.0 and 3.1.9 are all newer than 3.0.0. Listed out of order, they check
            // that the highest one, 3.2.0, is reported.
            feed.set("3.0.1\n3.2.0\n3.1.9\n");
            boot("new", config);
            // Polls /cm version up to 5 s until the note shows up, since the check completes after
            // boot returns.
            for (int i = 0; i < 100 && !version.contains("3.2.0 is out"); i++) {
                Thread.sleep(50);
                version = server.run("/cm version");
            }
            assertTrue(version.contains("CataMines: 3.0.0 (3.2.0 is out)"), version);
            // One request per boot: one for old and one for new.
            assertEquals(2, asked.get());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            http.stop(0);
        }
    }

    @Test
    void metricsChartsCollectWithoutErrors() throws Exception {
        boot("metrics", null);
        server.run("/cm worldguard pit");
        // The bStats Metrics object sits in the plug-in's metrics field, and its chart set in
        // metricsBase.
        Object base = field(field(CataMines.getInstance(), "metrics"), "metricsBase");
        List<Throwable> errors = new ArrayList<>();
        StringBuilder json = new StringBuilder();
        // Each chart is asked for its JSON. Errors go to the handler, which collects them instead
        // of throwing, and the JSON pieces are appended together.
        for (Object chart : (Set<?>) field(base, "customCharts")) {
            json.append(chart.getClass().getMethod("getRequestJsonObject", BiConsumer.class, boolean.class)
                    .invoke(chart, (BiConsumer<String, Throwable>) (message, e) -> errors.add(e), true));
        }
        // Removing the regions before the asserts means the cleanup happens even when an assertion
        // fails.
        server.run("/cm worldguard pit remove");  // WorldGuard's stand-in keeps its regions for the next test
        assertEquals(List.of(), errors);
        // The one region from /cm worldguard pit should show up as "WorldGuard regions":1.
        assertTrue(json.toString().contains("\"WorldGuard regions\":1") && json.toString().contains("\"value\":1"),
                json.toString());
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the object's own class, not its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
