package pelvarix;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache of downloaded files (ad images, videos) in a directory of the application's cache dir.
 * Each entry is one file, named by the MD5 of its key (the URL). When the files together grow over
 * the maximum size, the least recently used ones are deleted first. Use order is shared by all
 * caches of the same directory in the process and kept on disk as the files' modification times.
 */
public class DiskLruCache implements Cache {

    /** Use order of each directory: file name to length, least recently used first. */
    private static final Map<String, LinkedHashMap<String, Long>> ORDERS = new HashMap<>();

    private final File directory;

    private final long maxSize;

    /** Entries of this directory, shared with other caches of it; guarded by itself. */
    private final LinkedHashMap<String, Long> entries;

    /** {@code String} Optional description. */
    private String description;

    /**
     * Opens (creating if needed) the cache directory {@code dirName} under the cache dir.
     * @throws IOException when the directory cannot be created.
     */
    public DiskLruCache(Context context, String dirName, long maxSize) throws IOException {
        // Null when the directory cannot be created; that becomes an IOException below.
        this.directory = FileUtils.createDirectory(context.getCacheDir() + File.separator + dirName);
        if (directory == null) {
            throw new IOException("cannot create cache directory " + dirName);
        }
        this.maxSize = maxSize;
        // All caches of one directory share one order map, so they see each other's entries and
        // evictions.
        synchronized (ORDERS) {
            String path = directory.getAbsolutePath();
            LinkedHashMap<String, Long> order = ORDERS.get(path);
            if (order == null) {
                order = readDirectory(directory);
                ORDERS.put(path, order);
            }
            this.entries = order;
        }
        // Opening with a smaller maxSize trims the shared entries at once.
        synchronized (entries) {
            trimToSize();
        }
    }

    /** Entries found on disk, oldest use first; unfinished writes are deleted. */
    private static LinkedHashMap<String, Long> readDirectory(File directory) {
        // Access order (true) moves an entry to the end on get and put, so iteration starts at the
        // least recently used.
        LinkedHashMap<String, Long> order = new LinkedHashMap<>(16, 0.75f, true);
        File[] files = directory.listFiles();
        if (files == null) {
            return order;
        }
        // Oldest modification first restores the use order from disk, since get touches the file.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File file : files) {
            // A .tmp file is a write that did not finish; only complete files become entries.
            if (file.getName().endsWith(".tmp")) {
                file.delete();
            } else if (file.isFile()) {
                order.put(file.getName(), file.length());
            }
        }
        return order;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The cached file of the key, or null when it is not cached. A hit makes the entry the most
     * recently used.
     */
    public File get(String key) {
        String name = fileName(key);
        synchronized (entries) {
            // get (not containsKey) moves the entry to the most recently used end.
            if (entries.get(name) == null) {
                return null;
            }
            File file = new File(directory, name);
            if (!file.exists()) {
                // The file is gone from disk, so the stale entry is dropped.
                entries.remove(name);
                return null;
            }
            // Touching the file keeps the disk order in step with the map for the next process.
            file.setLastModified(System.currentTimeMillis());
            return file;
        }
    }

    /** The path of the cached file of the key as a Uri, or null when it is not cached. */
    public Uri getCachedUri(String key) {
        File file = get(key);
        return file != null ? Uri.parse(file.getAbsolutePath()) : null;
    }

    /**
     * Stores everything the stream gives under the key (replacing an earlier entry), then deletes
     * least recently used entries until the cache fits its maximum size. The stream is closed.
     * @return true when the entry is in the cache afterwards.
     */
    public boolean put(String key, InputStream in) throws IOException {
        String name = fileName(key);
        // Written to a temp file and renamed, so the entry only appears once the whole file is
        // there.
        File tmp = File.createTempFile(name, ".tmp", directory);
        try {
            OutputStream out = new FileOutputStream(tmp);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            tmp.delete();
            throw e;
        } finally {
            // The stream is closed whether the copy succeeds or fails.
            in.close();
        }

        synchronized (entries) {
            File file = new File(directory, name);
            // Fails when an old file exists and cannot be deleted, or when the rename fails; &&
            // binds tighter than ||.
            if (file.exists() && !file.delete() || !tmp.renameTo(file)) {
                tmp.delete();
                throw new IOException("cannot store cache file " + file);
            }
            // Remove then put places it at the most recently used end with its new length.
            entries.remove(name);
            entries.put(name, file.length());
            Logger.debug("DiskLruCache", "cached " + key + " (" + file.length() + " bytes)");
            trimToSize();
            // False when the entry alone exceeds maxSize, because trimming then evicts it too:
            // with maxSize 100, a 150-byte file is stored and deleted.
            return entries.containsKey(name);
        }
    }

    /** Deletes least recently used entries while the total size is over the maximum. */
    private void trimToSize() {
        // The total is summed from the recorded lengths, not read from disk.
        long size = 0;
        for (Long length : entries.values()) {
            size += length;
        }
        Iterator<Map.Entry<String, Long>> it = entries.entrySet().iterator();
        // Eldest first: maxSize 100 with entries of 60, 30 and 40 bytes removes only the 60-byte
        // one (130 to 70).
        while (size > maxSize && it.hasNext()) {
            Map.Entry<String, Long> eldest = it.next();
            new File(directory, eldest.getKey()).delete();
            size -= eldest.getValue();
            it.remove();
            Logger.debug("DiskLruCache", "evicted " + eldest.getKey());
        }
    }

    /** Lowercase hex MD5 of the key, a safe file name for any URL. */
    private static String fileName(String key) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return DeviceUtils.bytesToHex(md.digest(key.getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException | IOException e) {
            // Fallback name when MD5 or UTF-8 is not available.
            return String.valueOf(key.hashCode());
        }
    }
}
