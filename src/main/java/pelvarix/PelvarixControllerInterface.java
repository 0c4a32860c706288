package pelvarix;

/**
 * What an ad page's plug-in hands to its host controller: the Location URL of the ad and the
 * impression and click tracking URLs that came with it.
 */
public interface PelvarixControllerInterface {

    void setRedirectUrl(String url);

    void setImpressionUrl(String url);

    void setClickUrl(String url);
}
