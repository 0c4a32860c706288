package pelvarix;

/**
 * Where the content that AdContent shows comes from.
 */
public enum AdContentItem {

    /** The ad image is in the local image cache (DiskLruCache), its meta-data in the MetaDataCache. */
    LOCAL
}
