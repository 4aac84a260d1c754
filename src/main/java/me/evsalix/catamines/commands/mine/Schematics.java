/*
 * Finds and prepares schematics for the region commands. Files are looked up in the plugin's
 * schematics folder, then in WorldEdit's save folder and the player's subfolder there. The keyword
 * clipboard instead saves the player's WorldEdit clipboard. suggest merges the file names from all
 * of these folders for tab completion. region turns an argument into a Schematic region at the
 * player's block position. Either a found file is copied into the plugin folder, or the clipboard
 * is written there with a name that is not yet used. Only a clipboard transform that is one of
 * four quarter turns about y is accepted.
 */
package me.evsalix.catamines.commands.mine;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.sk89q.worldedit.EmptyClipboardException;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardFormat;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardFormats;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardWriter;
import com.sk89q.worldedit.math.transform.AffineTransform;
import com.sk89q.worldedit.math.transform.Transform;
import com.sk89q.worldedit.session.ClipboardHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;

import me.evsalix.catamines.CataMines;
import me.evsalix.catamines.command.CommandErrors;
import me.evsalix.catamines.lang.Message;
import me.evsalix.catamines.model.RegionDefinition;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/** Schematic lookup for the commands: the plugin's folder, the WorldEdit folders and the clipboard. */
final class Schematics {

    /** Snapshot the player's worldedit clipboard (the {@code //copy} buffer). */
    static final String CLIPBOARD = "clipboard";

    private Schematics() {
    }

    /** The plugin's own schematic folder. */
    static File folder(CataMines plugin) {
        // The folder is not created here; region and save create it when they first write to it.
        return new File(plugin.getDataFolder(), "schematics");
    }

