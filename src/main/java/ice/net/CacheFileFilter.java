/*
 * Keeps regular files ending in ".ice"; a directory with that suffix is rejected.
 */
package ice.net;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the cache's ".ice" files.
 */
public class CacheFileFilter implements FileFilter {

    public boolean accept(File file) {
        return file.isFile() && file.getName().endsWith(".ice");
    }
}
