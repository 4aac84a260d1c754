/*
 * Keeps the mines in memory in step with the YAML files in the mines directory and with their
 * state files in the state directory. loadAll and reload read files through load, which converts
 * CataMines 2 files first and puts parse or read failures into the broken map instead of the
 * loaded one. create, update, put, rename and delete write the mine file before they change the
 * maps. update, rename and delete then tell registered listeners, and rename and delete also
 * update the optional Variables. Loading, reload and these changing methods are synchronized on
 * the registry, while the two ConcurrentHashMaps let lookups run without that lock.
 */
package me.evsalix.catamines.runtime;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import me.evsalix.catamines.model.MineDefinition;
import me.evsalix.catamines.model.yaml.MineFormatException;
import me.evsalix.catamines.model.yaml.MineReader;
import me.evsalix.catamines.model.yaml.MineWriter;
import me.evsalix.catamines.model.yaml.V2Migrator;

import org.jetbrains.annotations.Nullable;

/**
 * Loads, owns and persists mines. Every mine file in the mines directory holds its complete
 * configuration. Runtime state is stored separately in the state directory.
 *
 * Corrupted files don't stop the plugin from running: a broken mine is reported and kept out of
 * the loaded set until its file is fixed and the mine is reloaded.
 */
public final class MineRegistry {

    private final Path minesDir;
    private final Path stateDir;
    private final Logger logger;

    /**
     * Loaded mines by name. A name sits either here or in broken, because a successful load
     * removes it from broken and markBroken removes it from here.
     */
    private final Map<String, Mine> mines = new ConcurrentHashMap<>();
    /**
     * Load failures keyed by mine name without the .yml suffix, kept so that contains and
     * fileNames still see the file.
     */
    private final Map<String, MineFormatException> broken = new ConcurrentHashMap<>();

    public MineRegistry(Path minesDir, Path stateDir, Logger logger) {
        this.minesDir = minesDir;
        this.stateDir = stateDir;
        this.logger = logger;
    }

    /** What one {@link #loadAll()} found. */
    public record LoadResult(int loaded, Map<String, MineFormatException> failed) {
    }

    /**
     * Clears both maps, then loads every .yml file directly inside minesDir in sorted order. The
     * v2-backup subdirectory and leftover temp files such as quarry.yml.tmp fail the suffix test
     * and are skipped. Mines already in memory are dropped rather than reloaded in place, so new
     * Mine objects are created.
     */
    public synchronized LoadResult loadAll() throws IOException {
        Files.createDirectories(minesDir);
        Files.createDirectories(stateDir);
        mines.clear();
        broken.clear();

        List<Path> files;
        try (Stream<Path> stream = Files.list(minesDir)) {
            files = stream.filter(p -> p.getFileName().toString().endsWith(".yml")).sorted().toList();
        }
        for (Path file : files) {
            String fileName = file.getFileName().toString();
            // Strips the suffix, so quarry.yml becomes the mine name quarry. A CataMines 2 file
            // may end up registered under a different, sanitized name.
            load(fileName.substring(0, fileName.length() - ".yml".length()));
        }

        Map<String, MineFormatException> failed = new TreeMap<>();
        // Failures are reported by file name, such as quarry.yml, in sorted order.
        broken.forEach((name, e) -> failed.put(name + ".yml", e));
        return new LoadResult(mines.size(), failed);
    }

    /** The outcome of one {@link #reload(String)}. */
    public enum ReloadOutcome { LOADED, BROKEN, REMOVED, NOT_FOUND }

