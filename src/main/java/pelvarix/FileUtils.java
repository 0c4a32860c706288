/*
 * File helpers that handle null input without throwing: they make sure a directory exists and read
 * a file's length within the int range, logging and returning null or 0 on failure.
 */
package pelvarix;

import java.io.File;

public class FileUtils {

    public static File createDirectory(String absolutePath) {
        if (absolutePath == null) {
            Logger.debug("Files", "createDirectory: absolutePath IS NULL");
            return null;
        }

        File directory = new File(absolutePath);
        // This passes if the path is already a directory, or if mkdirs creates it. A path that
        // exists as a plain file fails.
        if (!(directory.exists() && directory.isDirectory()
                || directory.mkdirs() && directory.isDirectory())) {
            Logger.debug("Files", "createDirectory: create directory failed");
            return null;
        }

        return directory;
    }

    public static int getIntLength(File file) {
        int intLength;

        if (file == null) {
            Logger.debug("Files", "intLength: file == null");
            return 0;
        }

        long length = file.length();

        // Large lengths are capped: a 3,000,000,000-byte file gives 2,147,483,647 instead of a
        // wrapped negative int.
        if (length >= Integer.MAX_VALUE) {
            Logger.debug("Files", "intLength: length > Integer.MAX_VALUE");
            intLength = Integer.MAX_VALUE;
        } else {
            intLength = (int) length;
        }

        return intLength;
    }
}
