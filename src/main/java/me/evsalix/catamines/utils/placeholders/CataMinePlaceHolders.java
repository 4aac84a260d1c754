/*
 * PlaceholderAPI expansion "catamines": %catamines_<value>_<mine>% gives a mine's blocks left, total
 * blocks, percent left or seconds until its next reset, the same numbers the Skript expressions
 * give. An unknown mine or value gives an empty answer.
 */
package me.evsalix.catamines.utils.placeholders;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import me.evsalix.catamines.CataMines;
import me.evsalix.catamines.runtime.Mine;

import org.bukkit.OfflinePlayer;

/**
 * The mine values for PlaceholderAPI.
 */
public final class CataMinePlaceHolders extends PlaceholderExpansion {

    private final CataMines plugin;

    public CataMinePlaceHolders(CataMines plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() { return "catamines"; }

    @Override
    public String getAuthor() { return "evsalix"; }

    @Override
    public String getVersion() { return plugin.getPluginMeta().getVersion(); }

    /** Stays registered when PlaceholderAPI reloads its expansions. */
    @Override
    public boolean persist() { return true; }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        int cut = params.indexOf('_');
        if (cut < 0) return "";
        Mine mine = plugin.getMineRegistry().get(params.substring(cut + 1)).orElse(null);
        if (mine == null) return "";
        return switch (params.substring(0, cut)) {
            case "remaining" -> String.valueOf(mine.state().remainingBlocks());
            case "total" -> String.valueOf(mine.state().totalBlocks());
            case "percent" -> String.valueOf(Math.round(mine.state().remainingPercent() * 10.0) / 10.0);
            case "reset" -> plugin.getResetScheduler().secondsUntilReset(mine, System.currentTimeMillis())
                    .stream().mapToObj(String::valueOf).findFirst().orElse("");
            default -> "";
        };
    }
}