    /**
     * Re-reads one mine from its file: edits to the mine file become live without a restart.
     * A mine whose file was deleted is dropped from the runtime — the file stays the single
     * source of truth.
     */
    public synchronized ReloadOutcome reload(String name) throws IOException {
        // A name the reader's pattern rejects is reported as NOT_FOUND without any file access.
        if (!MineReader.NAME.matcher(name).matches()) return ReloadOutcome.NOT_FOUND;
        if (!Files.exists(mineFile(name))) {
            Mine removed = mines.remove(name);
            // The dropped mine's state is written out, so its progress is read back if the file
            // returns.
            if (removed != null) saveState(removed);
            // The non-short-circuit | makes sure the broken entry is removed even when a loaded
            // mine was removed too, and either removal counts as REMOVED.
            return (removed != null | broken.remove(name) != null)
                    ? ReloadOutcome.REMOVED : ReloadOutcome.NOT_FOUND;
        }
        return load(name) ? ReloadOutcome.LOADED : ReloadOutcome.BROKEN;
    }

    /**
     * Loads one mine file, converting old CataMines 2 files in place first. Returns false (and
     * records the problem) when the file is broken.
     */
    private boolean load(String name) {
        Path file = mineFile(name);
        try {
            String text = Files.readString(file, StandardCharsets.UTF_8);
            if (V2Migrator.isV2(text)) {
                // Migration writes the converted file and may change the name, so the path is
                // recomputed and the converted text is read back from disk before parsing.
                name = migrateV2(name, text);
                file = mineFile(name);
            }
            MineDefinition definition = MineReader.read(Files.readString(file, StandardCharsets.UTF_8), name);
            broken.remove(name);
            Mine existing = mines.get(name); // reload in place: references stay alive
            if (existing != null) {
                // Only the definition is swapped. The state in memory wins over the state file,
                // and listeners are not notified on a reload.
                existing.setDefinition(definition);
                return true;
            }
            // A newly seen mine starts from an empty state, which is filled from its state file
            // when one exists.
            MineState state = new MineState();
            Path stateFile = stateFile(name);
            if (Files.exists(stateFile)) {
                MineStateIO.read(Files.readString(stateFile, StandardCharsets.UTF_8), state);
            }
            mines.put(name, new Mine(definition, state));
            return true;
        } catch (MineFormatException e) {
            markBroken(name, e);
            logger.warning(e.getMessage());
        } catch (IOException e) {
            // Read errors are wrapped in a MineFormatException so that broken() reports them like
            // parse errors.
            markBroken(name, new MineFormatException(name + ".yml", List.of("can't read file: " + e.getMessage())));
            logger.log(Level.WARNING, "Could not read " + file, e);
        }
        return false;
    }

    /**
     * Converts an old CataMines 2 file in place: the new file is written into {@code mines/},
     * the original is kept under {@code mines/v2-backup/<old>.yml}, and the migration notes are
     * logged as warnings.
     */
    private String migrateV2(String name, String text) throws MineFormatException, IOException {
        // Every character other than letters, digits, underscore and hyphen becomes an underscore,
        // so Gold Mine becomes Gold_Mine.
        String newName = name.replaceAll("[^A-Za-z0-9_-]", "_");
        // Refuses to overwrite an existing file under the sanitized name. The thrown exception
        // makes load mark the old name as broken.
        if (!newName.equals(name) && Files.exists(mineFile(newName))) {
            throw new MineFormatException(name + ".yml", List.of("is a CataMines 2 mine, but its new"
                    + " name " + newName + " is taken. Rename one of the files"));
        }
        V2Migrator.Result result = V2Migrator.migrate(text, newName, v2Items);

        Path backupDir = minesDir.resolve("v2-backup");
        Files.createDirectories(backupDir);
        // The backup is copied before anything is written, and REPLACE_EXISTING lets a repeated
        // migration overwrite an earlier backup.
        Files.copy(mineFile(name), backupDir.resolve(name + ".yml"), StandardCopyOption.REPLACE_EXISTING);
        writeDefinition(result.definition());
        // With an unchanged name, the original path is the one load reads the converted text back
        // from, so it must not be deleted.
        if (!newName.equals(name)) Files.delete(mineFile(name));

        logger.info("Converted CataMines 2 mine " + name + (newName.equals(name) ? "" : " (now " + newName + ")")
                + "; the old file is in mines/v2-backup.");
        result.notes().forEach(note -> logger.warning("Mine " + newName + ": " + note));
        return newName;
    }

