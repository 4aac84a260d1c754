// Stand-in for WorldEdit: a clipboard with the transform applied when it is pasted.
package com.sk89q.worldedit.session;

import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.math.transform.AffineTransform;
import com.sk89q.worldedit.math.transform.Transform;

public class ClipboardHolder {
    private final Clipboard clipboard;
    private Transform transform = new AffineTransform();

    public ClipboardHolder(Clipboard clipboard) {
        this.clipboard = clipboard;
    }

    public Clipboard getClipboard() { return clipboard; }

    public Transform getTransform() { return transform; }

    /**
     * A null transform is taken here, whereas WorldEdit rejects it.
     */
    public void setTransform(Transform transform) { this.transform = transform; }

    public PasteBuilder createPaste(Extent target) { return new PasteBuilder(this, target); }
}
