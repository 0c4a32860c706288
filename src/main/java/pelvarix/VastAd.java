/*
 * Collects the data parsed from one VAST ad: identifiers, impression, click and error URL lists,
 * typed tracking events and media files. TrackingEvent and MediaFile objects are made and stored
 * by addTrackingEvent and addMediaFile. buildErrorUrls fills the [ERRORCODE] macro with an enum
 * code. parseDuration turns "HH:MM:SS" text into milliseconds for durations and offsets. The
 * fired-URL list lets callers record which tracking URLs were already sent.
 */
package pelvarix;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** VastAd is a data object holding data from a VAST Ad Tag XML.
 *  It provides methods for building error URLs in the process of
 *  playing a video ad.
 */
public class VastAd {

	private String adId = null;
	private String vastVersion = null;
	private String adTagUri = null;
	/**
	 * Kept as a list, so the same URL added twice counts twice in getFiredCount.
	 */
	private List<String> firedUrls = new ArrayList<String>();
	private List<String> impressionUrls = new ArrayList<String>();
	private List<String> errorUrls = new ArrayList<String>();
	private List<String> clickUrls = new ArrayList<String>();
	private List<TrackingEvent> trackingEvents = new ArrayList<TrackingEvent>();
	private String duration = null;
	private String clickThroughUrl = null;
	private List<MediaFile> mediaFiles = new ArrayList<MediaFile>();
	public boolean isEnded() {
		return ended;
	}

	private boolean ended = false;

	/**
	 * Each constant carries its numeric code as a string for substitution by buildErrorUrls.
	 */
	public enum VastErrorCode {
		XML_PARSE_ERROR ("100"),
		SCHEMA_VALIDATION_ERROR ("101"),
		VERSION_NOT_SUPPORTED ("102"),
		TRAFFICKING_ERROR ("200"),
		DIFFERENT_LINEARITY_ERROR ("201"),
		DURATION_NOT_MATCH ("202"),
		SIZE_NOT_MATCH ("203"),
		GENERAL_WRAPPER_ERROR ("300"),
		WRAPPER_TIMEOUT ("301"),
		WRAPPER_LIMIT_REACHED ("302"),
		NO_AD_RESPONSE_AFTER_WRAPPERS ("303"),
		GENERAL_LINEAR_ERROR ("400"),
		MEDIA_FILE_NOT_FOUND ("401"),
		MEDIA_FILE_TIMEOUT ("402"),
		MEDIA_FILE_SPEC_NOT_SUPPORTED ("403"),
		MEDIA_FILE_NOT_SUPPORTED_RUNTIME ("405"),
		GENERAL_NON_LINEAR_ADS_ERROR ("500"),
		CREATIVE_DIMENSION_NOT_ALIGN ("501"),
		UNABLE_FETCH_NON_LINEAR_ADs ("502"),
		CANNOT_FIND_SUPPORTED_NON_LINEAR_RESOURCE ("503"),
		GENERAL_COMPANION_ERROR ("600"),
		UNABLE_DISPLAY_COMPANION_CUZ_CREATIVE_NOT_FIT ("601"),
		UNABLE_DISPLAY_REQUIRED_COMPANION ("602"),
		UNABLE_FETCH_COMPANION ("603"),
		CANNOT_FIND_SUPPORTED_COMPANION ("604"),
		UNDEFINED_ERROR ("900"),
		GENERAL_VPAID_ERROR ("901");
		
		private String code;
		public String getCode() {
			return code;
		}
		
		VastErrorCode(String v) {
			code = v;
		}
	}
	
	/** Mark the Ad as ended. */
	public void end() {
		ended = true;
	}
	
	public VastAd() {

	}

	public void setVastVersion(String version) {
		vastVersion = version;
	}

	public void setAdId(String id) {
		adId = id;
	}

	public String getAdId() {
		return adId;
	}

	public String getAdTagUri() {
		return adTagUri;
	}

	/**
	 * Non-static so getOffsetMillis can call the outer parseDuration.
	 */
	public class TrackingEvent {

		private String event;
		private String offset;
		private String url;

		public TrackingEvent(String event, String offset, String url) {
			this.event = event;
			this.offset = offset;
			this.url = url;
		}

		@Override
		public String toString() {
			return "event:" + event + "/offset:" + offset + "/url:" + url; 
		}
		
		public String getEvent() {
			return event;
		}
		
		public String getOffset() {
			return offset;
		}
		
		public double getOffsetMillis() {
			return parseDuration(offset);
		}
		
		public String getUrl() {
			return url;
		}
	}

	public class MediaFile {

		private String delivery;
		private String width;
		private String height;
		private String url;
		private String apiFramework;

