// Stand-in: a display entity, which only shows something.
package org.bukkit.entity;

public interface Display extends Entity {

    enum Billboard { FIXED, CENTER }

    void setBillboard(Billboard billboard);

    void setPersistent(boolean persistent);

    void setVisibleByDefault(boolean visible);

    boolean isValid();

    void remove();
}
