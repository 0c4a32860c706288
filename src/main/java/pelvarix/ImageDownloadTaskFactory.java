/*
 * Creates ImageDownloadTask objects through a single instance made in a static initializer. The
 * static createDownloadTask forwards its arguments to a private builder that calls the task's
 * package-private constructor.
 */
package pelvarix;

import android.content.Context;

/**
 * Factory for constructing @ImageDownloadTask.
 */
public class ImageDownloadTaskFactory {

    private static ImageDownloadTaskFactory instance;

    static {
        instance = new ImageDownloadTaskFactory();
    }

    public static ImageDownloadTask createDownloadTask(Context context,
            ImageDownloadTask.DownloadCallback callback, DiskLruCache diskLruCache) {
        return instance.buildDownloadTask(context, callback, diskLruCache);
    }

    private ImageDownloadTask buildDownloadTask(Context context,
            ImageDownloadTask.DownloadCallback callback, DiskLruCache diskLruCache) {
        return new ImageDownloadTask(context, callback, diskLruCache);
    }

}
