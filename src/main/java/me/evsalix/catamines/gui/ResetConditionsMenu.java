/*
 * Shows a four-row menu for one mine's reset timer and blocks-left threshold, read fresh from the
 * mine registry on every draw. Each of the two icons maps click types to an admin command string:
 * left asks for typed input, shift-left and shift-right step the current value, and right turns
 * the condition off. Every click ends with a refresh so the icons can show the new state. When the
 * mine no longer exists, the menu sends the player back to the mine list instead of drawing.
 */
package me.evsalix.catamines.gui;

import java.util.Optional;

import me.evsalix.catamines.CataMines;
import me.evsalix.catamines.lang.Lang;
import me.evsalix.catamines.lang.Message;
import me.evsalix.catamines.model.BlocksLeft;
import me.evsalix.catamines.model.ResetConditions;
import me.evsalix.catamines.runtime.Mine;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/** Edits one mine's reset conditions. */
public final class ResetConditionsMenu extends Menu {

  private final String name;

  public ResetConditionsMenu(CataMines plugin, Player player, Menu parent, String name) {
    super(plugin, player, parent);
    this.name = name;
  }

  @Override
  protected Component title() {
    return Message.GUI_TITLE_RESET_CONDITIONS.component(player, name);
  }

  @Override
  protected int rows() {
    return 4;
  }

  @Override
  protected void draw() {
    Optional<Mine> found = plugin.getMineRegistry().get(name);
    if (found.isEmpty()) {
      // Opening the list is deferred to a scheduled task instead of happening inside draw itself.
      Bukkit.getScheduler().runTask(plugin, () -> new MineListMenu(plugin, player).open());
      return;
    }
    ResetConditions reset = found.get().definition().reset();
    // A missing timer counts as 0 seconds. The click handler below captures this value, so steps
    // are computed from the timer as it was at this draw.
    long seconds = reset.timer() == null ? 0 : reset.timer().toSeconds();

    set(
        11,
        Icons.item(Material.CLOCK, Icons.MINE_TIMER, player, timer(player, reset)),
        click -> {
          switch (click) {
            case LEFT -> {
              // Only the typed-input branch is gated by allowed here; the step and off branches
              // call command directly.
              if (allowed("timer", name)) {
                ask(
                    Message.GUI_PROMPT_TIMER,
                    input -> command("timer", name, "timer " + name + " " + input));
              }
            }
            case SHIFT_LEFT -> setTimer(seconds + 60);
            case SHIFT_RIGHT -> setTimer(seconds - 60);
            case RIGHT -> command("timer", name, "timer " + name + " off");
            default -> {}
          }
          refresh();
        });

    BlocksLeft remaining = reset.remaining();
    set(
        15,
        Icons.item(Material.STONE_PICKAXE, Icons.MINE_REMAINING, player, remaining(player, reset)),
        click -> {
          switch (click) {
            case LEFT -> {
              if (allowed("remaining", name)) {
                ask(
                    Message.GUI_PROMPT_REMAINING,
                    input -> command("remaining", name, "remaining " + name + " " + input.trim()));
              }
            }
            case SHIFT_LEFT -> stepRemaining(remaining, 1);
            case SHIFT_RIGHT -> stepRemaining(remaining, -1);
            case RIGHT -> command("remaining", name, "remaining " + name + " off");
            default -> {}
          }
          refresh();
        });
  }

  private void setTimer(long seconds) {
    // Zero or below turns the timer off; otherwise the value is sent in seconds. A 90-second timer
    // stepped down by 60 sends "30s", and one more step gives -30, which sends "off".
    command("timer", name, "timer " + name + " " + (seconds <= 0 ? "off" : seconds + "s"));
  }

  /** Shift-clicks move by 10 blocks or 5%, capped at 95%; stepping down from zero switches it off. */
  private void stepRemaining(@Nullable BlocksLeft current, int direction) {
    // With no threshold set, stepping up starts at 5% and stepping down does nothing.
    if (current == null) {
      if (direction > 0) {
        command("remaining", name, "remaining " + name + " 5%");
      }
      return;
    }
    // Example: a 90% threshold stepped up gives 95, and from 95 it stays at 95. A 5-block
    // threshold stepped down gives -5, clamped to 0 blocks, and a further step down from 0 sends
    // off.
    double next = current.amount() + direction * (current.percent() ? 5 : 10);
    if (current.percent()) {
      next = Math.min(95, next);
    }
    next = Math.max(0, next);
    String value =
        current.amount() == 0 && direction < 0
            ? "off"
            : (current.percent() ? BlocksLeft.percent(next) : BlocksLeft.blocks((long) next))
                .toString();
    command("remaining", name, "remaining " + name + " " + value);
  }

  /** The timer as shown in the lore: off, or its short time. */
  static Object timer(Player player, ResetConditions reset) {
    return reset.timer() == null
        ? Message.GUI_OFF.component(player)
        : Lang.get().time(reset.timer().toSeconds(), "short", player);
  }

  static Object remaining(Player player, ResetConditions reset) {
    return reset.remaining() == null
        ? Message.GUI_OFF.component(player)
        : reset.remaining().toString();
  }
}
