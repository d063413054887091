package helper;

import java.io.File;

/**
 * File size helper.
 */
public final class FileSizeHelper {
    /**
     * The file's length in bytes, 0 when it does not exist.
     */
    public static long getLength(File file) {
        return file.length();
    }
}
