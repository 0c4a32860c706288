package pelvarix;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * The cookies of the SDK's HTTP client, shared by all its requests for the life of the process.
 * A cookie replaces one of the same name, domain and path; expired cookies are dropped.
 */
public final class CookieManager implements CookieJar {

    private static final CookieManager instance = new CookieManager();

    /**
     * Guarded by the instance's monitor; both methods are synchronized.
     */
    private final List<Cookie> cookies = new ArrayList<>();

    private CookieManager() {
    }

    public static CookieManager getInstance() {
        return instance;
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> responseCookies) {
        // Each new cookie first removes any stored one of the same name, domain and path, so the
        // latest wins. An already expired one is still added and dropped on the next load.
        for (Cookie cookie : responseCookies) {
            Iterator<Cookie> it = cookies.iterator();
            while (it.hasNext()) {
                Cookie stored = it.next();
                if (stored.name().equals(cookie.name()) && stored.domain().equals(cookie.domain())
                        && stored.path().equals(cookie.path())) {
                    it.remove();
                }
            }
            cookies.add(cookie);
        }
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        long now = System.currentTimeMillis();
        List<Cookie> matching = new ArrayList<>();
        Iterator<Cookie> it = cookies.iterator();
        while (it.hasNext()) {
            Cookie cookie = it.next();
            // Expired cookies are pruned here, during lookup, not when saved.
            if (cookie.expiresAt() < now) {
                it.remove();
            } else if (cookie.matches(url)) {
                matching.add(cookie);
            }
        }
        // A new list, so the caller cannot change the store through it.
        return matching;
    }
}
