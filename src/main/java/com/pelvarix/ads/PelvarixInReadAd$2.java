package com.pelvarix.ads;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

import retrofit2.Callback;

import pelvarix.Logger;
import pelvarix.VastParser;

class PelvarixInReadAd$2
  extends PelvarixInReadAd.ResponseBodyCallback
{
  final PelvarixInReadAd inReadAd;

  PelvarixInReadAd$2(PelvarixInReadAd ad)
  {
    ad.super();
    this.inReadAd = ad;
  }
  
  @Override
  protected PelvarixAdRequest.PelvarixErrorCode checkErrorCode()
  {
    if (this.responseBody != null) {
      try
      {
        String responseStr = this.responseBody.string();
        Logger.debug("PelvarixInReadAd", "responseStr : " + responseStr);
        JSONObject json = new JSONObject(responseStr);
        // Both keys are required; if either is missing, getString throws and the result is
        // INTERNAL_ERROR.
        String status = json.getString("status");
        String errorMessage = json.getString("errorMessage");
        if ("ok".equals(status))
        {
          JSONArray ads = json.getJSONArray("ads");
          // An "ok" reply with an empty ads array still returns null, and the VAST response stays
          // as it was.
          if (ads.length() > 0)
          {
            // Only the first ad's "content" is parsed as VAST.
            VastParser vastParser = new VastParser(ads.getJSONObject(0).getString("content"));
            inReadAd.vastResponse = vastParser.parse(inReadAd.vastResponse);
          }
          return null;
        }
        // The literal "null" is skipped because a JSON null field can come back as that text.
        if (errorMessage != null && !errorMessage.isEmpty() && !"null".equals(errorMessage)) {
          Logger.debug("PelvarixInReadAd", "errorMessage : " + errorMessage);
        }
        // Only "no_bid" means NO_FILL; any other non-ok status is INTERNAL_ERROR.
        if ("no_bid".equals(status)) {
          return PelvarixAdRequest.PelvarixErrorCode.NO_FILL;
        }
        return PelvarixAdRequest.PelvarixErrorCode.INTERNAL_ERROR;
      }
      catch (IOException e)
      {
        Logger.error("PelvarixInReadAd", e.getMessage(), e);
        return PelvarixAdRequest.PelvarixErrorCode.INTERNAL_ERROR;
      }
      catch (JSONException e)
      {
        Logger.error("PelvarixInReadAd", e.getMessage(), e);
        return PelvarixAdRequest.PelvarixErrorCode.INTERNAL_ERROR;
      }
      catch (XmlPullParserException e)
      {
        Logger.error("PelvarixInReadAd", e.getMessage(), e);
        return PelvarixAdRequest.PelvarixErrorCode.INTERNAL_ERROR;
      }
    }
    // A missing body is not treated as an error.
    return null;
  }
  
  @Override
  protected Callback<ResponseBody> getNextCallback()
  {
    // After the first reply, wrapper follow-ups go to the wrapper callback.
    return inReadAd.wrapperCallback;
  }
}
