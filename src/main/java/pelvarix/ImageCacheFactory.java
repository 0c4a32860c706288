/*
 * Builds a disk cache for splash images from a context held only weakly, so the factory does not
 * keep that context alive.
 */
package pelvarix;

import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * A factory for creating Ad image cache.
 */
public class ImageCacheFactory implements CacheFactory {

    /** {@code WeakReference<Context>} The weak reference of {@code Context}. */
    private WeakReference<Context> contextRef;

    /** {@code String} Optional description. */
    private String description;

    public ImageCacheFactory(Context context) {
        contextRef = new WeakReference<>(context);
    }

    /** Check if context is alive. */
    public void checkContext() {
        description = "it only use splash advertising image LRU cache.";
        if (null == contextRef.get()) {
            Logger.warn("ImgLruCacheFactory", "something wrong (context == null)");
        }
    }

    @Override
    public Cache createCache() {
        // Sets description before it is copied into the cache below; a cleared context only logs a
        // warning, and construction is still attempted with null.
        checkContext();
        DiskLruCache pelvarixDiskLruCache = null;
        try {
            pelvarixDiskLruCache = new DiskLruCache(contextRef.get(),
                    "pelvarix_splash_image_cache", 30000000);
            pelvarixDiskLruCache.setDescription(description);
        } catch (Exception ee) {
            Logger.error("ImgLruCacheFactory", "call create throw exception.", ee);
            Logger.warn("ImgLruCacheFactory", "unable to create PelvarixDiskLruCache.");
        }
        // Null when DiskLruCache construction threw; callers must check before casting the Cache
        // back to DiskLruCache.
        return pelvarixDiskLruCache;
    }
}
