/*
 * Maps zip entry names to files under one target directory and refuses any name that would escape
 * it.
 */
package com.welnemex.util.zip;

import java.io.File;
import java.io.IOException;

/** Where the entries of a downloaded zip go: every entry, at its relative path below a directory. */
public class ZipFileNode {
    private final File directory;

    private ZipFileNode(File directory) {
        this.directory = directory;
    }

    /** The node that unpacks the whole zip into dir. */
    public static ZipFileNode all(File dir) {
        return new ZipFileNode(dir);
    }

    /** The file the entry is written to. An entry that would land outside the directory is rejected. */
    File resolve(String entryName) throws IOException {
        File file = new File(directory, entryName);
        // The separator suffix makes a sibling fail, such as /data/cal2 for target /data/cal, and
        // an entry that resolves to the directory itself fails too.
        if (!file.getCanonicalPath().startsWith(directory.getCanonicalPath() + File.separator)) {
            throw new IOException("Zip entry outside target: " + entryName);
        }
        return file;
    }
}
