/*
 * Relays a splash ad's events to a splash listener, and can first show an ad saved on disk by an
 * earlier session. The constructor accepts a saved ad only if its metadata exists, its image is
 * still in the image cache and it has not expired. loadAd works once per instance: after
 * permission and services checks it fetches the advertising id on a background thread. Then, on
 * the main thread, it shows any cached ad and requests a new one through AdContent. AdContent
 * reports back through the AdEventListener methods, which forward to the listener, and destroy
 * releases the activity and AdContent.
 */
package com.pelvarix.ads;

import android.os.Handler;
import android.app.Activity;
import android.view.ViewGroup;

import pelvarix.AdContent;
import pelvarix.AdContentItem;
import pelvarix.AdEventListener;
import pelvarix.DeviceInfo;
import pelvarix.DiskLruCache;
import pelvarix.FeatureFlags;
import pelvarix.ImageCacheFactory;
import pelvarix.Logger;
import pelvarix.MetaDataCache;
import pelvarix.MetaDataCacheFactory;
import pelvarix.NetworkInfo2;
import pelvarix.SplashAdData;

/**
 * Splash ad that can show an ad cached on disk by an earlier session and forwards ad events to a
 * PelvarixAdSplashListener.
 */
public class PelvarixSplashAd
  implements PelvarixAd, AdEventListener
{
  /**
   * Does the actual loading and display; destroy sets it to null, which the posted load task
   * checks before use.
   */
  protected AdContent adContent = null;
  private Activity activity;
  private PelvarixAdSplashListener adListener = null;
  private boolean invalidParams = false;
  /**
   * Passed to AdContent at construction; setEndurableSecond updates both copies.
   */
  private int endurableSecond = 3;
  /**
   * Set only when a listener hears of a received ad, so getExhibitionSecond returns -1 until then.
   */
  private boolean adReceived = false;
  /**
   * Both become true together in the constructor for a valid cached ad. useCache makes the load
   * task show it, and cacheReady is passed on to AdContent.loadAd.
   */
  private boolean cacheReady = false;
  private boolean useCache = false;
  /**
   * Cleared by the first loadAd, so every later call on this instance only logs a warning.
   */
  private boolean loadAllowed = true;

  public PelvarixSplashAd(Activity activity, String adUnitId, ViewGroup container) {
    this.activity = activity;
    this.adContent = new AdContent(activity, container, this, this.endurableSecond);

    // A null unit id is only recorded here; loadAd then reports INVALID_REQUEST to the listener.
    if (adUnitId == null)
      this.invalidParams = true;
    else {
      this.adContent.setAdUnitId(adUnitId);
      this.adContent.setCountryCode("TW");

      MetaDataCache metaDataCache = (MetaDataCache)new MetaDataCacheFactory(this.activity)
        .createCache();
      DiskLruCache diskLruCache = 
        (DiskLruCache)new ImageCacheFactory(this.activity)
        .createCache();

      // A cached splash ad is shown only while its image is still on disk and it has not expired
      if (metaDataCache.cacheFileExists()) {
        SplashAdData data = metaDataCache.readMetaData();

        // The metadata url is also the image cache key; metadata without its image is left on disk
        // but not used.
        if (diskLruCache.get(data.getUrl()) != null)
        {
          // Expired metadata is deleted and the cache is not used; a failed delete is only logged.
          boolean hasExpired = System.currentTimeMillis() > data.getExpireTime().longValue();
          if (hasExpired) {
            if (metaDataCache.deleteCacheFile())
              Logger.info("PelvarixSplashAd", "[splash-cache] ad has expired so delete success");
            else
              Logger.warn("PelvarixSplashAd", "[splash-cache] ad expired but delete fail");
          }
          else {
            Logger.info("PelvarixSplashAd", "[splash-cache] ad doesn't expire, so it can be displayed.");

            this.useCache = true;
            this.cacheReady = true;
          }
        } else {
          Logger.error("PelvarixSplashAd", "[splash-cache] metaData file exists but imageUri == null, so no cache");
        }
      }
    }
  }

  @Override
  public boolean isReady() {
    boolean ready = false;

    if (this.adContent != null) {
      ready = this.adContent.isReady();
    }

    return ready;
  }

  @Override
  public void loadAd(PelvarixAdRequest request) {
    Logger.info("PelvarixSplashAd", "call loadAd");

    if (!(this.loadAllowed)) {
      Logger.warn("PelvarixSplashAd", "PelvarixSplashAd throw Exception: Instance repeat the call: com.pelvarix.ad.PelvarixSplashAd.loadad");

      return;
    }

    this.loadAllowed = false;

    NetworkInfo2.recordCall("PelvarixSplashAd", "loadAd");

    // The two shifted timestamps only feed log lines; timeStamp ends as the current time.
    Long timeStamp = Long.valueOf(System.currentTimeMillis() - 86400000L);
    Logger.verbose("PelvarixSplashAd", "call loadAd, 過期時間 current timeStamp: " + timeStamp);

    timeStamp = Long.valueOf(System.currentTimeMillis() + 86400000L);
    Logger.verbose("PelvarixSplashAd", "call loadAd, 沒過期 current timeStamp: " + timeStamp);

    timeStamp = Long.valueOf(System.currentTimeMillis());

    Logger.verbose("PelvarixSplashAd", "call loadAd, current timeStamp: " + timeStamp + " milliseconds.");
    if (!(NetworkInfo2.hasRequiredPermissions(this.activity))) {
      Logger.warn("PelvarixSplashAd", "[splash] permission-checking is failed in loadAd!!");

      if (this.adListener != null) {
        this.adListener.onPelvarixFailedToReceiveAd(this, PelvarixAdRequest.PelvarixErrorCode.NETWORK_ERROR);
      }
      return;
    }

    // When the services class is missing or not running, a static flag is cleared for the whole
    // process, not only for this ad.
    boolean googlePlayServiceRunning = false;

    if (DeviceInfo.getInstance().isExistGooglePlayServiceClass()) {
      googlePlayServiceRunning = DeviceInfo.getInstance().isRunningGooglePlayService(this.activity);

      if (!(googlePlayServiceRunning)) {
        Logger.error("PelvarixSplashAd", "isRunningGooglePlayService(mContext) return false");

        FeatureFlags.googlePlayServiceEnabled = false;
      }
    } else {
      Logger.error("PelvarixSplashAd", "isExistGooglePlayServiceClass() return false");

      FeatureFlags.googlePlayServiceEnabled = false;
    }

    if (!(this.invalidParams)) {
      final Activity mc = this.activity;
      final Runnable showAdTask = new Runnable()
      {
        public void run() {
          // Checked because destroy may have nulled activity and adContent before this posted
          // task runs.
          if (PelvarixSplashAd.this.adContent == null)
            return;
          // The cached ad is loaded from local storage and its metadata deleted, so a later
          // instance does not show it again unless the delete fails. The listener is then told of
          // receipt before a fresh ad is requested.
          if (PelvarixSplashAd.this.useCache) {
            MetaDataCache metaDataCache = (MetaDataCache)new MetaDataCacheFactory(PelvarixSplashAd.this.activity)
              .createCache();

            SplashAdData data = metaDataCache.readMetaData();

            PelvarixSplashAd.this.adContent.loadContent(data.getUrl(), AdContentItem.LOCAL);

            if (metaDataCache.deleteCacheFile())
              Logger.info("PelvarixSplashAd", "[splash-cache] ad has displayed so delete success");
            else {
              Logger.warn("PelvarixSplashAd", "[splash-cache] ad has displayed but delete fail");
            }

            PelvarixSplashAd.this.onVponAdReceived();
          }
          // The listener may have destroyed the ad while it heard of the cached one.
          if (PelvarixSplashAd.this.adContent != null)
            PelvarixSplashAd.this.adContent.loadAd(request, PelvarixSplashAd.this.cacheReady);
        }
      };
      // The advertising id is fetched off the main thread, then loading continues on the main thread
      Thread t = new Thread(new Runnable()
      {
        // getAdvertisingId is called for its effect and its result discarded; a failure is logged
        // and loading continues. If posting to the main looper throws, the load task never runs
        // and no listener call follows.
        public void run() {
          try {
            DeviceInfo.getInstance().getAdvertisingId(mc);
          } catch (Exception e) {
            Logger.debug("PelvarixSplashAd", "DeviceDataCollector.instance().getAdvertisingId(mc); return Exception", e);
          }
          try
          {
            new Handler(mc.getMainLooper()).post(showAdTask);
          } catch (Exception ex) {
            Logger.debug("PelvarixSplashAd", "go back main thread throw Exception", ex);
          }
        }
      });
      t.start();
    }
    else {
      Logger.warn("PelvarixSplashAd", "[splash] invalid parameters in loadAd!!");

      if (this.adListener != null)
        this.adListener.onPelvarixFailedToReceiveAd(this, PelvarixAdRequest.PelvarixErrorCode.INVALID_REQUEST);
    }
  }

  public int getExhibitionSecond()
  {
    if (this.adReceived) {
      return this.adContent.getExhibitionSecond();
    }

    return -1;
  }

  public void disableCountDown()
  {
    this.adContent.setCountDownEnabled(false);
  }

  public void enableCountDown()
  {
    this.adContent.setCountDownEnabled(true);
  }

  public void setEndurableSecond(int endurableSecond) {
    this.endurableSecond = endurableSecond;
    this.adContent.setEndurableSecond(this.endurableSecond);
  }

  public void setAdListener(PelvarixAdSplashListener listener)
  {
    this.adListener = listener;
  }

  @Override
  @Deprecated
  public void setAdListener(PelvarixAdListener adListener) {
    Logger.warn("PelvarixSplashAd", "call public void setAdListener(PelvarixAdSplashListener adListener) instead.");
  }

  @Override
  @Deprecated
  public void stopLoading()
  {
  }

  @Override
  @Deprecated
  public void onVponPresent()
  {
  }

  /**
   * Called by AdContent, and by the load task for a cached ad; receipt is recorded only if a
   * listener is set.
   */
  @Override
  public void onVponAdReceived() {
    if (this.adListener != null) {
      this.adReceived = true;
      this.adListener.onPelvarixReceiveAd(this);
    }
  }

  @Override
  public void onVponAdFailed(PelvarixAdRequest.PelvarixErrorCode code)
  {
    if (this.adListener != null)
      this.adListener.onPelvarixFailedToReceiveAd(this, code);
  }

  @Override
  public void onVponClick() {
    if (this.adListener != null)
      this.adListener.onPelvarixClickAd(this);
  }

  @Override
  public void onVponDismiss() {
    if (this.adListener != null)
      this.adListener.onPelvarixAllowToDismissAd(this);
  }

  @Override
  public void onVponLeaveApplication() {
    if (this.adListener != null) {
      this.adListener.onPelvarixLeaveApplication(this);
    }
  }

  /**
   * Nulls the fields the posted load task checks, so a load still in flight stops before touching
   * them.
   */
  public void destroy() {
    if (this.activity != null) {
      this.activity = null;
    }
    if (this.adContent != null) {
      this.adContent.destroy();
      this.adContent = null;
    }
  }

  @Override
  @Deprecated
  public void onControllerWebViewReady(int index, int displaySeconds) {
  }

  @Override
  @Deprecated
  public void onPrepareExpandMode()
  {
  }

  @Override
  @Deprecated
  public void onLeaveExpandMode()
  {
  }
}
