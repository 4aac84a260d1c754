/*
 * Drives the /catamines commands through StandInServer.run, which takes one line of input and
 * returns the printed text, then checks that text, the mine files and the tab suggestions. Each
 * test boots its own server in JUnit's temporary folder. boot selects the same cuboid and creates
 * one mine there for each name, and stop shuts the server down after the test. Lines starting with
 * "/" are typed by a player and lines starting with "console" come from the console, while "tab"
 * lines return the suggestions as one space-separated line.
 */
package me.evsalix.catamines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import me.evsalix.catamines.lang.Message;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** The /catamines commands typed by players and from the console, their permissions and texts. */
class CommandsTest {

    /**
     * JUnit gives each test a fresh folder; the server's plugins/CataMines tree lives under it,
     * which is where mineFile and the language test read and write.
     */
    @TempDir
    File dir;
    private StandInServer server;

    private void boot(String... mines) throws Exception {
        // The empty set boots with every plug-in present; IntegrationsTest passes plug-in names in
        // this place to boot without them.
        server = StandInServer.boot(dir, List.of(getClass().getClassLoader()), Set.of());
        // The cuboid from 0,60,0 to 4,62,4 is 5x3x5, which is the size the info assertion expects.
        // It must be selected before /cm create, because the new mine takes its region from the
        // selection.
        server.run("sel cuboid 0 60 0 4 62 4");
        for (String mine : mines) server.run("/cm create " + mine);
    }

    @AfterEach
    void stop() {
        // The null check keeps the teardown from throwing when boot failed before the server was
        // assigned.
        if (server != null) server.stop();
    }

    private File mineFile(String name) {
        return new File(dir, "plugins/CataMines/mines/" + name + ".yml");
    }

    @Test
    void listAndInfoUnderEveryAliasForPlayerAndConsole() throws Exception {
        boot("demo");
        // Each alias is checked both as a player list and as a console info. The label is the
        // assertion message, so a failure names the alias that broke.
        for (String label : List.of("catamines", "cm", "cmine", "cmines")) {
            assertTrue(server.run("/" + label + " list").contains("- demo (demo) 100% left"), label);
            assertTrue(server.run("console " + label + " info demo").contains("Region main: cuboid 5x3x5 in world"), label);
        }
    }

    @Test
    void renameDisplayNameDeleteAndUndoRedo() throws Exception {
        // Two mines are made so that the global "*" edit below touches both, which undo then
        // reports as "(2 mines)".
        boot("demo", "other");
        assertTrue(server.run("/cm rename demo gold").contains("Renamed demo to gold."));
        assertTrue(mineFile("gold").isFile() && !mineFile("demo").exists());
        // Undoing the rename also moves the file back: demo.yml returns and gold.yml is gone.
        assertTrue(server.run("/cm undo").contains("Undid /cm rename demo gold"));
        assertTrue(mineFile("demo").isFile() && !mineFile("gold").exists());
        server.run("/cm redo");
        // After redo the list shows the name gold with the display name still demo, so a rename
        // keeps the display name.
        assertTrue(server.run("/cm list").contains("- gold (demo)"));

        // A global edit from the console waits for /cm confirm and is undone as one step.
        assertTrue(server.run("console cm displayname * <red>Big Mine").contains("/catamines confirm"));
        // Before /cm confirm nothing has changed yet; the list still shows gold with its old
        // display name.
        assertTrue(server.run("console cm list").contains("- gold (demo)"));
        server.run("console cm confirm");
        assertTrue(server.run("/cm list").contains("- other (Big Mine)"));
        // One undo reverts the confirmed global edit for both mines at once.
        assertTrue(server.run("console cm undo").contains("(2 mines)"));
        assertTrue(server.run("/cm list").contains("- gold (demo)"));

        assertTrue(server.run("console cm delete other").contains("Deleted mine other."));
        assertFalse(mineFile("other").exists());
        server.run("console cm undo");
        assertTrue(mineFile("other").isFile());
    }

