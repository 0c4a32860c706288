package pelvarix;

/**
 * Base interface for a cache.
 */
public interface Cache {

}
