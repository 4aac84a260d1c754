/*
 * Asks the release feed set as update-checker.url in config.yml for the released versions, one per
 * line, off the main thread. The highest one above the running version is kept for /cm version and
 * announced on the console; pre-releases only count while a pre-release runs. An empty url turns
 * the check off.
 */
package me.evsalix.catamines.utils;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.logging.Level;

import me.evsalix.catamines.CataMines;
import me.evsalix.catamines.lang.Message;

import org.bukkit.Bukkit;
import org.jetbrains.annotations.Nullable;

/**
 * Finds out whether a newer CataMines is out.
 */
public final class UpdateChecker {

    private final CataMines plugin;
    private volatile @Nullable String newer;

    public UpdateChecker(CataMines plugin) {
        this.plugin = plugin;
    }

    /** Starts one check in the background, unless no feed is set. */
    public void start() {
        String url = plugin.getConfig().getString("update-checker.url", "");
        if (url.isBlank()) return;
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> check(url));
    }

    /** The newer version found, or null. */
    public @Nullable String newer() {
        return newer;
    }

    private void check(String url) {
        String current = plugin.getPluginMeta().getVersion();
        try (HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()) {
            HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(10)).build(), HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) throw new java.io.IOException("HTTP " + response.statusCode());
            String best = null;
            for (String line : response.body().split("\\R")) {
                String version = line.strip();
                if (version.isEmpty() || Versions.isPreRelease(version) && !Versions.isPreRelease(current)) continue;
                if (Versions.compare(version, current) > 0 && (best == null || Versions.compare(version, best) > 0)) best = version;
            }
            newer = best;
            if (best != null) Message.UPDATE_AVAILABLE.send(Bukkit.getConsoleSender(), best, current);
        } catch (Exception e) {
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            plugin.getLogger().log(Level.WARNING, "Could not check for updates at " + url + ": " + e);
        }
    }
}
