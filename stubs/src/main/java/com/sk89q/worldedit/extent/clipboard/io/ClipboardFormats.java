// Stand-in for WorldEdit: looks up the known schematic formats by alias or file extension.
package com.sk89q.worldedit.extent.clipboard.io;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

public final class ClipboardFormats {
    private ClipboardFormats() {
    }

    public static ClipboardFormat findByAlias(String alias) {
        return Arrays.stream(BuiltInClipboardFormat.values())
                .filter(format -> format.getAliases().contains(alias.toLowerCase(Locale.ROOT)))
                .findFirst().orElse(null);
    }

    /** The format whose extension the file name ends with, or null. */
    public static ClipboardFormat findByFile(File file) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        return Arrays.stream(BuiltInClipboardFormat.values())
                .filter(format -> name.endsWith("." + format.getPrimaryFileExtension()))
                .findFirst().orElse(null);
    }

    public static String[] getFileExtensionArray() {
        return Arrays.stream(BuiltInClipboardFormat.values())
                .map(BuiltInClipboardFormat::getPrimaryFileExtension).toArray(String[]::new);
    }
}
