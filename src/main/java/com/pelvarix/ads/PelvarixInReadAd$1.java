package com.pelvarix.ads;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

import okhttp3.ResponseBody;

import org.xmlpull.v1.XmlPullParserException;

import retrofit2.Call;
import retrofit2.Callback;

import pelvarix.AdErrorListener;
import pelvarix.Logger;
import pelvarix.VastAd;
import pelvarix.VastParser;

class PelvarixInReadAd$1
  extends PelvarixInReadAd.ResponseBodyCallback
{
  final PelvarixInReadAd inReadAd;

  PelvarixInReadAd$1(PelvarixInReadAd ad)
  {
    ad.super();
    this.inReadAd = ad;
  }
  
  @Override
  public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable throwable)
  {
    super.onFailure(call, throwable);
    // Only a timeout is reported to the listener as a wrapper timeout; the base class has already
    // handled the failure.
    if ((throwable instanceof SocketTimeoutException)) {
      if (inReadAd.statusListener != null) {
        ((AdErrorListener)inReadAd.statusListener).onAdError(VastAd.VastErrorCode.WRAPPER_TIMEOUT);
      }
    }
  }
  
  @Override
  protected PelvarixAdRequest.PelvarixErrorCode checkErrorCode()
  {
    if (this.responseBody != null)
    {
      InputStream inputStream = this.responseBody.byteStream();
      VastParser vastParser = new VastParser(inputStream);
      try
      {
        // The new parse builds on the earlier response, so wrapper data from earlier hops is kept.
        inReadAd.vastResponse = vastParser.parse(inReadAd.vastResponse);
        Logger.debug("PelvarixInReadAd", "wrapper tried counts : " + inReadAd.vastResponse.getFiredCount());
      }
      catch (XmlPullParserException e)
      {
        if (inReadAd.statusListener != null) {
          ((AdErrorListener)inReadAd.statusListener).onAdError(VastAd.VastErrorCode.GENERAL_WRAPPER_ERROR);
        }
        return PelvarixAdRequest.PelvarixErrorCode.NO_FILL;
      }
      catch (IOException e)
      {
        if (inReadAd.statusListener != null) {
          ((AdErrorListener)inReadAd.statusListener).onAdError(VastAd.VastErrorCode.GENERAL_WRAPPER_ERROR);
        }
        return PelvarixAdRequest.PelvarixErrorCode.NO_FILL;
      }
    }
    // A title that has not been fired yet counts as another wrapper hop, so the same callback is
    // run again rather than treated as a failure.
    boolean isWrapper = (inReadAd.vastResponse.getAdTitle() != null) && (!inReadAd.vastResponse.hasFired(inReadAd.vastResponse.getAdTitle()));
    Logger.info("PelvarixInReadAd", "isWrapper ? " + isWrapper);
    Logger.info("PelvarixInReadAd", "vast is inLine within ? " + inReadAd.vastResponse.isEnded());
    // Returning null means no error: either another wrapper remains or an inline ad has ended the
    // chain.
    if ((isWrapper) || (inReadAd.vastResponse.isEnded()))
    {
      return null;
    }
    else
    {
      // Wrappers ran out without any inline ad, so the listener gets its own VAST code while the
      // caller sees NO_FILL.
      if (inReadAd.statusListener != null) {
        ((AdErrorListener)inReadAd.statusListener).onAdError(VastAd.VastErrorCode.NO_AD_RESPONSE_AFTER_WRAPPERS);
      }
      return PelvarixAdRequest.PelvarixErrorCode.NO_FILL;
    }
  }
  
  @Override
  protected Callback<ResponseBody> getNextCallback()
  {
    // Returns itself so every later wrapper response goes through this same check.
    return this;
  }
}
