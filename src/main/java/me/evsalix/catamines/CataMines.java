/*
 * Starts and stops a mine plugin on Paper servers. On load it publishes the static instance and
 * merges new bundled settings into config.yml. On enable it builds the components in dependency
 * order: item library, mine registry, variables, rule library, resetter, WorldGuard regions,
 * scheduler, listeners, optional integrations, command and metrics. On disable it stops the
 * scheduled work and then saves mine states and variables. Other classes reach the components
 * through the static instance and its getters.
 */
package me.evsalix.catamines;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import me.evsalix.catamines.command.CataCommand;
import me.evsalix.catamines.gui.MenuListener;
import me.evsalix.catamines.items.ItemLibrary;
import me.evsalix.catamines.lang.Lang;
import me.evsalix.catamines.model.MineDefinition;
import me.evsalix.catamines.model.yaml.MineFormatException;
import me.evsalix.catamines.model.yaml.MineReader;
import me.evsalix.catamines.reset.BlockHealth;
import me.evsalix.catamines.reset.MineListener;
import me.evsalix.catamines.reset.MineResetter;
import me.evsalix.catamines.reset.PresenceListener;
import me.evsalix.catamines.reset.ResetScheduler;
import me.evsalix.catamines.rules.BuiltInComponents;
import me.evsalix.catamines.rules.RuleLibrary;
import me.evsalix.catamines.rules.RuleRegistry;
import me.evsalix.catamines.rules.RuleTasks;
import me.evsalix.catamines.runtime.FeatureUsage;
import me.evsalix.catamines.runtime.Mine;
import me.evsalix.catamines.runtime.MineRegistry;
import me.evsalix.catamines.runtime.Variables;
import me.evsalix.catamines.shaded.metrics.bukkit.Metrics;
import me.evsalix.catamines.shaded.metrics.charts.AdvancedPie;
import me.evsalix.catamines.shaded.metrics.charts.SimplePie;
import me.evsalix.catamines.shaded.metrics.charts.SingleLineChart;
import me.evsalix.catamines.skript.SkriptHook;
import me.evsalix.catamines.utils.ConfigFiles;
import me.evsalix.catamines.utils.UpdateChecker;
import me.evsalix.catamines.utils.helper.CompatibilityProvider;
import me.evsalix.catamines.utils.placeholders.CataMinePlaceHolders;
import me.evsalix.catamines.worldguard.MineRegions;

import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.Nullable;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Every component field stays null until onEnable reaches it, and onEnable stops before creating
 * any of them when Paper is absent.
 */
public final class CataMines extends JavaPlugin {

    /**
     * Main plugin class.
     */

    private static CataMines INSTANCE;

    /**
     * Built with the plugin object, but empty until BuiltInComponents.register fills it in
     * onEnable, before the rule library loads.
     */
    private final RuleRegistry ruleRegistry = new RuleRegistry();
    private MineRegistry mineRegistry;
    private ItemLibrary itemLibrary;
    private BlockHealth blockHealth;
    private RuleLibrary ruleLibrary;
    private final RuleTasks ruleTasks = new RuleTasks(this);
    private MineResetter resetter;
    private Variables variables;
    private Metrics metrics;
    private ResetScheduler resetScheduler;
    /**
     * Only assigned when WorldGuard is enabled; usedFeatures and callers of getMineRegions must
     * handle null.
     */
    private @Nullable MineRegions mineRegions;
    private CataCommand cataCommand;
    /**
     * Assigned as the last step of onEnable, so it is still null if enabling stops early; hence
     * the nullable getter.
     */
    private UpdateChecker updateChecker;

    public static CataMines getInstance() { return INSTANCE; }

    @Override
    public void onLoad() {
        INSTANCE = this;
        // Skipped off Paper, since onEnable will disable the plugin there anyway.
        if (isPaper()) prepareConfig();
    }

