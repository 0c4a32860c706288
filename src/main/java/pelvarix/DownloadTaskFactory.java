/*
 * Builds download tasks through one shared factory instance, created when the class loads; every
 * createTask call returns a new VideoDownloadTask with its arguments passed straight through.
 */
package pelvarix;

import android.content.Context;

public class DownloadTaskFactory {


    private static DownloadTaskFactory instance = new DownloadTaskFactory();


    public static VideoDownloadTask createTask(Context context, VideoDownloadTask.DownloadCallback callback, DiskLruCache diskLruCache) {
        return instance.newTask(context, callback, diskLruCache);
    }

    private VideoDownloadTask newTask(Context context, VideoDownloadTask.DownloadCallback callback, DiskLruCache diskLruCache)
    {
        return new VideoDownloadTask(context, callback, diskLruCache);
    }
}
