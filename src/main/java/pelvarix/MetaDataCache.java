package pelvarix;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;

/** Cache for meta-data of splash Ad. */
public class MetaDataCache implements Cache {

    /** The nest directory name to hold meta-data file. */
    private String dirName;

    /** {@code String}, The file name to store meta-data. */
    private String fileName;

    private WeakReference<Context> contextRef;

    /** {@code String}, Optional description. */
    private String description;

    public MetaDataCache(Context context, String dirName, String fileName) {
        this.contextRef = new WeakReference<>(context);
        this.dirName = dirName;
        this.fileName = fileName;
    }

    /**
     * Write meta-data of a splash ad to underlying cache.
     * @param splashAdData - The splash ad meta-data.
     */
    public void writeMetaData(SplashAdData splashAdData) {
        FileOutputStream fileOutputStream = null;
        ObjectOutputStream objectOutputStream = null;

        try {
            // A context that is gone leaves nothing to write to.
            Context context = contextRef.get();
            if (context == null) {
                Logger.warn("MetaDataCache", "[splash-cache] no context, meta-data not written");
                return;
            }
            File cacheDirectory = FileUtils.createDirectory(context.
                    getFilesDir() + File.separator + dirName);

            // Overwrites any previous meta-data; the cache holds a single ad.
            File cacheFileLocation = new File(cacheDirectory + File.separator + fileName);

            Logger.info("MetaDataCache",
                    "[splash-cache] cacheFileLocStr: " + cacheFileLocation.getAbsolutePath());

            fileOutputStream = new FileOutputStream(cacheFileLocation);
            objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(splashAdData);
        } catch (FileNotFoundException e) {
            Logger.error("MetaDataCache", "[splash-cache] create MetaDataCache " +
                    "throw FileNotFoundException", e);
        } catch (IOException e) {
            Logger.error("MetaDataCache", "[splash-cache] create MetaDataCache " +
                    "throw IOException", e);
        } finally {
            try {
                // Both streams are closed independently of whether writing succeeded.
                if (null != fileOutputStream) {
                    fileOutputStream.close();
                }

                if (null != objectOutputStream) {
                    objectOutputStream.close();
                }

                Logger.info("MetaDataCache",
                        "[splash-cache] --------------END MetaDataCache Schedule--------------");
            } catch (IOException ioException) {
                Logger.error("MetaDataCache",
                        "[splash-cache] fos.close() && oos.close() throw Exception", ioException);
            }
        }
    }

    /**
     * Read meta-data of a splash ad from an underlying cache.
     * @return A splash ad meta-data object.
     */
    public SplashAdData readMetaData() {
        FileInputStream fileInputStream = null;
        ObjectInputStream objectInputStream = null;
        SplashAdData splashAdData = null;

        try {
            // Must build the same path as writeMetaData, deleteCacheFile and cacheFileExists.
            File cacheFileLocation = new File(contextRef.get().getFilesDir()
                    + File.separator + dirName + File.separator + fileName);

            fileInputStream = new FileInputStream(cacheFileLocation);
            objectInputStream = new ObjectInputStream(fileInputStream);
            // The file must hold a serialized SplashAdData written by writeMetaData. A missing
            // file is only a warning and yields null.
            splashAdData = (SplashAdData) objectInputStream.readObject();
        } catch (FileNotFoundException e) {
            Logger.warn("MetaDataCache", "[splash-cache] read MetaDataCache " +
                    "throw FileNotFoundException" + e.getMessage());
        } catch (Exception ee) {
            Logger.error("MetaDataCache", "[splash-cache] read MetaDataCache " +
                    "throw Exception", ee);
        } finally {
            try {
                if (null != fileInputStream) {
                    fileInputStream.close();
                }

                if (null != objectInputStream) {
                    objectInputStream.close();
                }
                // Returning from finally discards any exception still propagating, so callers only
                // ever see null on failure.
                return splashAdData;
            } catch(Exception ee) {
                Logger.error("MetaDataCache",
                        "[splash-cache] fos.close() && oos.close() throw Exception", ee);
            }
        }

        return splashAdData;
    }

    /**
     * Delete the cache file.
     * @return True if and only if the file or directory is successfully deleted; false otherwise
     */
    public boolean deleteCacheFile() {
        File cacheFile = new File(contextRef.get().getFilesDir()
                + File.separator + dirName + File.separator + fileName);
        // Returns false if the file did not exist.
        return cacheFile.delete();
    }

    /**
     * Test if the meta-data cache file exists.
     * @return True if and only if path is an existing file, directory, device, pipe or socket file,
     * or is a symlink to one of these types exists; false otherwise.
     */
    public boolean cacheFileExists() {
        File cacheFile = new File(contextRef.get().getFilesDir()
                + File.separator + dirName + File.separator + fileName);
        if (cacheFile.exists()) {
        	Logger.debug("MetaDataCache", "[splash-cache] file exists.");
            return true;
        } else {
        	Logger.debug("MetaDataCache", "[splash-cache] file doesn't exist.");
            return false;
        }
    }

    /** Setter for description. */
    public void setDescription(String description) {
        this.description = description;
    }
}
