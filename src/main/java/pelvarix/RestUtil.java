/*
 * Sends GET requests to the ad servers and builds the query data they carry. Each executeRequest
 * or enqueueRequest call builds a new OkHttp client through createHttpClient and wraps it in
 * Retrofit. That client gets a header-and-gzip interceptor, an optional host-rewriting
 * interceptor, TLS backed by the default trust store, a cookie jar, and 3-second timeouts.
 * buildParams gathers device, network, location and targeting values, and buildQueryString encodes
 * them onto a URL; buildServerUrl separately turns a JSON object into a query URL. setAdRequest
 * must be called before buildParams if the targeting fields are to be included.
 */
package pelvarix;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;

import com.pelvarix.ads.PelvarixAdRequest;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Url;

public class RestUtil {

    /**
     * Each check is delegated to the default HttpsURLConnection verifier, which is looked up on
     * every call; this field is installed on every client built below.
     */
    private HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession sslSession) {
            HostnameVerifier defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            return defaultHostnameVerifier.verify(hostname, sslSession);
        }
    };


    /**
     * 必须要传入一个context，因为每次build一个httpclient的时候，需要在user agent上面加上其他东西
     */
    private OkHttpClient createHttpClient(Context context, boolean isFollowRedirect) throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        Logger.debug("RestUtil", "getDefaultClient(isFollowRedirect:" + isFollowRedirect + ") invoked!!");
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Initialising with a null KeyStore makes the factory use the system's default trusted CA
        // certificates.
        trustManagerFactory.init((KeyStore) null);
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        trustManagers = wrapTrustManagers(trustManagers);
        // wrapTrustManagers returns one X509TrustManager, so this check holds for the wrapped
        // array; a default manager that is not X509 fails earlier, at the cast inside
        // wrapTrustManagers.
        if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
            throw new IllegalStateException("Unexpected default trust managers:"
                    + Arrays.toString(trustManagers));
        }
        X509TrustManager trustManager = (X509TrustManager) trustManagers[0];

        // OkHttp's sslSocketFactory overload also needs the X509TrustManager behind the factory,
        // so the same wrapped manager goes to both the SSLContext and the builder.
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustManagers, null);
        SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Interceptors run in the order added, so the user-agent and gzip step sees the request
        // first and the optional host rewrite sees its result.
        builder.addInterceptor(new GzipRequestInterceptor(context));
        builder.followRedirects(isFollowRedirect);
        // Setting for runs on this machine: -Dpelvarix.adserver=http://localhost:PORT sends the
        // requests for the ad hosts to a stand-in server there (stubs.StandInAdServer).
        String adServer = System.getProperty("pelvarix.adserver");
        if (adServer != null) {
            // HttpUrl.get throws IllegalArgumentException if the property is not a valid http or
            // https URL, which makes client creation fail.
            builder.addInterceptor(new AdServerInterceptor(HttpUrl.get(adServer)));
        }

        // Connect and read timeouts are 3000 ms each; cookies go through
        // CookieManager.getInstance(), and hostnames are checked by the verifier field.
        return builder
                .sslSocketFactory(sslSocketFactory, trustManager)
                .cookieJar(CookieManager.getInstance())
                .connectTimeout(3000, TimeUnit.MILLISECONDS)
                .hostnameVerifier(hostnameVerifier)
                .readTimeout(3000, TimeUnit.MILLISECONDS)
                .build();
    }

    private OkHttpClient createHttpClient(Context context) throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        // This overload always follows redirects.
        return createHttpClient(context, true);
    }

    /**
     * Blocking: runs the GET on the calling thread and returns the Retrofit response even for
     * non-2xx status codes, while network failures surface as IOException. A new client is built
     * per call, so no connection pool is shared between requests; followRedirects false lets the
     * caller see 3xx responses.
     */
    public Response<ResponseBody> executeRequest(Context context, String url, boolean followRedirects) throws IOException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        OkHttpClient client = createHttpClient(context, followRedirects);
        // Retrofit requires a base URL, but an absolute url passed through @Url replaces it; only
        // a relative url resolves against this host.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://www.ads.example")
                .client(client)
                .build();
        AdService adService = retrofit.create(AdService.class);
        return adService.fetchUrl(url).execute();
    }

    /**
     * Same as the three-argument form, with redirects followed.
     */
    public Response<ResponseBody> executeRequest(Context context, String url) throws IOException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        OkHttpClient client = createHttpClient(context);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://www.ads.example")
                .client(client)
                .build();
        AdService adService = retrofit.create(AdService.class);
        return adService.fetchUrl(url).execute();
    }

    /**
     * Asynchronous: the callback runs later on Retrofit's callback executor, which on Android is
     * the main thread. Errors while creating the client are still thrown to the caller directly.
     */
    public void enqueueRequest(Context context, String url, Callback<ResponseBody> callback) throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        OkHttpClient client = createHttpClient(context);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://www.ads.example")
                .client(client)
                .build();
        AdService adService = retrofit.create(AdService.class);
        adService.fetchUrl(url).enqueue(callback);
    }

    public void enqueueRequest(Context context, String url, String bidId, Callback<ResponseBody> callback) throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        // The query string is appended as is, so url must not already contain '?'; for example url
        // ".../ad" and bidId "b1" become ".../ad?id=b1&ua=...", with the keys in HashMap order.
        enqueueRequest(context, url + buildQueryString(context, bidId), callback);
    }

    public static String buildServerUrl(JSONObject jsonObject) {
        Logger.verbose("RestUtil", "combineServerUrlFromJSON.jsonObject : " + jsonObject.toString());

        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme("https")
                .authority("tw-api.ads.example")
                .appendPath("api")
                .appendPath("webviewAdReq");
        try {

            // ms_not_accs replaces ms when both are present
            if (jsonObject.has("ms") && jsonObject.has("ms_not_accs")) {
                jsonObject.remove("ms");
                jsonObject.put("ms", jsonObject.get("ms_not_accs"));
                jsonObject.remove("ms_not_accs");
            }

            // String, Integer, Long and Double values are added as text, while booleans, nested
            // objects and other types are skipped; Uri.Builder percent-encodes each key and value.
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = jsonObject.get(key);
                if (value instanceof String) {
                    uriBuilder.appendQueryParameter(key, (String) value);
                } else if (value instanceof Integer ||
                        value instanceof Long ||
                        value instanceof Double) {
                    uriBuilder.appendQueryParameter(key, String.valueOf(value));
                } else if (value instanceof JSONArray) {
                    // An array is flattened by stripping brackets and quotes and joining its items
                    // with underscores, so ["a","b",3] becomes a_b_3; an empty array gives an
                    // empty string and no parameter.
                    String arrayContent = value.toString().replace("[", "")
                            .replace("]", "")
                            .replace(",", "_")
                            .replace("\"", "");
                    if (!arrayContent.isEmpty()) {
                        uriBuilder.appendQueryParameter(key, arrayContent);
                    }
                }
            }
        } catch (JSONException e) {
            // On a JSONException, the parameters appended so far are kept and the partial URL is
            // still returned.
            Logger.debug("RestUtil", "combineServerUrlFromJSON throws JSONException!", e);
        }
        return uriBuilder.build().toString();
    }

    /**
     * Produces "?key=value&..." from buildParams, with each value URL-encoded in UTF-8 and each
     * key written as is. Entries whose value is null are left out, and the order follows HashMap
     * iteration.
     */
    private String buildQueryString(Context context, String bidId) {
        HashMap<String, String> map = buildParams(context, bidId);
        StringBuilder sb = new StringBuilder();
        sb.append("?");
        Logger.debug("RestUtil", "map.size : " + map.size());
        Set<String> keySet = map.keySet();
        int i = 0;
        for (String key : keySet) {
            try {
                Logger.debug("RestUtil", "key : " + key);
                Logger.debug("RestUtil", "value : " + map.get(key));

                // URLEncoder uses form encoding, so a space becomes '+', and "Mozilla/5.0 (Linux"
                // becomes "Mozilla%2F5.0+%28Linux".
                String encodedValue = (map.get(key) == null) ? null : URLEncoder.encode(map.get(key), "UTF-8");

                if (encodedValue != null) {
                    sb.append(key).append("=").append(encodedValue);
                    if (i != keySet.size() - 1) {
                        sb.append("&");
                    }
                }
                i++;
            } catch (UnsupportedEncodingException e) {
                Logger.debug("RestUtil", e.getMessage(), e);
            }
        }

        Logger.debug("RestUtil", "sb.toString : " + sb.toString());
        return sb.toString();
    }

    HashMap<String, String> buildParams(Context context, String bidId) {
        // A value is null here whenever its helper returns null, and buildQueryString drops such
        // entries. The Android ID hashes, advertising ID, Wi-Fi, location and targeting groups are
        // added only when their condition holds.
        HashMap<String, String> postParameters = new HashMap<>();

        postParameters.put("id", bidId);
        postParameters.put("ua", getUserAgent(context));
        postParameters.put("format", "json");
        postParameters.put("language", DeviceUtils.getLanguage());
        postParameters.put("st", "mobile_app");
        postParameters.put("sdk", "pelvarix-sdk-a");
        postParameters.put("sdkv", "v4.8.6-20190308");
        postParameters.put("os", "Android");
        postParameters.put("osv", Build.VERSION.RELEASE);
        postParameters.put("orientation", String.valueOf(DeviceUtils.getOrientation(context)));
        postParameters.put("devmake", Build.MANUFACTURER);
        postParameters.put("devmodel", Build.MODEL);
        // devtime is Unix time in whole seconds, so 1700000000500 ms becomes "1700000000".
        postParameters.put("devtime", String.valueOf(System.currentTimeMillis() / 1000));
        postParameters.put("devtz", TimeZone.getDefault().getID());

        // pxratio is the display density factor, for example 2.0 on a 320 dpi screen.
        postParameters.put("pxratio", String.valueOf(DeviceUtils.getDisplayMetrics(context).density));

        postParameters.put("connection_type", CellNetworkInfo.getConnectionName(context));
        postParameters.put("nis", String.valueOf(CellNetworkInfo.getRadioNetworkType(context)));
        postParameters.put("mcc", CellNetworkInfo.getNetworkMcc(context));
        postParameters.put("mnc", CellNetworkInfo.getNetworkMnc(context));

        postParameters.put("appid", context.getPackageName());

        String androidId = DeviceUtils.getAndroidId(context);
        // The MD5 and SHA-1 variants are sent only alongside the raw Android ID.
        if (androidId != null) {
            postParameters.put("udid", androidId);
            postParameters.put("md5udid", DeviceUtils.getAndroidIdMd5(context));
            postParameters.put("sha1udid", DeviceUtils.getAndroidIdSha1(context));
        }

        postParameters.put("carrier", CellNetworkInfo.getNetworkOperatorName(context));

        String aaid = DeviceInfo.getInstance().getAdvertisingId();
        // The advertising ID is sent under both aaid and rdid, and rdidtype names its kind.
        if (aaid != null) {
            postParameters.put("aaid", aaid);
            postParameters.put("rdid", aaid);
            postParameters.put("rdidtype", "aaid");
        }

        // Wi-Fi fields need an active Wi-Fi connection and a true canReadWifiInfo.
        // refreshConnectionInfo is called before any of the monitor's getters are read.
        if (CellNetworkInfo.getConnectionCode(context) == CellNetworkInfo.CONNECTION_WIFI && NetworkInfo2.canReadWifiInfo(context)) {
            WifiEnvironmentMonitor wifiEnvironmentMonitor = WifiEnvironmentMonitor.getInstance(context);
            wifiEnvironmentMonitor.refreshConnectionInfo();
            postParameters.put("wifi_ssid", wifiEnvironmentMonitor.getSsid());
            postParameters.put("wifi_bssid", wifiEnvironmentMonitor.getBssid());

            String macAddr = DeviceUtils.getWifiMac(context);
            if (macAddr != null) {
                postParameters.put("mac", macAddr);
            }

            postParameters.put("wifi_level", String.valueOf(wifiEnvironmentMonitor.getSignalLevel()));
            postParameters.put("wif_raw_level", String.valueOf(wifiEnvironmentMonitor.getRssi()));
        }

        // Location is only added when location access is allowed
        if (NetworkInfo2.hasFineLocationPermission(context) || NetworkInfo2.hasCoarseLocationPermission(context)) {
            Location location = LocationProvider.getInstance(context).getLocation();
            // loc is "latitude,longitude" and loc_prec is the accuracy in metres rounded to a
            // whole number; without a last known location, none of the three loc keys is sent.
            if (location != null) {
                postParameters.put("loc_prec", String.valueOf(Math.round(location.getAccuracy())));
                postParameters.put("loc", String.valueOf(location.getLatitude() + "," + location.getLongitude()));
                // loc_age is the age of the fix in milliseconds, capped at Integer.MAX_VALUE
                // (2147483647 ms, about 24.8 days); a fix taken 5000 ms ago gives "5000".
                if (System.currentTimeMillis() - location.getTime() > Integer.MAX_VALUE) {
                    postParameters.put("loc_age", String.valueOf(Integer.MAX_VALUE));
                } else {
                    postParameters.put("loc_age", String.valueOf(System.currentTimeMillis() - location.getTime()));
                }
            }
        }

        DisplayMetrics displayMetrics = DeviceUtils.getDisplayMetrics(context);
        // s_w and s_h are pixel counts from the DisplayMetrics returned by
        // DeviceUtils.getDisplayMetrics.
        postParameters.put("s_w", String.valueOf(displayMetrics.widthPixels));
        postParameters.put("s_h", String.valueOf(displayMetrics.heightPixels));

        // Targeting comes from the request stored by setAdRequest. An age of 0 is treated as
        // unset, and getGender() must not return null because name() is called on it.
        if (adRequest != null) {
            if (adRequest.getAge() != 0) {
                postParameters.put("age", String.valueOf(adRequest.getAge()));
            }
            postParameters.put("gender", adRequest.getGender().name());
            Set<String> keywords = adRequest.getKeywords();
            StringBuilder sb = new StringBuilder();
            int i = 0;
            // Keywords are joined with underscores in set iteration order, so {sports, news} can
            // give "sports_news"; an empty set adds no kw key.
            for (String keyword : keywords) {
                sb.append(keyword);
                if (i != keywords.size() - 1) {
                    sb.append("_");
                }
                i++;
            }
            if (!sb.toString().isEmpty()) {
                postParameters.put("kw", sb.toString());
            }
        }
        return postParameters;
    }
    
    /**
     * The request is held per RestUtil instance and read only by buildParams; while it is null, no
     * targeting fields are sent.
     */
    private PelvarixAdRequest adRequest = null;

    public void setAdRequest(PelvarixAdRequest adRequest) {
        this.adRequest = adRequest;
    }
      
    


    private static String getUserAgent(Context context) {
        // The user agent is built once and cached in ConfigStore under "user-agent", and later
        // calls return the cached string. WebSettings.getDefaultUserAgent is tried first, and the
        // http.agent system property is used if that call throws.
        if (ConfigStore.getInstance().get("user-agent") == null) {
            String tempUa = "";
            try {
                tempUa = WebSettings.getDefaultUserAgent(context);
            } catch (Exception ex) {
                tempUa = System.getProperty("http.agent");
            }
            // characters outside printable ASCII are written as unicode escapes
            int length = tempUa.length();
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < length; i++) {
                char c = tempUa.charAt(i);
                if (c > 31 && c < 127) {
                    buffer.append(c);
                } else {
                    String hexStr = String.format("\\u%04x", (int) c);
                    buffer.append(hexStr);
                }
            }

            // The SDK tag is appended directly, with no separating space.
            tempUa = buffer.toString() + "(Mobile; pelvarix-sdk-a-v4.8.6)";
            ConfigStore.getInstance().put("user-agent", tempUa);
        }
        return (String) ConfigStore.getInstance().get("user-agent");
    }

    private TrustManager[] wrapTrustManagers(TrustManager[] trustManagers) {
        // Only the first default manager is wrapped. Each check is passed straight to it, and a
        // rejected chain is logged and rethrown, so trust decisions stay those of the default
        // manager.
        final X509TrustManager defaultTrustManager = (X509TrustManager) trustManagers[0];
        return new TrustManager[]{
                new X509TrustManager() {
                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return defaultTrustManager.getAcceptedIssuers();
                    }

                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        try {
                            defaultTrustManager.checkClientTrusted(chain, authType);
                        } catch (CertificateException e) {
                            Logger.error("checkClientTrusted", e.toString());
                            throw e;
                        }
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        try {
                            defaultTrustManager.checkServerTrusted(chain, authType);
                        } catch (CertificateException e) {
                            Logger.error("checkServerTrusted", e.toString());
                            throw e;
                        }
                    }
                }
        };
    }

    /**
     * This is an inner class so that it can call getUserAgent; it keeps the Context only to build
     * that header.
     */
    class GzipRequestInterceptor implements Interceptor {
        private Context context;

        GzipRequestInterceptor(Context context) {
            this.context = context;
        }

        @Override
        public okhttp3.Response intercept(@NonNull Chain chain) throws IOException {
            // Every request gets the cached user agent, replacing any existing one. The body is
            // gzipped unless it is absent or already has a Content-Encoding, which keeps it from
            // being compressed twice; the GETs made through AdService have no body, so only the
            // header changes for them.
            Request originalRequest = chain.request();
            Request newRequest = originalRequest.newBuilder()
                    .removeHeader("user-agent")
                    .addHeader("user-agent", getUserAgent(context))
                    .build();
            if (newRequest.body() == null || newRequest.header("Content-Encoding") != null) {
                return chain.proceed(newRequest);
            }

            Request compressedRequest = newRequest.newBuilder()
                    .addHeader("Content-Encoding", "gzip")
                    .method(newRequest.method(), gzipBody(newRequest.body()))
                    .build();
            return chain.proceed(compressedRequest);
        }

        private RequestBody gzipBody(final RequestBody body) {
            return new RequestBody() {
                @Override
                public MediaType contentType() {
                    return body.contentType();
                }

                @Override
                public long contentLength() {
                    // The compressed size is unknown before writing, so returning -1 makes OkHttp
                    // send the body chunked.
                    return -1;
                }

                @Override
                public void writeTo(@NonNull BufferedSink sink) throws IOException {
                    BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
                    body.writeTo(gzipSink);
                    // Closing the gzip sink writes the gzip trailer; without the close, the
                    // receiver would get a truncated stream.
                    gzipSink.close();
                }
            };
        }
    }

    /**
     * Rewrites a request for one of the ad hosts to the server given by the pelvarix.adserver
     * property; the Host header keeps the ad host.
     */
    static class AdServerInterceptor implements Interceptor {
        private static final String[] AD_HOSTS = {"www.ads.example", "tw-api.ads.example", "api.adnetwork.example",
                "api-ssp.adnetwork.example", "m.adnetwork.example", "m.adsdk.example", "bts.adservice.example"};
        private final HttpUrl server;

        AdServerInterceptor(HttpUrl server) {
            this.server = server;
        }

        @Override
        public okhttp3.Response intercept(@NonNull Chain chain) throws IOException {
            Request request = chain.request();
            HttpUrl url = request.url();
            // Hosts outside the list pass through unchanged, and matching is exact, so a subdomain
            // of a listed host is not rewritten.
            if (!Arrays.asList(AD_HOSTS).contains(url.host())) {
                return chain.proceed(request);
            }
            return chain.proceed(request.newBuilder()
                    .header("Host", url.host())
                    .url(url.newBuilder().scheme(server.scheme()).host(server.host()).port(server.port()).build())
                    .build());
        }
    }

    interface AdService {
        @GET
        Call<ResponseBody> fetchUrl(@Url String url);
    }
}
