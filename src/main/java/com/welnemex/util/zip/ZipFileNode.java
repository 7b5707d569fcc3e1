package com.welnemex.util.zip;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Where the entries of a downloaded zip go: entries whose name ends with suffix are written to
 * target. A directory node (see all) takes every entry and keeps its relative path below target.
 */
public class ZipFileNode {
    private final String suffix;
    private final File target;
    private final boolean directory;

    public ZipFileNode(String suffix, File target) {
        this(suffix, target, false);
    }

    private ZipFileNode(String suffix, File target, boolean directory) {
        this.suffix = suffix;
        this.target = target;
        this.directory = directory;
    }

    /** One node that unpacks the whole zip into dir. */
    public static List<ZipFileNode> all(File dir) {
        List<ZipFileNode> nodes = new ArrayList<>();
        nodes.add(new ZipFileNode("", dir, true));
        return nodes;
    }

    /**
     * The file the entry is written to, or null when this node does not take it. An entry that
     * would land outside a directory node's target is rejected.
     */
    File resolve(String entryName) throws IOException {
        if (!entryName.endsWith(suffix)) return null;
        if (!directory) return target;
        File file = new File(target, entryName);
        if (!file.getCanonicalPath().startsWith(target.getCanonicalPath() + File.separator)) {
            throw new IOException("Zip entry outside target: " + entryName);
        }
        return file;
    }
}
