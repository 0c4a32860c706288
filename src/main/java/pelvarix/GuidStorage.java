/*
 * Loads a GUID string kept in a fixed file under the external storage Android/data directory.
 * getGuidFile builds the path and creates its directory if missing. loadGuid then returns the
 * file's text with line breaks removed, or null when the file is absent, unreadable or fails to
 * read.
 */
package pelvarix;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public final class GuidStorage {
    private static File getGuidFile() {
        String sdcard = Environment.getExternalStorageDirectory()
                .getAbsolutePath();
        File guidDir = new File(sdcard + "/Android/data/", "/pelvarix006");

        // The directory is created even when only reading; if mkdirs fails, the file cannot exist
        // and loadGuid returns null.
        if (guidDir != null && !guidDir.exists()) {
            guidDir.mkdirs();
        }
        return new File(guidDir, "vpadnguid006");
    }

    public static String loadGuid() {
        String guid = null;
        File file = getGuidFile();
        if (file != null && !file.exists()) {
            return null;
        }
        if (!file.canRead()) {
            return null;
        }
        InputStream in = null;
        InputStreamReader ir = null;
        try {
            in = new FileInputStream(file);
            ir = new InputStreamReader(in, "UTF-8");
            BufferedReader br = new BufferedReader(ir);
            StringBuffer sb = new StringBuffer();
            String line = "";
            // readLine drops line terminators and lines are joined with nothing between them, so
            // "ab" and "cd" on two lines load as "abcd"; an empty file gives "" rather than null.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            guid = sb.toString();
            br.close();
        } catch (UnsupportedEncodingException e) {
            // Each read error is logged and leaves guid null.
            Logger.error("VponGuid", "loadGuid throw UnsupportedEncodingException", e);
        } catch (FileNotFoundException e) {
            Logger.error("VponGuid", "loadGuid throw FileNotFoundException", e);
        } catch (IOException e) {
            Logger.error("VponGuid", "loadGuid throw IOException", e);
        } finally {
            // On success br.close already closed the chain; these closes cover paths where an
            // exception skipped it.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger.error("VponGuid", "loadGuid in.close throw IOException", e);
                }
            }
            if (ir != null) {
                try {
                    ir.close();
                } catch (IOException e) {
                    Logger.error("VponGuid", "loadGuid ir.close throw IOException", e);
                }
            }
        }
        return guid;
    }
}
