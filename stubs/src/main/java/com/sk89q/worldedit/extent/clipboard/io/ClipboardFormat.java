// Stand-in for WorldEdit: a schematic file format.
package com.sk89q.worldedit.extent.clipboard.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

public interface ClipboardFormat {
    /** Lowercase names the format is found by. */
    Set<String> getAliases();

    String getPrimaryFileExtension();

    ClipboardReader getReader(InputStream inputStream) throws IOException;

    ClipboardWriter getWriter(OutputStream outputStream) throws IOException;
}
