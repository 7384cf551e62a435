package com.zenvivik.android.util;

import java.io.File;
import java.text.DecimalFormat;

/**
 * Sizes of files and folders for display.
 */
public class FileSizeUtils {

    /**
     * The total size of the file, or of everything under the folder, as "0B", "512B", "1.5K",
     * "2.25M" or "1.1G". A missing path counts as 0B.
     */
    public static String getFormattedSize(String path) {
        long size = sizeOf(new File(path));
        DecimalFormat df = new DecimalFormat("#.##");
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return df.format(size / 1024.0) + "K";
        } else if (size < 1024 * 1024 * 1024) {
            return df.format(size / 1048576.0) + "M";
        }
        return df.format(size / 1073741824.0) + "G";
    }

    private static long sizeOf(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }
}
