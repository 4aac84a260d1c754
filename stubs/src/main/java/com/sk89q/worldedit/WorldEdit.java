// Stand-in for WorldEdit: the entry point holding the sessions, the block/pattern/mask parsers and the configuration.
package com.sk89q.worldedit;

import com.sk89q.worldedit.extension.factory.BlockFactory;
import com.sk89q.worldedit.extension.factory.MaskFactory;
import com.sk89q.worldedit.extension.factory.PatternFactory;
import com.sk89q.worldedit.session.SessionManager;

import java.io.File;
import java.nio.file.Path;

import org.bukkit.Bukkit;

public final class WorldEdit {
    private static final WorldEdit INSTANCE = new WorldEdit();

    private final BlockFactory blockFactory = new BlockFactory();
    private final PatternFactory patternFactory = new PatternFactory();
    private final MaskFactory maskFactory = new MaskFactory();
    private final SessionManager sessionManager = new SessionManager();
    private final LocalConfiguration configuration = new LocalConfiguration();
    private File workingDirectory;

    private WorldEdit() {
    }

    public static WorldEdit getInstance() { return INSTANCE; }

    public BlockFactory getBlockFactory() { return blockFactory; }

    public PatternFactory getPatternFactory() { return patternFactory; }

    public MaskFactory getMaskFactory() { return maskFactory; }

    public SessionManager getSessionManager() { return sessionManager; }

    public LocalConfiguration getConfiguration() { return configuration; }

    public EditSessionBuilder newEditSessionBuilder() { return new EditSessionBuilder(); }

    /** Stand-in helper: the folder relative paths are resolved against (the WorldEdit plug-in's data folder). */
    public void setWorkingDirectory(File workingDirectory) { this.workingDirectory = workingDirectory; }

    /** The path resolved against the working directory, which defaults to plugins/WorldEdit of the server. */
    public Path getWorkingDirectoryPath(String path) {
        File base = workingDirectory != null ? workingDirectory : new File(Bukkit.getWorldContainer(), "plugins/WorldEdit");
        return base.toPath().resolve(path);
    }
}
