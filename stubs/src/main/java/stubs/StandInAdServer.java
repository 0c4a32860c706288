package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * A stand-in for the ad network's servers, which can't be had. It is not part of the SDK: it
 * runs on this machine (okhttp3's MockWebServer on localhost) for tests and the example, and
 * answers each request the SDK makes from that request's own parameters; there is no canned ad.
 *
 * <p>With the system property {@code pelvarix.adserver} set to {@link #baseUrl()} (start() sets
 * it, shutdown() clears it), RestUtil sends its requests for the code's ad hosts here, keeping the
 * ad host in the Host header. It answers:
 * <ul>
 * <li>the in-read SSP request ({@code /mob?id=<placement id>}): JSON with status, errorMessage and
 * ads[0].content holding VAST built from the placement id;</li>
 * <li>a VAST wrapper's ad tag ({@code /vast?pid=..&left=N}): the next wrapper or the inline VAST;</li>
 * <li>the native request ({@code /api/webviewAdReq?format=na..}): 302 whose Location is the TPL
 * URL carrying the ad fields (a rating of 1 to 5 on a scale of 5), with Pelvarix-Imp and
 * Pelvarix-Clk headers;</li>
 * <li>the TPL page ({@code /tpl/pelvarix-tpl.html?..}): the banner html for the WebView path, whose
 * script hands the ad fields to the bridge's set_native_ad_data;</li>
 * <li>the interstitial request ({@code /api/webviewAdReq?format=mi..}): 302 to the ad page
 * ({@code /tpl/pelvarix-mi.html?unit=..}), with the same headers; the ad page is plain html that
 * shows the ad's title, an image from here and a link to the landing page;</li>
 * <li>the splash request ({@code /api/webviewAdReq} without a format): 302 with u, clk_u, clk_a,
 * ex, cd, ca, tr0.. in the Location query;</li>
 * <li>images ({@code /img/..?w=&h=}, a PNG drawn here), the media file ({@code /media/..}),
 * tracking ({@code /track/..}, 200) and landing pages ({@code /landing}).</li>
 * </ul>
 * The ad's own id asks for the unusual answers: an id containing "nofill" gets no ad (in-read:
 * status no_bid; the others: 204 with Pelvarix-Status NO_FILL), "error" a refusal
 * (in-read: status error; the others: 400 with Pelvarix-Status ERROR), "down" a 500 to the
 * in-read request, "wrapperN" a chain
 * of N VAST wrappers (N defaults to 1), "vpaid" a VPAID media file, "nomedia" VAST without a
 * media file, "expired" a splash ad whose ex is already past.
 *
 * <p>Every request is recorded: {@link #hits()} lists their paths and queries.
 */
public class StandInAdServer {

    /** The system property RestUtil reads; its value is the stand-in's base URL. */
    public static final String PROPERTY = "pelvarix.adserver";

    private final MockWebServer server = new MockWebServer();
    private final List<String> hits = Collections.synchronizedList(new ArrayList<String>());

    public void start() throws IOException {
        java.util.logging.Logger.getLogger(MockWebServer.class.getName()).setLevel(java.util.logging.Level.WARNING);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                hits.add(request.getPath());
                return answer(request);
            }
        });
        server.start(InetAddress.getByName("localhost"), 0);
        System.setProperty(PROPERTY, baseUrl());
    }

    public void shutdown() throws IOException {
        System.clearProperty(PROPERTY);
        server.shutdown();
    }

    /** For example http://localhost:41234 */
    public String baseUrl() {
        return "http://localhost:" + server.getPort();
    }

    public String url(String path) {
        return baseUrl() + path;
    }

    /** The path and query of every request seen so far, in order. */
    public List<String> hits() {
        synchronized (hits) {
            return new ArrayList<>(hits);
        }
    }

    /** The hits whose path starts with the prefix. */
    public List<String> hits(String prefix) {
        List<String> found = new ArrayList<>();
        for (String hit : hits()) {
            if (hit.startsWith(prefix)) {
                found.add(hit);
            }
        }
        return found;
    }

    /** Waits up to timeoutMillis for a hit starting with the prefix; returns it, or null. */
    public String awaitHit(String prefix, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            List<String> found = hits(prefix);
            if (!found.isEmpty()) {
                return found.get(0);
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    private MockResponse answer(RecordedRequest request) {
        HttpUrl url = HttpUrl.get("http://localhost" + request.getPath());
        String path = url.encodedPath();
        if (path.equals("/mob")) {
            return sspAnswer(url.queryParameter("id"));
        } else if (path.equals("/vast")) {
            return xml(vast(url.queryParameter("pid"), Integer.parseInt(url.queryParameter("left"))));
        } else if (path.equals("/api/webviewAdReq")) {
            // Native ("na") and interstitial ("mi") requests have a format; the splash request
            // has none.
            String format = url.queryParameter("format");
            return format == null ? splashAnswer(url) : "mi".equals(format) ? interstitialAnswer(url) : nativeAnswer(url);
        } else if (path.equals("/tpl/pelvarix-tpl.html")) {
            return bannerHtml(url);
        } else if (path.equals("/tpl/pelvarix-mi.html")) {
            return interstitialHtml(String.valueOf(url.queryParameter("unit")));
        } else if (path.startsWith("/img/")) {
            return new MockResponse().setHeader("Content-Type", "image/png")
                    .setBody(new Buffer().write(png(size(url, "w", 64), size(url, "h", 64), path.hashCode())));
        } else if (path.startsWith("/media/")) {
            return new MockResponse().setHeader("Content-Type", "video/mp4").setBody(new Buffer().write(MP4));
        } else if (path.startsWith("/track/") || path.equals("/wifid")) {
            return new MockResponse().setResponseCode(200);
        } else if (path.equals("/landing")) {
            return html("<html><body><h1>Landing page of " + url.query() + "</h1></body></html>");
        } else if (path.startsWith("/sdk/")) {
            return new MockResponse().setHeader("Content-Type", "application/javascript").setBody("/* stand-in */");
        }
        return new MockResponse().setResponseCode(404);
    }

    // ---- in-read (SSP JSON + VAST) ----

    private MockResponse sspAnswer(String placementId) {
        String id = placementId == null ? "" : placementId;
        String json;
        if (asks(id, "down")) {
            return new MockResponse().setResponseCode(500);
        } else if (asks(id, "nofill")) {
            json = "{\"status\":\"no_bid\",\"errorMessage\":\"no bid for placement " + jsonEscape(id) + "\",\"ads\":[]}";
        } else if (asks(id, "error")) {
            json = "{\"status\":\"error\",\"errorMessage\":\"placement " + jsonEscape(id) + " refused\",\"ads\":[]}";
        } else {
            json = "{\"status\":\"ok\",\"errorMessage\":\"\",\"ads\":[{\"content\":\"" + jsonEscape(vast(id, wrappers(id))) + "\"}]}";
        }
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(json);
    }

    /** VAST for the placement: a wrapper while wrappersLeft > 0, else the inline ad. */
    private String vast(String pid, int wrappersLeft) {
        String p = "pid=" + enc(pid);
        String error = "<Error>" + xmlEscape(url("/track/error?" + p + "&code=[ERRORCODE]")) + "</Error>";
        if (wrappersLeft > 0) {
            return "<VAST version=\"3.0\"><Ad id=\"" + xmlEscape(pid) + "\"><Wrapper><AdSystem>stand-in</AdSystem>"
                    + "<VASTAdTagURI>" + xmlEscape(url("/vast?" + p + "&left=" + (wrappersLeft - 1))) + "</VASTAdTagURI>"
                    + error
                    + "<Impression>" + xmlEscape(url("/track/impression?" + p + "&wrapper=" + wrappersLeft)) + "</Impression>"
                    + "</Wrapper></Ad></VAST>";
        }
        StringBuilder tracking = new StringBuilder();
        for (String event : new String[] {"start", "firstQuartile", "midpoint", "thirdQuartile", "complete",
                "mute", "unmute", "rewind", "fullscreen", "exitFullscreen"}) {
            tracking.append("<Tracking event=\"").append(event).append("\">")
                    .append(xmlEscape(url("/track/" + event + "?" + p))).append("</Tracking>");
        }
        tracking.append("<Tracking event=\"progress\" offset=\"00:00:05.000\">")
                .append(xmlEscape(url("/track/progress?" + p + "&offset=5"))).append("</Tracking>");
        String mediaFile = asks(pid, "nomedia") ? "" : "<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\""
                + (asks(pid, "vpaid") ? " apiFramework=\"VPAID\"" : "") + ">"
                + xmlEscape(url("/media/" + enc(pid) + ".mp4")) + "</MediaFile>";
        return "<VAST version=\"3.0\"><Ad id=\"" + xmlEscape(pid) + "\"><InLine><AdSystem>stand-in</AdSystem>"
                + "<AdTitle>In-read ad for " + xmlEscape(pid) + "</AdTitle>"
                + error
                + "<Impression>" + xmlEscape(url("/track/impression?" + p)) + "</Impression>"
                + "<Creatives><Creative id=\"" + xmlEscape(pid) + "-video\"><Linear>"
                + "<Duration>00:00:10.000</Duration>"
                + "<TrackingEvents>" + tracking + "</TrackingEvents>"
                + "<VideoClicks><ClickThrough>" + xmlEscape(url("/landing?" + p)) + "</ClickThrough>"
                + "<ClickTracking>" + xmlEscape(url("/track/click?" + p)) + "</ClickTracking></VideoClicks>"
                + "<MediaFiles>" + mediaFile + "</MediaFiles>"
                + "</Linear></Creative></Creatives></InLine></Ad></VAST>";
    }

    private static int wrappers(String id) {
        int at = id.toLowerCase(Locale.ROOT).indexOf("wrapper");
        if (at < 0) {
            return 0;
        }
        int from = at + "wrapper".length();
        int to = from;
        while (to < id.length() && Character.isDigit(id.charAt(to))) {
            to++;
        }
        return to > from ? Integer.parseInt(id.substring(from, to)) : 1;
    }

    // ---- native (302 to the TPL URL) and its banner html ----

    private MockResponse nativeAnswer(HttpUrl request) {
        String unit = unitId(request);
        MockResponse refused = refusal(unit);
        if (refused != null) {
            return refused;
        }
        String u = "unit=" + enc(unit);
        HttpUrl location = HttpUrl.get("https://m.adnetwork.example/tpl/pelvarix-tpl.html?t=na&a=1").newBuilder()
                .addQueryParameter("title", "Stand-in native ad " + unit)
                .addQueryParameter("body", "Native ad served for unit " + unit + " (format " + request.queryParameter("format") + ")")
                .addQueryParameter("action_name", "Learn more")
                .addQueryParameter("cover_url", url("/img/cover?" + u + "&w=1200&h=627"))
                .addQueryParameter("cover_w", "1200")
                .addQueryParameter("cover_h", "627")
                .addQueryParameter("icon_url", url("/img/icon?" + u + "&w=128&h=128"))
                .addQueryParameter("icon_w", "128")
                .addQueryParameter("icon_h", "128")
                .addQueryParameter("r_s", "5")
                .addQueryParameter("r_v", String.valueOf(1 + unit.length() % 5))
                .addQueryParameter("social_c", unit.length() + " people like " + unit)
                .addQueryParameter("lnk", url("/landing?" + u))
                .addQueryParameter("tr0", url("/track/tr0?" + u + "&sid={Pelvarix-Sid}&seq={Pelvarix-Seq}"))
                .addQueryParameter("tr1", url("/track/tr1?" + u + "&app={Pelvarix-app}"))
                .build();
        return redirect(location.toString(), u);
    }

    /**
     * The TPL page: once the SDK's script is ready, its script hands the ad fields of its own query
     * to the SDK's bridge (set_native_ad_data), with the click script and the tr0.. trackers.
     */
    private MockResponse bannerHtml(HttpUrl tpl) {
        StringBuilder data = new StringBuilder("{");
        StringBuilder trackers = new StringBuilder("[");
        for (String name : tpl.queryParameterNames()) {
            String value = tpl.queryParameter(name);
            if (name.matches("tr\\d")) {
                trackers.append(trackers.length() > 1 ? "," : "").append('"').append(jsonEscape(value)).append('"');
            }
            data.append('"').append(jsonEscape(name)).append("\":\"").append(jsonEscape(value)).append("\",");
        }
        String click = "vpsdk.click();vpsdk.openBrowser(undefined, undefined, \"" + jsonEscape(String.valueOf(tpl.queryParameter("lnk"))) + "\");";
        data.append("\"js_click\":\"").append(jsonEscape(click)).append("\",\"trackers\":").append(trackers).append("]}");
        return html("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<script src=\"https://m.adnetwork.example/sdk/pelvarix-sdk-util-v1.js\"></script></head><body>"
                + "<script type=\"text/javascript\">var nativeAd = " + data + ";\n"
                + "vpsdk.addEventListener('ready', function() {"
                + " cordova.exec(undefined, undefined, \"VponSdk\", \"set_native_ad_data\", [nativeAd]); });</script>"
                + "</body></html>");
    }

    // ---- interstitial (302 to a plain ad page) ----

    private MockResponse interstitialAnswer(HttpUrl request) {
        String unit = unitId(request);
        MockResponse refused = refusal(unit);
        if (refused != null) {
            return refused;
        }
        String u = "unit=" + enc(unit);
        return redirect("https://m.adnetwork.example/tpl/pelvarix-mi.html?" + u, u);
    }

    /** The interstitial's ad page: its title, an image from here, a link to the landing page. */
    private MockResponse interstitialHtml(String unit) {
        String u = "unit=" + enc(unit);
        return html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body style=\"text-align:center\">"
                + "<h1>Stand-in interstitial ad " + xmlEscape(unit) + "</h1>"
                + "<a href=\"" + xmlEscape(url("/landing?" + u)) + "\">"
                + "<img src=\"" + xmlEscape(url("/img/interstitial?" + u + "&w=640&h=960")) + "\" width=\"100%\"><br>Learn more</a>"
                + "</body></html>");
    }

    // ---- splash (302 with the ad in the Location query) ----

    private MockResponse splashAnswer(HttpUrl request) {
        String unit = unitId(request);
        MockResponse refused = refusal(unit);
        if (refused != null) {
            return refused;
        }
        String u = "unit=" + enc(unit);
        long now = System.currentTimeMillis();
        long expires = asks(unit, "expired") ? now - 60 * 1000L : now + 24 * 3600 * 1000L;
        HttpUrl location = HttpUrl.get("https://m.adnetwork.example/tpl/pelvarix-splash.html").newBuilder()
                .addQueryParameter("u", url("/img/splash?" + u + "&w=720&h=1280"))
                .addQueryParameter("clk_u", url("/landing?" + u))
                .addQueryParameter("clk_a", "1")
                .addQueryParameter("ex", String.valueOf(expires))
                .addQueryParameter("cd", "3")
                .addQueryParameter("ca", "1")
                .addQueryParameter("tr0", url("/track/tr0?" + u))
                .addQueryParameter("tr1", url("/track/tr1?" + u))
                .build();
        return redirect(location.toString(), u);
    }

    // ---- shared ----

    /** The ad unit id of an ad request (its "bid" parameter, else "id"). */
    private static String unitId(HttpUrl request) {
        String unit = request.queryParameter("bid");
        if (unit == null) {
            unit = request.queryParameter("id");
        }
        return unit == null ? "" : unit;
    }

    /** The 302 of an ad request: the ad in Location, its impression and click tracking URLs. */
    private MockResponse redirect(String location, String u) {
        return new MockResponse().setResponseCode(302)
                .setHeader("Location", location)
                .setHeader("Pelvarix-Imp", url("/track/imp?" + u))
                .setHeader("Pelvarix-Clk", url("/track/clk?" + u));
    }

    /** The no-fill and error answers of the native, interstitial and splash requests, or null. */
    private static MockResponse refusal(String unit) {
        if (asks(unit, "nofill")) {
            return new MockResponse().setResponseCode(204)
                    .setHeader("Pelvarix-Status", "NO_FILL")
                    .setHeader("Pelvarix-Status-Code", "204")
                    .setHeader("Pelvarix-Status-Desc", "no ad for unit " + unit);
        } else if (asks(unit, "error")) {
            return new MockResponse().setResponseCode(400)
                    .setHeader("Pelvarix-Status", "ERROR")
                    .setHeader("Pelvarix-Status-Code", "400")
                    .setHeader("Pelvarix-Status-Desc", "unit " + unit + " refused");
        }
        return null;
    }

    private static boolean asks(String id, String knob) {
        return id != null && id.toLowerCase(Locale.ROOT).contains(knob);
    }

    private static int size(HttpUrl url, String name, int fallback) {
        try {
            return Math.max(1, Math.min(2000, Integer.parseInt(url.queryParameter(name))));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static MockResponse xml(String body) {
        return new MockResponse().setHeader("Content-Type", "application/xml").setBody(body);
    }

    private static MockResponse html(String body) {
        return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(body);
    }

    private static String enc(String s) {
        return HttpUrl.get("http://localhost/").newBuilder().addQueryParameter("x", s).build().encodedQuery().substring(2);
    }

    private static String xmlEscape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String jsonEscape(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** A w x h PNG: a colour taken from seed, with a white band across the middle. */
    static byte[] png(int w, int h, int seed) {
        byte r = (byte) (seed >> 16), g = (byte) (seed >> 8), b = (byte) (seed | 0x40);
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflate = new DeflaterOutputStream(raw)) {
                byte[] row = new byte[1 + w * 3];
                byte[] band = new byte[1 + w * 3];
                for (int x = 0; x < w; x++) {
                    row[1 + x * 3] = r;
                    row[2 + x * 3] = g;
                    row[3 + x * 3] = b;
                    band[1 + x * 3] = band[2 + x * 3] = band[3 + x * 3] = (byte) 0xff;
                }
                for (int y = 0; y < h; y++) {
                    deflate.write(y >= h * 2 / 5 && y < h * 3 / 5 ? band : row);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            Buffer ihdr = new Buffer().writeInt(w).writeInt(h).writeByte(8).writeByte(2).writeByte(0).writeByte(0).writeByte(0);
            chunk(out, "IHDR", ihdr.readByteArray());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        out.write(new Buffer().writeInt(data.length).writeUtf8(type).write(data).writeInt((int) crc.getValue()).readByteArray());
    }

    /** An ftyp box and an empty mdat: the media file's bytes (nothing here decodes video). */
    private static final byte[] MP4 = {
            0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1',
            0, 0, 0, 8, 'm', 'd', 'a', 't'};
}
