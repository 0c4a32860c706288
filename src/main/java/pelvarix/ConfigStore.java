/*
 * Provides an eagerly created singleton holding two synchronized maps: one for plain configuration
 * values and one for JSON objects, each with its own get, put and remove. initDefaults fills the
 * plain map with built-in defaults and also pushes location and Wi-Fi settings to other classes.
 */
package pelvarix;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigStore {

    /**
     * One shared Integer 0 reused for every flag default that starts off.
     */
    private static final Integer zero = Integer.valueOf(0);
	private static ConfigStore instance = new ConfigStore();
	private Map<String, Object> values;
	private Map<String, JSONObject> jsonValues;

	public static ConfigStore getInstance() {
		return instance;
	}

	public Object get(String key) {
		return values.get(key);
	}

	public void put(String key, Object value) {
		values.put(key, value);
	}

	public void remove(String key) {
		values.remove(key);
	}

	public boolean contains(String key) {
		return values.containsKey(key);
	}

	public void putJson(String key, JSONObject value) {
		jsonValues.put(key, value);
	}

	public JSONObject getJson(String key) {
		return jsonValues.get(key);
	}

	public void removeJson(String key) {
		jsonValues.remove(key);
	}

	public void initDefaults() {
        // The presence of "mraid2_banner" marks defaults as loaded. A second call returns at once
        // and changes nothing, including the LocationProvider and WifiEnvironmentMonitor settings
        // below. Removing that key makes the next call overwrite every default.
        if (contains("mraid2_banner")) {
            return;
        }
        put("mraid2_banner", "https://m.adsdk.example/sdk/sdk-mraid2-banner-v1.js");
        put("mraid2_expanded", "https://m.adsdk.example/sdk/sdk-mraid2-expanded-v1.js");
        put("mraid2_intersitial", "https://m.adsdk.example/sdk/sdk-mraid2-interstitial-v1.js");
        
        // Values keep their boxed types (Double, Integer, String, JSONArray), so callers of get
        // must cast to the matching type.
        put("viewable_rate", Double.valueOf(0.5));
        put("viewable_duration", Integer.valueOf(1 * 1000));

        put("inst_show_progress_wheel", zero);
        put("inst_close_button_delay", Integer.valueOf(500));
        put("inst_lock_back_key", zero);
        put("albk", zero);
        put("inst_close_button_size", "close_btn_small");
        put("inst_send_imp_policy", "call_show_func");
        put("inst_no_cache_android", zero);
        put("inst_set_screenshot", zero);
        put("inst_android_compress_screenshot", Integer.valueOf(50));
        put("inst_screenshot_forbidden_list", new JSONArray());
        
        LocationProvider.setUpdateInterval(300);
        LocationProvider.setUpdateDistance(600);
        
        WifiEnvironmentMonitor.setScanUrl("https://bts.adservice.example/wifid");
        WifiEnvironmentMonitor.setScanTopCount(10);
        WifiEnvironmentMonitor.setChangeThreshold(5);
	}

	private ConfigStore() {
		values = Collections.synchronizedMap(new HashMap<String, Object>());
		jsonValues = Collections.synchronizedMap(new HashMap<String,JSONObject>());
	}

}
