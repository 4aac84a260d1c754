/*
 * Base for menus that show a list over several pages. Subclasses supply the entries and each
 * entry's icon and click handler. draw cuts out the current page, places it from slot 0, and adds
 * arrows on the bottom bar relative to bar(). The zero-based page index is the only state, and it
 * survives refresh().
 */
package me.evsalix.catamines.gui;

import java.util.List;

import me.evsalix.catamines.CataMines;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * A {@link Menu} that pages a list of entries over the first {@link #perPage()} slots of the
 * chest, with previous/next arrows on the bottom bar.
 */
public abstract class PagedMenu<T> extends Menu {

    /**
     * Zero-based page index. It is kept across refreshes and clamped on each draw.
     */
    private int page;

    protected PagedMenu(CataMines plugin, Player player, @Nullable Menu parent) {
        super(plugin, player, parent);
    }

    /** Entries per page; five rows of the chest by default. */
    protected int perPage() {
        return 45;
    }

    /** The entries, in display order. Read fresh on every draw. */
    protected abstract List<T> entries();

    /** The icon for one entry. */
    protected abstract ItemStack icon(T entry);

    /** The click handler for one entry; {@code null} makes it inert. */
    @Nullable
    protected abstract Click click(T entry);

    @Override
    protected void draw() {
        List<T> all = entries();
        // This is ceiling division with at least one page. 46 entries at 45 per page give 2 pages,
        // and an empty list gives 1 page.
        int pages = Math.max(1, (all.size() + perPage() - 1) / perPage());
        // Pulls the page back when the list has shrunk since the last draw.
        page = Math.min(page, pages - 1);

        int first = page * perPage();
        for (int i = 0; i < perPage() && first + i < all.size(); i++) {
            T entry = all.get(first + i);
            set(i, icon(entry), click(entry));
        }

        // The arrow labels use 1-based numbers. Previous shows page, which is the previous page's
        // 1-based number, and next shows page + 2.
        if (page > 0) {
            set(bar() + 3, Icons.item(Material.SPECTRAL_ARROW, Icons.PREVIOUS_PAGE, player, page, pages),
                    type -> { page--; refresh(); });
        }
        if (page < pages - 1) {
            set(bar() + 5, Icons.item(Material.SPECTRAL_ARROW, Icons.NEXT_PAGE, player, page + 2, pages),
                    type -> { page++; refresh(); });
        }
    }
}
