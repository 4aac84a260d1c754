/*
 * Answers the version subcommand with a diagnostics report. report() gathers ordered name/value
 * pairs, and the executor sends a header and then one line per pair while building a plain-text
 * copy of the same pairs. Players also get a clickable message that copies that text to the
 * clipboard. The update checker, server, WorldEdit plugin, Java properties, hook plugins and mine
 * registry are read again on each run, and nothing is kept between runs.
 */
package me.evsalix.catamines.commands.generic;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.evsalix.catamines.CataMines;
import me.evsalix.catamines.command.SubCommand;
import me.evsalix.catamines.lang.Message;
import me.evsalix.catamines.runtime.Mine;
import me.evsalix.catamines.utils.UpdateChecker;
import me.evsalix.catamines.utils.helper.CompatibilityProvider;

import net.kyori.adventure.text.event.ClickEvent;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * A diagnostics report of the plugin, server, WorldEdit, Java, hooked plugins and mines, which
 * players can copy to the clipboard.
 */
public class VersionCommand extends SubCommand {

  /** The plugins the report looks at, by name. */
  private static final List<String> HOOKS =
      List.of("PlaceholderAPI", "WorldGuard", "Vault", "Skript", "Multiverse-Core");

  public VersionCommand(CataMines plugin) {
    super(plugin, "version", Message.VERSION_USAGE, Message.VERSION_DESCRIPTION, "ver");
  }

  @Override
  protected void build(LiteralArgumentBuilder<CommandSourceStack> node) {
    node.executes(ctx -> {
      CommandSender sender = sender(ctx);
      Map<String, String> lines = report();
      Message.VERSION_HEADER.send(sender);
      StringBuilder copy = new StringBuilder();
      lines.forEach((name, value) -> {
        Message.VERSION_LINE.send(sender, name, value);
        // Each pair ends in a newline, and strip() below removes the final one, so the copied text
        // has no trailing blank line.
        copy.append(name).append(": ").append(value).append('\n');
      });
      // Only players get the copy message; other senders see just the lines.
      if (sender instanceof Player) {
        sender.sendMessage(Message.VERSION_COPY.component(sender)
            .clickEvent(ClickEvent.copyToClipboard(copy.toString().strip())));
      }
      return Command.SINGLE_SUCCESS;
    });
  }

  private Map<String, String> report() {
    // LinkedHashMap keeps the put order, so both chat and the copied text list CataMines, Server,
    // WorldEdit, Java, Plugins, Mines.
    Map<String, String> lines = new LinkedHashMap<>();

    String version = plugin.getPluginMeta().getVersion();
    UpdateChecker updates = plugin.getUpdateChecker();
    // A missing update checker is treated like no newer release, and the suffix is left off.
    String newer = updates == null ? null : updates.newer();
    lines.put("CataMines", version + (newer == null ? "" : " (" + newer + " is out)"));

    lines.put("Server", Bukkit.getName() + " " + Bukkit.getVersion());

    String worldEdit = CompatibilityProvider.isFaweEnabled() ? "FastAsyncWorldEdit" : "WorldEdit";
    lines.put("WorldEdit", worldEdit + " " + pluginVersion(worldEdit));

    lines.put("Java", System.getProperty("java.version") + " ("
        + System.getProperty("java.vendor") + ")");

    List<String> hooks = new ArrayList<>();
    // Hooks that are not installed are skipped; installed but disabled ones are still listed with
    // a marker, e.g. "Vault 1.7 (disabled)".
    for (String name : HOOKS) {
      Plugin hook = Bukkit.getPluginManager().getPlugin(name);
      if (hook != null) {
        hooks.add(name + " " + hook.getPluginMeta().getVersion()
            + (hook.isEnabled() ? "" : " (disabled)"));
      }
    }
    // "-" means none of the hook plugins is installed.
    lines.put("Plugins", hooks.isEmpty() ? "-" : String.join(", ", hooks));

    int suspended = 0;
    for (Mine mine : registry().all()) {
      // A mine counts as suspended when the resetter reports at least one problem for it.
      if (!plugin.getResetter().problems(mine).isEmpty()) {
        suspended++;
      }
    }
    lines.put("Mines", registry().all().size() + " loaded, " + suspended + " suspended, "
        + registry().broken().size() + " with file errors");
    return lines;
  }

  private static String pluginVersion(String name) {
    Plugin found = Bukkit.getPluginManager().getPlugin(name);
    // "?" is shown when no plugin by that name is installed.
    return found == null ? "?" : found.getPluginMeta().getVersion();
  }

}
