// Stand-in for WorldEdit: thrown when block, pattern or mask input does not parse.
package com.sk89q.worldedit.extension.input;

import com.sk89q.worldedit.WorldEditException;

public class InputParseException extends WorldEditException {
    public InputParseException(String message) {
        super(message);
    }
}