    /**
     * Moves a mine from loaded to broken. The Mine object is dropped, so get returns empty until a
     * successful reload.
     */
    private void markBroken(String name, MineFormatException e) {
        broken.put(name, e);
        Mine removed = mines.remove(name);
        if (removed != null) saveState(removed); // don't lose progress earned on the old version
    }

    /** Mines whose files couldn't be loaded, keyed by mine name. */
    public Map<String, MineFormatException> broken() {
        // Returns a sorted copy, so later loads don't change what the caller holds.
        return Collections.unmodifiableMap(new TreeMap<>(broken));
    }

    /** Names of all mine files, loaded or broken. */
    public List<String> fileNames() {
        // Built fresh on each call. The case-insensitive sort puts Alpha, beta and Gamma in that
        // order.
        List<String> names = new ArrayList<>(mines.keySet());
        names.addAll(broken.keySet());
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    /** Translates items of old CataMines 2 mines during migration. */
    private BiFunction<Map<?, ?>, String, V2Migrator.Item> v2Items = V2Migrator::plainItem;

    /** Changes how old CataMines 2 items are translated when a mine is migrated. */
    public void setV2Items(BiFunction<Map<?, ?>, String, V2Migrator.Item> v2Items) {
        // Only migrations that run after this call use the new translator, so it has to be set
        // before loadAll to affect the files converted there.
        this.v2Items = v2Items;
    }

    /** Reacts to mine changes — update, rename, delete. */
    public interface ChangeListener {

        /** A mine's settings changed in place. */
        default void changed(Mine mine, MineDefinition before) {
        }

        /** A mine got a new name; state, variable assignments and the mine object moved over. */
        default void renamed(Mine mine, MineDefinition before) {
        }

        /** A mine and its runtime state are gone. */
        default void deleted(MineDefinition definition) {
        }
    }

    /**
     * Copy-on-write, so tell can iterate while a listener is being added.
     */
    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(ChangeListener listener) {
        listeners.add(listener);
    }

    private void tell(Consumer<ChangeListener> event) {
        for (ChangeListener listener : listeners) {
            try {
                event.accept(listener);
            } catch (RuntimeException e) {
                logger.log(Level.WARNING, "A mine change listener failed", e);
            }
        }
    }

    /** The directory holding the mine files. */
    public Path minesDir() {
        return minesDir;
    }

    public Collection<Mine> all() {
        // Returns a read-only live view that reflects mines loaded, renamed or deleted after the
        // call.
        return Collections.unmodifiableCollection(mines.values());
    }

    public List<String> names() {
        // Returns a sorted snapshot of loaded names only, so broken mines are left out.
        return mines.keySet().stream().sorted(String.CASE_INSENSITIVE_ORDER).toList();
    }

    public Optional<Mine> get(String name) {
        return Optional.ofNullable(mines.get(name));
    }

    public boolean contains(String name) {
        // Broken names count as taken, so create and rename won't write over a file that failed to
        // load.
        return mines.containsKey(name) || broken.containsKey(name);
    }

    public synchronized Mine create(MineDefinition definition) throws IOException {
        if (contains(definition.name())) {
            throw new IllegalStateException("Mine " + definition.name() + " already exists");
        }
        // The file is written before the map changes, so a failed write leaves the registry
        // untouched. No listener is told about a new mine.
        writeDefinition(definition);
        Mine mine = new Mine(definition, new MineState());
        mines.put(definition.name(), mine);
        return mine;
    }

    /** Saves new settings; listeners are only told when the definition reference changed. */
    public synchronized void update(Mine mine, MineDefinition definition) throws IOException {
        // The name keys both the file and the map, so changing it here would leave the old file
        // and the old entry behind.
        if (!definition.name().equals(mine.name())) {
            throw new IllegalArgumentException("Use rename() to change a mine's name");
        }
        MineDefinition before = mine.definition();
        // The file is written before memory changes, so an IOException leaves the mine's current
        // definition in place.
        writeDefinition(definition);
        mine.setDefinition(definition);
        // This is a reference comparison: passing the current definition again rewrites the file
        // but sends no event.
        if (before != definition) tell(l -> l.changed(mine, before));
    }

    /** Creates the mine or updates it when the name is taken. */
    public synchronized Mine put(MineDefinition definition) throws IOException {
        Mine existing = mines.get(definition.name());
        if (existing != null) {
            update(existing, definition);
            return existing;
        }
        return create(definition);
    }

    public synchronized void rename(Mine mine, MineDefinition renamed) throws IOException {
        String oldName = mine.name();
        String newName = renamed.name();
        MineDefinition before = mine.definition();
        // Also throws when newName equals the old name, because the old name is still registered.
        if (contains(newName)) throw new IllegalStateException("Mine " + newName + " already exists");
        writeDefinition(renamed);
        // The old file is removed only after the new one is written, so a failed write leaves the
        // mine under its old name.
        Files.deleteIfExists(mineFile(oldName));
        if (Files.exists(stateFile(oldName))) {
            // REPLACE_EXISTING covers a leftover state file under the new name, which contains
            // does not check. With no old state file nothing moves, and the next saveState writes
            // one under the new name.
            Files.move(stateFile(oldName), stateFile(newName), StandardCopyOption.REPLACE_EXISTING);
        }
        // The same Mine object is re-keyed, so references held elsewhere keep working.
        mines.remove(oldName);
        mine.setDefinition(renamed);
        mines.put(newName, mine);
        if (variables != null) variables.renameMine(oldName, newName);
        tell(l -> l.renamed(mine, before));
    }

    @Nullable
    private Variables variables;

    /** Keeps variable assignments in step when a mine is renamed or deleted. */
    public void setVariables(@Nullable Variables variables) {
        this.variables = variables;
    }

    public synchronized void delete(Mine mine) throws IOException {
        Files.deleteIfExists(mineFile(mine.name()));
        Files.deleteIfExists(stateFile(mine.name()));
        // The two-argument remove drops the entry only when the name still maps to this object.
        mines.remove(mine.name(), mine);
        if (variables != null) variables.deleteMine(mine.name());
        tell(l -> l.deleted(mine.definition()));
    }

    /** Persists the runtime state of one mine. */
    public void saveState(Mine mine) {
        try {
            // Write errors are logged rather than thrown, so markBroken and reload can call this
            // without handling them.
            writeAtomically(stateFile(mine.name()), MineStateIO.write(mine.state()));
        } catch (IOException e) {
            logger.log(Level.WARNING, "Could not save state of mine " + mine.name(), e);
        }
    }

    public void saveAllStates() {
        // Iterates a snapshot of the values, so concurrent loads or deletes don't affect the loop.
        new ArrayList<>(mines.values()).forEach(this::saveState);
    }

    private void writeDefinition(MineDefinition definition) throws IOException {
        writeAtomically(mineFile(definition.name()), MineWriter.write(definition));
    }

    private Path mineFile(String name) {
        return minesDir.resolve(name + ".yml");
    }

    private Path stateFile(String name) {
        return stateDir.resolve(name + ".yml");
    }

    /** Writes through a temp file so a crash can't leave a half-written mine file behind. */
    private static void writeAtomically(Path file, String content) throws IOException {
        // Creates missing parent directories, so this works even before loadAll has created them.
        Files.createDirectories(file.getParent());
        // The temp file sits beside the target, as in quarry.yml.tmp, so the move stays within one
        // directory.
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temp, content, StandardCharsets.UTF_8);
        try {
            // ATOMIC_MOVE is tried first. If the file system refuses it, this falls back to a
            // plain replacing move.
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** The first problem of {@code e}, for a one-line console message. */
    @Nullable
    public static String firstProblem(MineFormatException e) {
        // Returns null when the exception lists no problems.
        return e.getProblems().isEmpty() ? null : e.getProblems().getFirst();
    }
}
