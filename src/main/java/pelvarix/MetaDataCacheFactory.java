package pelvarix;

import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * A factory for creating meta-data cache of a splash ad.
 */
public class MetaDataCacheFactory implements CacheFactory {

    /** The weak reference of {@code Context}. */
    private WeakReference<Context> contextRef;

    /** Optional description. */
    private String description;

    public MetaDataCacheFactory(Context context) {
        contextRef = new WeakReference<Context>(context);
    }

    /** Ensure that context is alive. */
    public void checkContext() {
        description = "it only use splash advertising meta data cache.";
        if (null == contextRef.get()) {
            Logger.warn("MetaDataCacheFactory", "something wrong (context == null)");
        }
    }

    @Override
    public Cache createCache() {
        // Sets the description first, then warns if the context is gone; the cache is still
        // created with whatever context remains.
        checkContext();

        // Directory and file names fix where MetaDataCache reads and writes, so changing them
        // orphans existing cached data.
        MetaDataCache metaDataCache = new MetaDataCache(contextRef.get(),
                "pelvarix_splash_metaData_cache" , "PelvarixSplashAdData");
        metaDataCache.setDescription(description);

        return metaDataCache;
    }
}