    @Override
    public void onEnable() {
        if (!isPaper()) {
            getLogger().severe("CataMines 3 needs Paper 1.21 or newer (or a fork of it, like Purpur). " +
                    "For Spigot, use CataMines 2: https://www.spigotmc.org/resources/96457");
            // Disabling and returning here leaves every component null, which is why onDisable
            // checks each one before use.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        CompatibilityProvider.checkCompatibility();
        new Lang(this).load();

        // The item library first: the v2 importer needs it.
        itemLibrary = new ItemLibrary(new File(getDataFolder(), "items.yml"), getLogger());
        itemLibrary.load();

        mineRegistry = new MineRegistry(getDataFolder().toPath().resolve("mines"),
                getDataFolder().toPath().resolve("data"), getLogger());
        // The v2 importer must be attached before loadAll, because loading may hand v2 items to
        // the item library built just above.
        mineRegistry.setV2Items(itemLibrary::importV2);
        try {
            // Failures of single mines are counted in the result rather than thrown; for example 5
            // loaded and 2 failed logs "Loaded 5 mines, 2 failed (see above)". An IOException is
            // logged and enabling continues with whatever the registry holds.
            MineRegistry.LoadResult result = mineRegistry.loadAll();
            getLogger().info("Loaded " + result.loaded() + " mines"
                    + (result.failed().isEmpty() ? "" : ", " + result.failed().size() + " failed (see above)"));
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not load mines", e);
        }

        variables = new Variables(getDataFolder().toPath().resolve("variables.yml"));
        try {
            // A failed load is only logged, and the same Variables object is still handed to the
            // registry and saved later.
            variables.load();
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not load variables.yml", e);
        }
        // The variables are attached after the mines are loaded. The save timer below waits 20 ×
        // 60 = 1200 ticks (one minute at 20 ticks per second) before its first run and then
        // repeats at that interval off the main thread.
        mineRegistry.setVariables(variables);
        // Save changed variables once a minute.
        getServer().getScheduler().runTaskTimerAsynchronously(this, this::saveVariables, 20L * 60, 20L * 60);

        // The built-in components must be registered before the rule library loads and compiles
        // against this registry.
        BuiltInComponents.register(ruleRegistry);

        // First start: write the bundled rules.yml
        if (!new File(getDataFolder(), "rules.yml").exists()) saveResource("rules.yml", false);
        ruleLibrary = new RuleLibrary(getDataFolder().toPath().resolve("rules.yml"), ruleRegistry, getLogger());
        ruleLibrary.load();

        resetter = new MineResetter(this, mineRegistry, new File(getDataFolder(), "schematics"),
                CompatibilityProvider.isFaweEnabled(), ruleRegistry);
        // This needs the resetter to exist, because it passes the configured speed and defaults
        // straight to it.
        loadMineDefaults();
        // Compile rules and warm up the resetter on the first server tick.
        getServer().getScheduler().runTask(this, () -> {
            // Compiling the rules and warming up the resetter run on the main thread one tick
            // after enabling, not during onEnable itself.
            ruleLibrary.compileAll();
            resetter.warmUp(mineRegistry.all());
        });

        if (CompatibilityProvider.isWorldGuardEnabled()) {
            mineRegions = new MineRegions(this);
            // Registered as a listener on the mine registry, so the region handler hears about
            // registry changes from here on.
            mineRegistry.addListener(mineRegions);
        }

        resetScheduler = new ResetScheduler(this, mineRegistry, resetter);
        resetScheduler.start();

        // The same BlockHealth instance is shared with MineListener and cleared on disable.
        blockHealth = new BlockHealth(this);
        getServer().getPluginManager().registerEvents(
                new MineListener(this, mineRegistry, resetter, blockHealth), this);
        getServer().getPluginManager().registerEvents(
                new PresenceListener(mineRegistry, resetter), this);
        getServer().getPluginManager().registerEvents(new MenuListener(this), this);
        if (CompatibilityProvider.isSkriptEnabled()) {
            boolean on;
            try {
                // A LinkageError is caught as well as a false return; either outcome reports the
                // failure through CompatibilityProvider.skriptFailed.
                on = SkriptHook.enable(this);
            } catch (LinkageError e) {   // unsupported Skript version
                getLogger().warning("Skript support is off: this Skript version isn't supported: " + e);
                on = false;
            }
            if (!on) CompatibilityProvider.skriptFailed();
        }

        cataCommand = new CataCommand(this);
        // The handler reads the cataCommand field, which is assigned just above, each time Paper
        // fires the commands lifecycle event.
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS,
                event -> cataCommand.register(event.registrar()));

        if (CompatibilityProvider.isPapiEnabled()) {
            new CataMinePlaceHolders(this).register();
        }

        // Run last among the components, because the chart suppliers read the mine registry, rule
        // library, item library and regions when charts are collected.
        setupMetrics();
        updateChecker = new UpdateChecker(this);
        updateChecker.start();
    }