    @Test
    void itemLibrarySaveListGiveDelete() throws Exception {
        boot();
        // The console can't save a held item (see below), so the player gets the sword first. The
        // saved key is lower-cased: "Sword" is stored as sword.
        server.run("give diamond_sword");
        assertTrue(server.run("/cm items save Sword").contains("as sword."));
        assertTrue(Files.readString(new File(dir, "plugins/CataMines/items.yml").toPath()).contains("sword:"));
        assertTrue(server.run("console cm item list").contains("- sword diamond_sword"));
        assertTrue(server.run("console cm item save axe").contains("Only players can do that."));
        assertTrue(server.run("console cm item give sword Steve 2").contains("Gave 2 x sword to Steve."));
        server.run("/cm item give sword");
        // Swords don't stack, so each one has its own line: the one given at the start, two from
        // the console and one from the player's give without a count, 4 in all.
        assertEquals(4, server.run("inventory").lines().filter(line -> line.equals("1 x diamond_sword")).count());
        server.run("/cm item delete sword");
        assertTrue(server.run("/cm item give sword").contains("There is no item called sword."));
    }

    @Test
    void tabSuggestsMinesTargetsAndChoices() throws Exception {
        boot("demo", "deep", "other");
        // Only the mines starting with d are offered, and they come alphabetically, so other is
        // left out.
        assertEquals("deep demo", server.run("tab /cm info d").strip());
        assertEquals("demo:main", server.run("tab /cm pattern demo:m").strip());
        // After a second colon the suggestions go one level deeper, "*" among them.
        assertEquals("demo:main:* demo:main:main", server.run("tab /cm pattern demo:main:").strip());
        assertEquals("minutes", server.run("tab /cm timer demo 5 m").strip());
        assertEquals("catamines cm cmine cmines", server.run("tab /c").strip());
        // A half-typed block ending in an escape inside quotes is refused, not a crash.
        assertTrue(server.run("/cm set demo chest{a:\"\\").contains("Not a valid block"));
    }

    @Test
    void playerWithoutAdminPermissionIsRefused() throws Exception {
        boot("demo", "other");
        server.run("join Bob");
        // Bob gets only the per-mine nodes for demo, so other, "*" and NBT patterns must be
        // refused.
        server.run("perm Bob catamines.reset.demo");
        server.run("perm Bob catamines.pattern.demo");
        server.run("as Bob");
        var plain = PlainTextComponentSerializer.plainText();
        // The expected refusal is built from the Message for Bob and flattened to plain text, so
        // it matches whatever the language file says.
        String refused = plain.serialize(Message.NO_PERMISSION.component(Bukkit.getPlayer("Bob")));
        assertTrue(server.run("/cm reset other").contains(refused));
        assertTrue(server.run("/cm reset *").contains(refused));
        // Bob has the pattern permission for demo, yet a block with NBT is still refused, with its
        // own message.
        assertTrue(server.run("/cm pattern demo chest{Lock:\"a\"}")
                .contains(plain.serialize(Message.NO_NBT_PERMISSION.component(Bukkit.getPlayer("Bob")))));
        assertEquals("demo", server.run("tab /cm reset d").strip());
        // Tab completion hides the mines Bob may not reset.
        assertEquals("", server.run("tab /cm reset o").strip());
        assertTrue(server.run("/cm reset demo").contains("Reset mine demo"));
    }

    @Test
    void languageFileOverridesTextsAndGetsNewKeys() throws Exception {
        File lang = new File(dir, "plugins/CataMines/lang/en.yml");
        lang.getParentFile().mkdirs();
        // mine-not-found is a custom text. no-mines still holds 'Old.', the same as the stashed
        // default below.
        Files.writeString(lang.toPath(), "error:\n  mine-not-found: 'No such mine, friend.'\n  no-mines: 'Old.'\n");
        // The defaults of the last start: a text still at its old default follows the new one.
        File stash = new File(dir, "plugins/CataMines/data/lang-defaults/en.yml");
        stash.getParentFile().mkdirs();
        // Because no-mines equals the stashed default, it counts as unedited and takes the current
        // default, the text checked at 297. The custom mine-not-found text is kept.
        Files.writeString(stash.toPath(), "error.no-mines: 'Old.'\n");
        boot();
        assertTrue(server.run("/cm info nosuch").contains("No such mine, friend."));
        assertTrue(server.run("/cm list").contains("There are no mines for that."));
        String merged = Files.readString(lang.toPath());
        // The merged file keeps the custom text and gains keys it didn't have, such as
        // no-permission and list-header.
        assertTrue(merged.contains("No such mine, friend.") && merged.contains("no-permission:")
                && merged.contains("list-header:"), merged);
    }
}
