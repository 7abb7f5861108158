/*
 * Deletes downloaded files whose top-level names start with "job-ota-", then removes the download
 * directory itself if nothing is left. It returns how many regular files were deleted.
 */
package com.ex2.streaming.media;

import java.io.File;

final class OtaDownloadCleanup {
    static int clean(File downloadDir) {
        File[] entries = downloadDir.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read, so the result
        // is 0.
        if (entries == null) return 0;
        int removed = 0;
        for (File entry : entries) {
            String name = entry.getName();
            if (!name.startsWith("job-ota-")) continue;
            if (entry.isDirectory()) {
                File[] children = entry.listFiles();
                if (children != null) {
                    // Only direct child files are deleted and counted; nested folders are left in
                    // place.
                    for (File child : children) {
                        if (child.isFile() && child.delete()) removed++;
                    }
                }
                // This succeeds only if the folder is now empty, and removing a folder is never
                // counted.
                entry.delete();
            } else if (entry.isFile() && entry.delete()) {
                removed++;
            }
        }
        File[] remaining = downloadDir.listFiles();
        // Deletes the download directory only when nothing at all remains in it.
        if (remaining != null && remaining.length == 0) downloadDir.delete();
        return removed;
    }

    private OtaDownloadCleanup() {}
}