    @Override
    public void onDisable() {
        // Shutdown order: block health is cleared, the scheduler is stopped before the resetter
        // shuts down, and mine states and variables are saved last.
        if (blockHealth != null) blockHealth.clear();
        if (resetScheduler != null) resetScheduler.stop();
        if (resetter != null) resetter.shutdown();
        if (metrics != null) metrics.shutdown();
        if (mineRegistry != null) mineRegistry.saveAllStates();  // runtime state isn't lost
        if (variables != null) saveVariables();
        INSTANCE = null;
    }

    /** Detects Paper (or a fork of it) by its lifecycle API. */
    private static boolean isPaper() {
        try {
            // This class exists only on Paper and its forks, so its presence tells the platform
            // apart.
            Class.forName("io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private void setupMetrics() {
        metrics = new Metrics(this, 12889);  // bStats plugin id
        // which WorldEdit actually runs here
        metrics.addCustomChart(new SimplePie("we_implementation", () ->
                CompatibilityProvider.isFaweEnabled() ? "FastAsyncWorldEdit" : "WorldEdit"));
        // total mines
        metrics.addCustomChart(new SingleLineChart("mines", () -> mineRegistry.all().size()));
        // the same, but banded
        metrics.addCustomChart(new SimplePie("mine_count", () ->
                FeatureUsage.countRange(mineRegistry.all().size())));
        // features in use
        metrics.addCustomChart(new AdvancedPie("features", this::usedFeatures));
        // integrations present on the server
        metrics.addCustomChart(new AdvancedPie("integrations", () -> {
            Map<String, Integer> installed = new HashMap<>();
            // Each enabled plugin contributes a count of 1, and absent ones are left out of the
            // map.
            for (String name : List.of("PlaceholderAPI", "WorldGuard", "Vault", "Skript", "Multiverse-Core")) {
                if (getServer().getPluginManager().isPluginEnabled(name)) installed.put(name, 1);
            }
            return installed;
        }));

        // did the installer come from CataMines 2 (a kept v2 backup is the tell)
        metrics.addCustomChart(new SimplePie("from_v2", () -> {
            // listFiles returns null when the backup folder is missing, which counts as "No", the
            // same as an empty folder.
            File[] backups = new File(getDataFolder(), "mines/v2-backup").listFiles();
            return backups != null && backups.length > 0 ? "Yes" : "No";
        }));
        // interface language
        metrics.addCustomChart(new SimplePie("language", () ->
                getConfig().getString("language", "en").toLowerCase(Locale.ROOT)));
    }

    /**
     * Features used by the loaded mines, the rule and item libraries and WorldGuard regions.
     */
    private Map<String, Integer> usedFeatures() {
        // Each feature or library found adds a count of 1. The counts say only whether something
        // is in use, not how many mines use it.
        List<MineDefinition> definitions = mineRegistry.all().stream().map(Mine::definition).toList();
        Map<String, Integer> used = new HashMap<>();
        for (String feature : FeatureUsage.of(definitions)) used.put(feature, 1);
        if (!ruleLibrary.names().isEmpty()) used.put("Rule library", 1);
        if (!itemLibrary.names().isEmpty()) used.put("Item library", 1);
        // any mine with an existing WorldGuard region
        if (mineRegions != null) try {
            if (definitions.stream().anyMatch(d -> !mineRegions.existing(d).isEmpty())) {
                used.put("WorldGuard regions", 1);
            }
        } catch (RuntimeException ignored) {  // region lookup failed: leave it out
        }
        return used;
    }

    public @Nullable UpdateChecker getUpdateChecker() { return updateChecker; }

    public MineRegistry getMineRegistry() { return mineRegistry; }

    public Variables getVariables() { return variables; }

    private void saveVariables() {
        try {
            // Called both from the asynchronous one-minute timer and from onDisable. A write
            // failure is logged as a warning and is not rethrown.
            variables.saveIfChanged();
        } catch (IOException e) {
            getLogger().log(Level.WARNING, "Could not save variables.yml", e);
        }
    }

    public RuleRegistry getRuleRegistry() { return ruleRegistry; }

    /**
     * Adds settings missing from the user's config.yml from the bundled one.
     * The previous file is preserved as {@code config.yml.old}.
     */
    public void prepareConfig() {
        File file = new File(getDataFolder(), "config.yml");
        // With no user config there is nothing to merge, so the bundled file is written as it is.
        if (!file.exists()) {
            saveDefaultConfig();  // fresh install: write the bundled one verbatim
            return;
        }
        try (InputStream in = getResource("config.yml")) {
            // Without a bundled config.yml in the jar there is nothing to compare against, so the
            // user file is left untouched.
            if (in == null) return;
            String bundled = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            String own = Files.readString(file.toPath(), StandardCharsets.UTF_8);
            // The bundled and user texts are compared as YAML strings, with a set naming
            // worldguard.flags passed in. Nothing is written unless the result reports a change.
            ConfigFiles.Update update = ConfigFiles.addMissing(bundled, own, Set.of("worldguard.flags"));
            if (!update.changed()) return;
            // The old file is copied over any earlier config.yml.old before the merged text
            // replaces config.yml.
            Files.copy(file.toPath(), new File(getDataFolder(), "config.yml.old").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            Files.writeString(file.toPath(), update.yaml(), StandardCharsets.UTF_8);
            getLogger().info("config.yml: added new settings " + String.join(", ", update.added()));
        } catch (YAMLException ignored) {
            // not valid YAML: leave the file alone
        } catch (IOException e) {
            getLogger().log(Level.WARNING, "Could not update config.yml", e);
        }
    }

    /**
     * Reads the reset speed and the {@code default} block from the user's config.
     * @return the problems it had, empty when all is well
     */
    public List<String> loadMineDefaults() {
        File file = new File(getDataFolder(), "config.yml");
        try {
            // A missing config.yml is read as an empty string, so readDefaults sees no default
            // block.
            String yaml = file.exists()
                    ? Files.readString(file.toPath(), StandardCharsets.UTF_8) : "";
            // The speed comes from the loaded Bukkit config, with 10 when the key is absent. The
            // default block is parsed from the raw file text instead.
            resetter.setMsPerTick(getConfig().getInt("reset-ms-per-tick", 10));
            resetter.setDefaults(MineReader.readDefaults(yaml));
            return List.of();
        } catch (MineFormatException e) {
            getLogger().warning(e.getMessage());
            // Format problems are logged as a single message and also returned as a list, so the
            // caller can report them. The resetter keeps its earlier defaults in that case.
            return e.getProblems();
        } catch (IOException e) {
            getLogger().log(Level.WARNING, "Could not read config.yml", e);
            return List.of("config.yml: can't read file: " + e.getMessage());
        }
    }

    public BlockHealth getBlockHealth() { return blockHealth; }

    public ItemLibrary getItemLibrary() { return itemLibrary; }

    public RuleLibrary getRuleLibrary() { return ruleLibrary; }

    public RuleTasks getRuleTasks() { return ruleTasks; }

    public @Nullable MineRegions getMineRegions() { return mineRegions; }

    public MineResetter getResetter() { return resetter; }

    public ResetScheduler getResetScheduler() { return resetScheduler; }

    public CataCommand getCataCommand() { return cataCommand; }

}
