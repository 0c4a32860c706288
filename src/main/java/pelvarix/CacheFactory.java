package pelvarix;

/**
 * Cache factory for creating a cache object.
 */
public interface CacheFactory {

    /** Method called to obtain a Cache object. */
    Cache createCache();
}
