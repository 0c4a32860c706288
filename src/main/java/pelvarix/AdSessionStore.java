/*
 * Keeps a process-wide map from string keys to objects behind a lazily built singleton. Per-slot
 * values are grouped in a ValueMap stored under the slot id, and getInReadMediaPlayer reads the
 * player from inside that group, returning null if either level is absent.
 */
package pelvarix;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class AdSessionStore {
	private ConcurrentHashMap<String, Object> store = new ConcurrentHashMap<String, Object>();
	
	private AdSessionStore(){
		
	}
	
	/**
	 * ConcurrentHashMap rejects null keys and values, so a null value throws NullPointerException;
	 * use remove instead.
	 */
	public void put(String key, Object value){
		store.put(key, value);
	}
	
	public Object get(String key){
		return store.get(key);
	}
	
	public void remove(String key){
		store.remove(key);
	}
	
	public void clear(){
		store.clear();
	}
	
	public boolean hasValue(String key){
		if (store.containsKey(key) && store.get(key) != null){
			return true;
		}
		
		else{
			return false;
		}
	}
	
	private static volatile AdSessionStore instance = null;
	/**
	 * The volatile field lets later calls skip the lock, and the second null check inside it stops
	 * two threads from each building an instance.
	 */
	public static AdSessionStore getInstance() {
		
		if (instance == null){
			synchronized(AdSessionStore.class) {
				if (instance == null) {
					instance = new AdSessionStore();
				}
				
			}
		}
		
		return instance;
	}
	
	public VponMediaPlayer getInReadMediaPlayer(String slotId){
		VponMediaPlayer inReadMediaPlayer = null;
		
		if (this.hasValue(slotId)){
			// Any non-ValueMap stored under a slot id makes this cast throw ClassCastException.
			ValueMap rv = (ValueMap) this.get(slotId);
			if (rv.hasValue("_vpon_in_read_media_player")){
				inReadMediaPlayer = (VponMediaPlayer) rv.get("_vpon_in_read_media_player");
			}
		}
		return inReadMediaPlayer;
	}

	public class ValueMap {
		private HashMap<String, Object> values = new HashMap<String, Object>();
		
		public void put(String key, Object value){
			values.put(key, value);
		}
		
		public Object get(String key){
			return values.get(key);
		}
		
		public boolean hasValue(String key){
			if (values.containsKey(key) && values.get(key) != null){
				return true;
			}
			
			else{
				return false;
			}
		}
		
		public void clear(){
			values.clear();
		}
	}
}
