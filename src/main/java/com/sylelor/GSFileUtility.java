package com.sylelor;

import android.net.Uri;

import java.io.File;
import java.io.IOException;

/**
 * Temporary image files in the app's cache folder, handed to the camera and the cropper as file
 * Uris.
 */
public class GSFileUtility {
    /**
     * Returns null when the file can't be made.
     */
    public static Uri createTemporaryImageUri(String prefix, String suffix) {
        try {
            File dir = GSGameInstance.getSharedInstance().getContext().getCacheDir();
            return Uri.fromFile(File.createTempFile(prefix, suffix, dir));
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean deleteFileByUri(Uri uri) {
        return uri.getPath() != null && new File(uri.getPath()).delete();
    }
}
