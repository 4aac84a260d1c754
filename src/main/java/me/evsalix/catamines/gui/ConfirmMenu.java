/*
 * Asks for confirmation in one row: slot 0 shows the question with its argument and runs the
 * confirm action, and slot 8 reopens the parent menu.
 */
package me.evsalix.catamines.gui;

import me.evsalix.catamines.CataMines;
import me.evsalix.catamines.lang.Message;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** A one-row menu with a confirm button and a cancel button. */
public final class ConfirmMenu extends Menu {
    private final Icons.Icon question;
    /**
     * Filled into the question icon's text.
     */
    private final Object arg;
    private final Runnable onConfirm;

    public ConfirmMenu(
            final CataMines plugin,
            final Player player,
            final Menu parent,
            final Icons.Icon question,
            final Object arg,
            final Runnable onConfirm
    ) {
        super(plugin, player, parent);
        this.question = question;
        this.arg = arg;
        this.onConfirm = onConfirm;
    }

    @Override
    protected Component title() {
        return Message.GUI_TITLE_CONFIRM.component(this.player);
    }

    @Override
    protected int rows() {
        return 1;
    }

    @Override
    protected void draw() {
        set(0, Icons.item(Material.LIME_STAINED_GLASS_PANE, this.question, this.player, this.arg),
                type -> this.onConfirm.run());
        set(8, Icons.item(Material.RED_STAINED_GLASS_PANE, Icons.CANCEL, this.player),
                type -> this.parent.open());
    }
}