		MediaFile(String delivery, String width, String height, String url, String apiFramework) {
			this.delivery = delivery;
			this.width = width;
			this.height = height;
			this.url = url;
			this.apiFramework = apiFramework;
		}

		/**
		 * Exact, case-sensitive match; a missing apiFramework means not VPAID.
		 */
		public boolean isVpaid() {
			if (apiFramework != null) {
				return apiFramework.equals("VPAID");
			}
			else {
				return false;
			}
		}
		
		public String getUrl() {
			return url;
		}
	}
	
	public TrackingEvent addTrackingEvent(String event, String offset, String url) {
		TrackingEvent te = new TrackingEvent(event, offset, url);
		trackingEvents.add(te);
		return te;
	}
	
	public MediaFile getFirstMediaFile() {
		// Null when no media file was added; otherwise the first one added.
		if (mediaFiles != null && mediaFiles.size() > 0) {
			return mediaFiles.get(0);
		}
		else {
			return null;
		}
	}
	
	public MediaFile addMediaFile(String delivery, String width, String height, String url, String apiFramework) {
		MediaFile m = new MediaFile(delivery, width, height, url, apiFramework);
		mediaFiles.add(m);
		return m;
	}
	
	public void addImpressionUrl(String url) {
		impressionUrls.add(url);
	}
	
	public List<String> buildErrorUrls(VastErrorCode vastErrorCode) {
		List<String> urls = new ArrayList<>();
		for (String u : errorUrls) {
			// Replaces every occurrence of the macro, for example "e=[ERRORCODE]" with
			// MEDIA_FILE_NOT_FOUND becomes "e=401". URLs without the macro are kept unchanged.
			urls.add(u.replace("[ERRORCODE]", vastErrorCode.getCode()));
		}
		return urls;
	}
	
	/**
	 * Returns the stored list itself, so changes made by the caller change this ad.
	 */
	public List<String> getClickUrls() {
		return clickUrls;
	}

	public void addErrorUrl(String url) {
		errorUrls.add(url);
	}
	
	public void addClickUrl(String url) {
		clickUrls.add(url);
	}
	
	public List<TrackingEvent> getTrackingEventsOfType(String eventType) {
		List<TrackingEvent> filtered = new ArrayList<TrackingEvent>();
		for (TrackingEvent e : this.trackingEvents) {
			// Case-sensitive match; a tracking event with a null event name makes this throw
			// NullPointerException.
			if (e.event.equals(eventType))
				filtered.add(e);
 		}
		
		return filtered;
	}
	
	public List<TrackingEvent> getProgressEvents() {
		List<TrackingEvent> resultEvents = getTrackingEventsOfType("progress");
		double dur = parseDuration(duration);
		Iterator<TrackingEvent> iterator = resultEvents.iterator();
		while (iterator.hasNext()) {
			TrackingEvent progress = iterator.next();
			// Keeps only events whose offset is at or past the ad duration. With duration
			// "00:00:30" (30000 ms), an offset of "00:00:10" is removed and "00:00:30" stays. An
			// offset without two colons parses to 0 and is removed whenever the duration is
			// positive; a null duration parses to 0, so then only offsets below 0 go.
			if (dur > parseDuration(progress.getOffset())) {
				iterator.remove();
			}
		}
		return resultEvents;
	}

	public String getClickThroughUrl() {
		return clickThroughUrl;
	}

	public void setClickThroughUrl(String clickThroughUrl) {
		this.clickThroughUrl = clickThroughUrl;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}
	
	public double parseDuration(String str) {
		if (str == null) {
			return 0;
		}
		String[] timeTokens = str.split(":");
		double dur = 0; 
		// Needs exactly three colon-separated parts; other shapes, such as "25%", return 0.
		// Example: "00:01:30.5" gives 0 + 60 + 30.5 = 90.5 s, returned as 90500. A non-numeric
		// part makes Double.valueOf throw NumberFormatException.
		if (timeTokens.length == 3) {
			double hr = Double.valueOf(timeTokens[0]) * 3600;
			double min = Double.valueOf(timeTokens[1]) * 60;
			double sec = Double.valueOf(timeTokens[2]);
			dur = hr + min + sec;
			return dur * 1000;
		}
		
		else return 0;
	}

	public List<String> getImpressionUrls() {
		return impressionUrls;
	}

	public void setAdTagUri(String adTagUri) {
		this.adTagUri = adTagUri;
	}
	
	public void addFiredUrl(String url) {
		firedUrls.add(url);
	}

	public boolean hasFired(String url) {
		// Linear search over all recorded URLs, compared with equals.
		return firedUrls.contains(url);
	}

	public int getFiredCount() {
		return firedUrls.size();
	}
}