    /**
     * Feeds tab completion. Completions replace the whole typed token, so names with characters
     * not allowed in an unquoted string are quoted.
     */
    static void suggest(CataMines plugin, CommandSender sender, SuggestionsBuilder builder) {
        String partial = builder.getRemainingLowerCase();
        // A TreeSet sorts the names and drops a file that is found in more than one folder.
        Set<String> names = new TreeSet<>(files(folder(plugin)));
        for (File folder : worldEditFolders(sender)) {
            names.addAll(files(folder));
        }
        List<String> all = new ArrayList<>();
        // The clipboard keyword always comes first, ahead of the sorted file names.
        all.add(CLIPBOARD);
        all.addAll(names);
        all.stream()
                .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(partial))
                .map(name -> name.chars().allMatch(c -> StringReader.isAllowedInUnquotedString((char) c))
                        ? name : "\"" + name + "\"")
                .forEach(builder::suggest);
    }

    /** Resolve a schematic argument into a region, copying the file into the plugin's own dir. */
    static RegionDefinition.Schematic region(CataMines plugin, Player player, String argument,
                                             String saveAs) throws CommandSyntaxException {
        // The origin is the block the player stands on, in the player's current world.
        Location at = player.getLocation();
        RegionDefinition.Vec3 origin = new RegionDefinition.Vec3(
                at.getBlockX(), at.getBlockY(), at.getBlockZ());
        String world = at.getWorld().getName();

        // The keyword matches in any case, so "Clipboard" also selects the clipboard.
        if (argument.equalsIgnoreCase(CLIPBOARD)) {
            ClipboardHolder holder;
            try {
                holder = WorldEdit.getInstance().getSessionManager().get(BukkitAdapter.adapt(player))
                        .getClipboard();
            } catch (EmptyClipboardException e) {
                throw CommandErrors.create(player, Message.CREATE_CLIPBOARD_EMPTY);
            }
            // a transform a schematic rotate can't reproduce fails here, not at reset time
            Integer rotate = rotation(holder.getTransform());
            if (rotate == null) {
                throw CommandErrors.create(player, Message.CREATE_CLIPBOARD_TRANSFORM);
            }
            // The clipboard is written under saveAs, which is the new region's name, and the
            // actual file name may carry a counter.
            String file = save(plugin, player, holder, saveAs);
            Message.CREATE_CLIPBOARD_SAVED.send(player, file);
            return new RegionDefinition.Schematic(world, file, origin, rotate);
        }

        // Rejecting separators and ".." keeps the lookup to the file names directly inside the
        // folders.
        if (argument.contains("/") || argument.contains("\\") || argument.contains("..")) {
            throw CommandErrors.create(player, Message.CREATE_INVALID_SCHEMATIC, argument);
        }

        File own = new File(folder(plugin), argument);
        // A file already in the plugin folder is used as is and is never replaced from a WorldEdit
        // folder.
        if (!own.isFile()) {
            // not ours yet: find it in a WorldEdit folder and copy it in
            File found = worldEditFolders(player).stream()
                    .map(folder -> new File(folder, argument))
                    .filter(File::isFile)
                    .findFirst()
                    .orElseThrow(() -> CommandErrors.create(player, Message.CREATE_INVALID_SCHEMATIC, argument));
            try {
                Files.createDirectories(folder(plugin).toPath());
                Files.copy(found.toPath(), own.toPath());
            } catch (IOException e) {
                plugin.getLogger().log(Level.WARNING, "Could not copy schematic " + found, e);
                throw CommandErrors.create(player, Message.CREATE_SCHEMATIC_COPY_FAILED, argument);
            }
        }
        // Schematics taken from files are always stored without rotation.
        return new RegionDefinition.Schematic(world, argument, origin, 0);
    }

    /**
     * Recover the {@link RegionDefinition.Schematic#rotate()} encoded into a clipboard transform
     * (rotation about +y is {@code rotateY(-degrees)}), or {@code null} when the transform is
     * anything a schematic cannot represent.
     */
    static @Nullable Integer rotation(Transform transform) {
        if (transform.isIdentity()) {
            return 0;
        }
        if (!(transform instanceof AffineTransform affine)) {
            return null;
        }
        // Only 0, 90, 180 and 270 are tried; for example, a clipboard rotated with rotateY(-90)
        // matches when rotate is 90.
        for (int rotate = 0; rotate < 360; rotate += 90) {
            double[] expected = new AffineTransform().rotateY(-rotate).coefficients();
            double[] actual = affine.coefficients();
            // compare the coefficients with a small tolerance
            boolean same = true;
            for (int i = 0; i < expected.length && same; i++) {
                // Every coefficient has to be within 1e-06, so any other transform falls through
                // to null.
                same = Math.abs(expected[i] - actual[i]) < 1e-06;
            }
            if (same) {
                return rotate;
            }
        }
        return null;
    }

    private static String save(CataMines plugin, Player player, ClipboardHolder holder, String saveAs)
            throws CommandSyntaxException {
        ClipboardFormat format = format();
        if (format == null) {
            throw CommandErrors.create(player, Message.CREATE_CLIPBOARD_SAVE_FAILED);
        }
        String extension = format.getPrimaryFileExtension();
        File folder = folder(plugin);

        // never overwrite an existing file; append a counter instead
        File file = new File(folder, saveAs + "." + extension);
        // Counting starts at 2: if top.schem exists the code tries top-2.schem, then top-3.schem,
        // until it finds a free name.
        for (int i = 2; file.exists(); i++) {
            file = new File(folder, saveAs + "-" + i + "." + extension);
        }

        try {
            Files.createDirectories(folder.toPath());
            // The try-with-resources block closes the writer even when write throws.
            try (ClipboardWriter writer = format.getWriter(new FileOutputStream(file))) {
                writer.write(holder.getClipboard());
            }
        } catch (IOException | RuntimeException e) {
            plugin.getLogger().log(Level.WARNING, "Could not save the clipboard of " + player.getName(), e);
            // A partly written file is deleted so that a failed save leaves no broken schematic
            // behind.
            file.delete();
            throw CommandErrors.create(player, Message.CREATE_CLIPBOARD_SAVE_FAILED);
        }
        // Only the file name is returned, and the region refers to it relative to the plugin
        // folder.
        return file.getName();
    }

    private static @Nullable ClipboardFormat format() {
        // The first alias that WorldEdit knows wins, so the order of the list sets the preferred
        // format.
        for (String alias : List.of("sponge", "schem", "fast", "sponge.3")) {
            ClipboardFormat format = ClipboardFormats.findByAlias(alias);
            if (format != null) {
                return format;
            }
        }
        return null;
    }

    /**
     * WorldEdit's schematic folder, plus the player's own subfolder. Any runtime failure
     * yields no folders.
     */
    private static List<File> worldEditFolders(CommandSender sender) {
        try {
            WorldEdit worldEdit = WorldEdit.getInstance();
            // saveDir from the WorldEdit configuration is resolved against WorldEdit's working
            // directory.
            File folder = worldEdit.getWorkingDirectoryPath(worldEdit.getConfiguration().saveDir).toFile();
            List<File> folders = new ArrayList<>(List.of(folder));
            // Only players get the subfolder named by their UUID; other senders get just the
            // shared folder.
            if (sender instanceof Player player) {
                folders.add(new File(folder, player.getUniqueId().toString()));
            }
            return folders;
        } catch (RuntimeException e) {
            // Callers then simply find nothing in WorldEdit folders instead of failing.
            return List.of();
        }
    }

    /** Names of the files in the folder with a known clipboard format extension. */
    private static List<String> files(File folder) {
        // The extension set is read each time, so every format WorldEdit has registered counts.
        Set<String> extensions = Set.of(ClipboardFormats.getFileExtensionArray());
        File[] files = folder.listFiles(file -> file.isFile()
                && extensions.contains(extension(file.getName())));
        // listFiles returns null when the folder is missing or unreadable, and that becomes an
        // empty list.
        return files == null ? List.of()
                : Arrays.stream(files).map(File::getName).toList();
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        // For example, "mine.SCHEM" gives "schem", and a name with no dot gives an empty
        // extension.
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}
