// Stand-in for WorldEdit: thrown when a session's clipboard is asked for while empty.
package com.sk89q.worldedit;

public class EmptyClipboardException extends WorldEditException {
    public EmptyClipboardException() {
        super("Your clipboard is empty.");
    }
}
