/*
 * Resolves a per-app directory for one kind of file through a single static helper that needs only
 * a Context.
 */
package com.selnevia.coderednext.util;

import android.content.Context;

import java.io.File;

public class FileHelper {

    /**
     * The app's own directory of the given type on external storage (no storage permission
     * needed), or its internal files directory when external storage is not available. The
     * directory exists on return.
     */
    public static File getExternalStorageDirectory(Context context, String type) {
        File dir = context.getExternalFilesDir(type);
        // getExternalFilesDir returns null when shared storage is unavailable. The fallback
        // ignores type and uses the root of the internal files directory.
        if (dir == null) {
            dir = context.getFilesDir();
        }
        dir.mkdirs();
        return dir;
    }
}
