// Stand-in for WorldEdit: reads one clipboard from a schematic stream; closing closes the stream.
package com.sk89q.worldedit.extent.clipboard.io;

import com.sk89q.worldedit.extent.clipboard.Clipboard;

import java.io.Closeable;
import java.io.IOException;

public interface ClipboardReader extends Closeable {
    Clipboard read() throws IOException;
}
