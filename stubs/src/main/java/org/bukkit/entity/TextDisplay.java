// Stand-in: a floating text; the stand-in server prints it when a player is shown it.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;

public interface TextDisplay extends Display {

    Component text();

    void text(Component text);

    /** The stand-in's text display, made by World.spawn. */
    final class Shown implements TextDisplay {
        private Location at;
        private Component text = Component.empty();
        private boolean valid = true;

        public Shown(Location at) {
            this.at = at;
        }

        @Override public Component text() { return text; }
        @Override public void text(Component text) { this.text = text; }
        @Override public Location getLocation() { return at.clone(); }
        @Override public boolean teleport(Location to) { at = to.clone(); return true; }
        @Override public void setBillboard(Billboard billboard) { }
        @Override public void setPersistent(boolean persistent) { }
        @Override public void setVisibleByDefault(boolean visible) { }
        @Override public boolean isValid() { return valid; }
        @Override public void remove() { valid = false; }
    }
}
