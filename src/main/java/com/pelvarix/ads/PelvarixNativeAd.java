package com.pelvarix.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.UUID;

import pelvarix.AdEventListener;
import pelvarix.DeviceInfo;
import pelvarix.FeatureFlags;
import pelvarix.LocationProvider;
import pelvarix.Logger;
import pelvarix.NativeDataListener;
import pelvarix.NetworkInfo2;
import pelvarix.VponNativeAdController;
import pelvarix.WifiEnvironmentMonitor;

/**
 * 
 *  Class to handle native ad.
 * 
 */
public class PelvarixNativeAd implements View.OnClickListener, View.OnTouchListener, PelvarixAd, NativeDataListener, AdEventListener {

	/**
	 * Key under which this ad registers its listeners and views in the controller. Every instance
	 * gets a fresh one, copies included, so each is tracked separately.
	 */
	private String         instanceId           = UUID.randomUUID().toString();
	private VponNativeAdController controller;
	private Context        context;
	private boolean        invalidParams        = false;
	private PelvarixAdListener     adListener;
	private String bannerId; 
	private String platform;

	private String	title;					
	private String 	body;
	private String 	callToAction;
	private String 	socialContext;
	private Image	coverImage;			
	private Image 	icon;				
	private Rating 	starRating;			

	private double mClickTimestamp = 0;

	/**
	 * Copy constructor. The copy shares the source's controller and asset values but registers
	 * under its own instanceId.
	 */
	public PelvarixNativeAd(PelvarixNativeAd pelvarixNativeAd) {
		this.context     = pelvarixNativeAd.context;
		this.controller  = pelvarixNativeAd.controller;
		// Registered right away so the shared controller also sends its event callbacks to this
		// copy; an ad not loaded or already destroyed has no controller to share.
		if(controller != null)
			controller.setNotificationListener(instanceId, this);

		this.coverImage  = pelvarixNativeAd.coverImage;	
		this.icon        = pelvarixNativeAd.icon;		
		this.title       = pelvarixNativeAd.title;			
		this.body        = pelvarixNativeAd.body; 		
		this.callToAction= pelvarixNativeAd.callToAction;
		this.socialContext= pelvarixNativeAd.socialContext;
		this.starRating  = pelvarixNativeAd.starRating;		

		this.bannerId = pelvarixNativeAd.bannerId;
		this.platform = pelvarixNativeAd.platform;
	}

	/**
	 * Instantiates a new Pelvarix Native Ad. The returned object may have null assets.
	 * Call isReady() to check if the Pelvarix Native Ad was loaded successfully.
	 * `loadAd` must be called to load the Native Ad. 
	 * @param context : Context object or Activity.
	 * @param bannerId : Publisher id.
	 * 
	 */
	public PelvarixNativeAd(Context context, String bannerId) {
		// Platform defaults to "TW" when none is given.
		this(context , bannerId , "TW");
	}

	/**
	 * Instantiates a new Pelvarix Native Ad. The returned object may have null assets.
	 * Call isReady() to check if the Pelvarix Native Ad was loaded successfully.
	 * `loadAd` must be called to load the Native Ad. 
	 * @param activity : Context object or Activity.
	 * @param bannerId : Publisher id.
	 * 
	 */
	public PelvarixNativeAd(Activity activity, String bannerId) {
		this(activity , bannerId , "TW");
	}
	
	/**
	 * Instantiates a new Pelvarix Native Ad. The returned object may have null assets.
	 * Call isReady() to check if the Pelvarix Native Ad was loaded successfully.
	 * `loadAd` must be called to load the Native Ad. 
	 * @param context : Context object or Activity.
	 * @param bannerId : Publisher id.
	 * @param platform : Platform string.
	 * 
	 */
	public PelvarixNativeAd(Context context, String bannerId, String platform) {

		this.context = context;

		this.bannerId = bannerId;
		this.platform = platform;
		// Obtains the LocationProvider instance for this context; destroy() calls stop() on it.
		LocationProvider.getInstance(context);
	}
	
	/**
	 * Instantiates a new Pelvarix Native Ad. The returned object may have null assets.
	 * Call isReady() to check if the Pelvarix Native Ad was loaded successfully.
	 * `loadAd` must be called to load the Native Ad. 
	 * @param activity : Context object or Activity.
	 * @param bannerId : Publisher id.
	 * @param platform : Platform string.
	 * 
	 */
	public PelvarixNativeAd(Activity activity, String bannerId, String platform) {

		this.context = activity;

		this.bannerId = bannerId;
		this.platform = platform;
		LocationProvider.getInstance(activity);
	}

	/**
	 * Check if Native Ad is ready to show.
	 * Does not need to be called if an AdListener is set because onPelvarixReceiveAd() will indicate that 
	 * the ad is ready. To use this method, set an AdListener and call this prior to displaying the ad.
	 * @return : "true" if the ad is ready to show. Returns "false" if loadAd is not called, or if the ad is not ready.
	 * 
	 */
	@Override
	public boolean isReady() {
		if(controller != null) 
			return controller.isNativeDataReceived();

		return false;
	}

	/**
	 * Load an ad with default parameters.
	 * 
	 */
	public void loadAd() {
		this.loadAd(null);
	}

	/**
	 * Loads an ad with provided parameters.
	 * @param adRequest : Contains data that the Pelvarix SDK requires in order to serve an ad. This parameter may be "null".
	 * 
	 */
	@Override
	public void loadAd(final PelvarixAdRequest adRequest) {

		Logger.info("PelvarixNativeAd", "Call LoadAd");

		// Assets are cleared first so the getters return null during a reload instead of the
		// previous ad's values.
		clearAdFields();

		List<VponNativeAdController.InteractionViewData> tmpViews = null;
		// On a reload, this instance is detached from the old controller. Its interaction views
		// are kept so they can move to the new one. The old controller is released as destroy()
		// releases it, unless a copy of this ad still uses it.
		if(this.controller != null) {

			Logger.info("PelvarixNativeAd", "Call LoadAd but IS RE-LOADAD");
			this.controller.removeNotificationListener(instanceId);
			this.controller.removeNativeDataListener(instanceId);

			tmpViews = this.controller.getInteractionViews(instanceId);
			this.controller.removeInteractionViews(instanceId);
			if(!this.controller.hasNotificationListeners()) {
				this.controller.cancelTimer();
				this.controller.release();
				this.controller.webViewHandleDestroy();
			}
		}

		// Each load builds a new controller. It is null when bannerId or platform is null, and
		// that also sets invalidParams.
		this.controller = createController(this.context, bannerId, platform);

		// Invalid parameters: the listener hears INTERNAL_ERROR.
		if(this.controller == null) {

			Logger.warn("PelvarixNativeAd", "bannerId & platformStr -checking is failed in loadAd!!");
			if(adListener != null)
				adListener.onPelvarixFailedToReceiveAd(this, PelvarixAdRequest.PelvarixErrorCode.INTERNAL_ERROR);
			return ;
		}

		// Re-attaches views registered before the reload, so clicks keep working without another
		// registerViewForInteraction call.
		if(tmpViews != null) {

			this.controller.setInteractionViews(instanceId, tmpViews);
			this.controller.changeDetectedViewListener(tmpViews);
		}

		// A failed permission check is reported as INTERNAL_ERROR, synchronously and on the
		// caller's thread.
		if(!NetworkInfo2.hasRequiredPermissions(this.context)) {

			Logger.warn("PelvarixNativeAd", "[NativeAd] permission-checking is failed in loadAd!!");
			if(this.adListener != null)
				adListener.onPelvarixFailedToReceiveAd(this, PelvarixAdRequest.PelvarixErrorCode.INTERNAL_ERROR);

			return ;
		}

		// Sets the global flag to false when the Play services class is absent or not running;
		// nothing here sets it back to true.
		if(DeviceInfo.getInstance().isExistGooglePlayServiceClass()) {
			if(!DeviceInfo.getInstance().isRunningGooglePlayService(this.context)) {

				Logger.debug("PelvarixNativeAd","isRunningGooglePlayService(mContext) return false");

				FeatureFlags.googlePlayServiceEnabled = false;
			}
		} else {
			Logger.debug("PelvarixNativeAd","isExistGooglePlayServiceClass() return false");

			FeatureFlags.googlePlayServiceEnabled = false;
		}

		if (!invalidParams) {

			// Checks controller again because destroy() may null it before the posted task runs.
			// Fields are cleared again so late data from an earlier load doesn't mix in.
			final Runnable runnable = new Runnable() {

				public void run(){
					// do it on the main thread
					if(controller!=null)
					{
						PelvarixNativeAd.this.clearAdFields();
						controller.loadBanner(instanceId, adRequest);
					}
				}
			};

			final Context appContext = this.context;

			// Fetch the advertising id off the main thread, then load on the main thread
			(new Thread(new Runnable() {
				public void run() {
					try {
						DeviceInfo.getInstance().getAdvertisingId(appContext);
					} catch (Exception e) {
						Logger.error("PelvarixNativeAd", "DeviceDataCollector.instance().getAdvertisingId(mc); return Exception", e);
					}

					//Go back to main thread
					try {
						// loadBanner is posted to the context's main looper, so it runs on the
						// main thread.
						new Handler(appContext.getMainLooper()).post(runnable);
					} catch(Exception e) {
						Logger.error("PelvarixNativeAd", "go back main thread throw Exception", e);
					}
				}

			})).start();
		} else {

			Logger.warn("PelvarixNativeAd", "[banner] invalid parameters in loadAd!!");
			if(adListener != null) 
				adListener.onPelvarixFailedToReceiveAd(this, PelvarixAdRequest.PelvarixErrorCode.INTERNAL_ERROR);

		}

	}

	/**
	 * The controller is built before the checks, so a null banner id or platform discards it and
	 * returns null. Nothing here resets invalidParams to false once it is set.
	 */
	private VponNativeAdController createController(Context context, String bannerId, String platform){

		VponNativeAdController ctrl = null;

		ctrl = new VponNativeAdController(context, this, this, instanceId);

		if (bannerId == null) {
			this.invalidParams = true;
			return null;
		}

		ctrl.setBannerId(bannerId);

		if (platform == null) {
			this.invalidParams = true;
			return null;
		}

		ctrl.setPlatform(platform);

		return ctrl;
	}

	/**
	 * Request the interface to get call back methods of this ad.
	 * Register a listener to get success or failure messages from Pelvarix SDK.
	 * @param adListener : an object that implements PelvarixAdListener interface.		 
	 * 
	 */
	@Override
	public void setAdListener(PelvarixAdListener adListener) {
		this.adListener = adListener;
	}

	/**
	 * Stop the current ad request.
	 * 
	 */
	@Override
	public void stopLoading() {
	}

	/**
	 * Returns the title text of the ad.
	 * @return : The title in a String format. This value may be null.
	 * 
	 */
	public String getAdTitle() {
		return title;
	}

	/**
	 * Returns the body text of the ad. This may include any additional description or background text.
	 * @return : The body in a String format. This value may be null.
	 * 
	 */
	public String getAdBody() {
		return body;
	}

	/**
	 * Returns the text of the CTA (Call To Action). This may be a button with a short description like "Install", "See More", etc.
	 * @return : The text of the CTA in a String format. This value may be null.
	 * 
	 */
	public String getAdCallToAction() {
		return callToAction;
	}
	
	/**
	 * 
	 * Returns the cover image of the ad.
	 * @return : An <a href="#{@link}">Image</a>.
	 * 
	 */
	public Image getAdCoverImage() {
		return coverImage;
	}

	/**
	 * 
	 * Returns the icon image of the ad.
	 * @return : An <a href="#{@link}">Image</a>.
	 * 
	 */
	public Image getAdIcon() {
		return icon;
	}

	/**
	 * Returns the Rating object of the ad.
	 * @return : An <a href="#{@link}">Rating</a>.
	 * 
	 */
	public Rating getAdStarRating() {
		return starRating;
	}

	/**
	 * Returns the social context text of the ad.  
	 * @return : A social context in a String format. This value may be null.
	 * 
	 */
	public String getAdSocialContext() {
		return socialContext;
	}

	/**
	 * Returns without action for a null image, a null URL or the literal string "null". The
	 * download runs on a new thread, and the bitmap is set on the main thread because views may
	 * only be touched there.
	 */
	public static void downloadAndDisplayImage(final PelvarixNativeAd.Image image, final ImageView imageView){

		//download 
		if(image == null || image.getUrl()==null || image.getUrl().equals("null"))
		{  
			Logger.warn("PelvarixNativeAd", "downloadAndDisplayImage [ (image == null || image.getUrl() == null) || image.getUrl().equals(\"null\") ]");
			return;
		}

		(new Thread(new Runnable() {
			public void run() {

				try {

					URL url = new URL(image.getUrl());
					// A stream that does not decode gives a null bitmap, which is still passed to
					// the view.
					InputStream in = (InputStream)url.getContent();
					final Bitmap bm = BitmapFactory.decodeStream(in);
					in.close();
					final Handler handler = new Handler(Looper.getMainLooper());
					handler.post(new Runnable(){

						@Override
						public void run() {
							imageView.setImageBitmap(bm);
						}
					});

				} catch (MalformedURLException e) {

					Logger.error("PelvarixNativeAd", "downloadAndDisplayImage throw MalformedURLException", e);
				} catch (IOException e) {

					Logger.error("PelvarixNativeAd", "downloadAndDisplayImage throw IOException url:" + image.getUrl(), e);
				}
			}
		})).start();

	}


	/**
	 * Walks the children from last to first and makes this object the click and touch listener of
	 * every nested view and group. The layout passed in is not given listeners itself.
	 */
	private void setListenersRecursive(ViewGroup layout) {

		for (int i = layout.getChildCount() - 1; i >= 0; --i) {
			View v = layout.getChildAt(i);
			if (v instanceof ViewGroup) {

				v.setOnClickListener(this);		
				v.setOnTouchListener(this);

				setListenersRecursive((ViewGroup) v);
			}
			else {
				if(v != null) {

					v.setOnClickListener(this);		
					v.setOnTouchListener(this);
				}
			}
		}

	}

	/**
	 * Register a view to receive touch signals as well as redirect the app to the landing page.
	 * @param v : View object.
	 * 
	 */
	public void registerViewForInteraction(View v) {

		Logger.info("PelvarixNativeAd", "Call registerViewForInteraction(...)");

		if(v == null) {
			Logger.warn("PelvarixNativeAd", "registerViewForInteraction VIEW IS NULL");
			return ;
		}

		// The controller must already exist, so loadAd must have been called first. An already
		// registered view is removed before it is registered again, so it never appears twice.
		boolean isRegisteredView = this.controller.isPublisherViewRegistered(v);
		Logger.info("PelvarixNativeAd", "call registerViewForInteraction, isRegisteredView:" + isRegisteredView);
		if(isRegisteredView) {

			this.controller.removeDetectedView(v);
			this.controller.removeInteractionView(instanceId, v);
		}

		// A null list means the whole tree of v is interactive.
		this.controller.registerInteractionView(instanceId, v, null);

		if (!(v instanceof ViewGroup)) {
			v.setOnClickListener(this);		
			v.setOnTouchListener(this);
		}
		else {
			setListenersRecursive((ViewGroup) v);
		}

	}

	/**
	 * Only children contained in views get listeners; containment uses equals(). When views is
	 * null, no child gets listeners, but the walk still recurses.
	 */
	private void setListenersForViews(ViewGroup layout, List<View> views) {

		for (int i = layout.getChildCount() - 1; i >= 0; --i) {
			View v = layout.getChildAt(i);
			if (v instanceof ViewGroup) {

				if(views != null && views.contains(v)) {

					v.setOnClickListener(this);		
					v.setOnTouchListener(this);
				}

				setListenersForViews((ViewGroup) v, views);
			}
			else {

				if(v != null) {

					if(views != null && views.contains(v)) {

						v.setOnClickListener(this);		
						v.setOnTouchListener(this);
					}

				}
			}
		}

	}

	/**
	 * Register views to receive touch signals as well as redirect the app to the landing page.
	 * @param root : View object.
	 * @param views : List of View objects that will be listened on click events
	 * 
	 */
	public void registerViewForInteraction(View root, List<View> views) {

		Logger.info("PelvarixNativeAd", "Call registerViewForInteraction(...)");

		if(root == null) {
			Logger.warn("PelvarixNativeAd", "registerViewForInteraction VIEW IS NULL");
			return ;
		}

		// Same precondition as the single-view overload: loadAd must have created the controller.
		boolean isRegisteredView = this.controller.isPublisherViewRegistered(root);
		Logger.info("PelvarixNativeAd", "call registerViewForInteraction, isRegisteredView:" + isRegisteredView);
		if(isRegisteredView) {

			this.controller.removeDetectedView(root);
			this.controller.removeInteractionView(instanceId, root);
		}

		this.controller.registerInteractionView(instanceId, root, views);

		// A root that is not a group gets listeners only when it appears in views.
		if (!(root instanceof ViewGroup)) {

			if(views != null && views.contains(root)){

				root.setOnClickListener(this);		
				root.setOnTouchListener(this);	
			}
		}
		else {
			setListenersForViews((ViewGroup) root, views);
		}

	}

	/**
	 * Unregister the view set by registerViewForInteraction.
	 * 
	 */
	public void unregisterView() {

		try {
			if(this.controller != null)
				this.controller.unregisterView(instanceId);
			else {
				Logger.warn("PelvarixNativeAd", "Call unregisterView() but mController is null. Don't Call destroy() before unregisterView() ");
			}

		} catch(Exception e) {
			Logger.error("PelvarixNativeAd", "unregisterView() throws Exception", e);
		}
	}

	private View.OnTouchListener touchListener;
	/**
	 * Set a touch listener.
	 * @param l : OnTouchListener object.
	 * 
	 */
	public void setOnTouchListener(View.OnTouchListener l) {
		this.touchListener = l;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// With no touch listener set, this returns false so the event goes on to click handling.
		return touchListener != null && touchListener.onTouch(v, event);
	}

	/**
	 * Debounce. The timestamp is updated even for an ignored click, so a steady run of fast clicks
	 * stays ignored. Example: clicks at 1000, 1300 and 1700 ms send only the first, since the gaps
	 * are 300 and 400 ms.
	 */
	public void onClick(View v) {

		// Clicks within 500 ms of the previous one are ignored
		double tmpClickTimeStamp = System.currentTimeMillis();
		if (mClickTimestamp != 0 && tmpClickTimeStamp - mClickTimestamp < 500) {
			mClickTimestamp = tmpClickTimeStamp;
			Logger.warn("PelvarixNativeAd", "if(tmpClickTimeStamp - mClickTimeStamp < 500)");
			return;
		}
		mClickTimestamp = tmpClickTimeStamp;
		
		//call click-signals
		if(isReady()) {
			controller.sendClickEvent(instanceId);
		} else {
			Logger.warn("PelvarixNativeAd", "Call onClick but isReady return false");
		}
	}

	/**
	 * Store the current Activity 
	 * @param activity An Activity object. This value must not be null.
	 * 
	 */
	public synchronized void setActivity(Activity activity) {
		this.context = activity;
		// Requires a controller, so loadAd must come first and destroy() must not have run.
		controller.setActivity(activity);
	}

	void attachMediaView(PelvarixMediaView pelvarixMediaView) {
	}

	@Override
	public void onVponAdReceived() {

		// Listener callbacks go to the UI thread. runOnUiThread runs the task at once when already
		// on that thread; otherwise it is posted to the context's main looper.
		if (this.context instanceof Activity) {

			((Activity)context).runOnUiThread(new Runnable() {

				public void run() {
					if (adListener != null) {
						adListener.onPelvarixReceiveAd(PelvarixNativeAd.this);
					}
				}
			});
		} else {
			Handler handler = new Handler(context.getMainLooper());
			handler.post(new Runnable() {

				public void run() {
					if (adListener != null) {
						adListener.onPelvarixReceiveAd(PelvarixNativeAd.this);
					}
				}
			});
		}
	}

	@Override
	public void onVponAdFailed(final PelvarixAdRequest.PelvarixErrorCode errorCode) {

		Logger.debug("PelvarixNativeAd", "onVponAdFailed VponErrorCode code:" + errorCode.toString());
		if (this.context instanceof Activity) {

			((Activity)context).runOnUiThread(new Runnable() {

				public void run() {
					if (adListener != null) {
						adListener.onPelvarixFailedToReceiveAd(PelvarixNativeAd.this, errorCode);
					}
				}
			});

		}
		else {

			Handler handler = new Handler(context.getMainLooper());
			handler.post(new Runnable() {

				public void run() {
					if (adListener != null) {
						adListener.onPelvarixFailedToReceiveAd(PelvarixNativeAd.this, errorCode);
					}
				}
			});

		}
	}

	@Override
	public void onControllerWebViewReady(int w, int h) {
	}

	@Override
	public void onPrepareExpandMode() {
	}

	@Override
	public void onVponPresent() {

		Runnable runnable = new Runnable() {

			public void run() {

				if (adListener != null) {
					adListener.onPelvarixPresentScreen(PelvarixNativeAd.this);
				}
			}
		};

		if (context instanceof Activity) {
			((Activity)context).runOnUiThread(runnable);
		}
		else {

			Handler h = new Handler(context.getMainLooper());
			h.post(runnable);
		}
	}

	@Override
	public void onVponDismiss() {

		Runnable runnable = new Runnable() {

			public void run() {
				if(adListener != null){
					adListener.onPelvarixDismissScreen(PelvarixNativeAd.this);
				}
			}
		};

		// Only this callback checks for a null context, as happens after destroy().
		if(this.context instanceof Activity) {
			((Activity)this.context).runOnUiThread(runnable);
		}
		else if(this.context != null) {

			Handler handler = new Handler(context.getMainLooper());
			handler.post(runnable);
		}
		else {
			Logger.warn("PelvarixNativeAd", "If you want to correctly receive onPelvarixDismissScreen Callback function, you must set android:configChanges property of Activitty Tag in AndroidManifest.xml file.\nReference: https://developer.android.com/guide/topics/manifest/activity-element.html");
		}
	}	

	@Override
	public void onLeaveExpandMode() {
	}

	@Override
	public void onVponLeaveApplication() {

		Runnable runnable = new Runnable(){
			public void run() {
				if(adListener != null){
					adListener.onPelvarixLeaveApplication(PelvarixNativeAd.this);
				}
			}
		};

		if(context instanceof Activity){
			((Activity)context).runOnUiThread(runnable);
		}
		else {
			Handler handler = new Handler(context.getMainLooper());
			handler.post(runnable);
		}

	}

	/**
	 * Call this method when you want to destroy current ad object for avoiding memory leaking.
	 * 
	 */
	public void destroy(){

		LocationProvider.getInstance(this.context).stop();
		WifiEnvironmentMonitor.getInstance(this.context).stop();

		// new Handler() binds to the calling thread's looper, so destroy() must be called on a
		// thread that has one. The teardown runs after work already queued there.
		new Handler().post(new Runnable(){

			public void run() {

				try {
					if(controller != null){

						controller.cancelTimer();
						controller.release();
						controller.webViewHandleDestroy();
						controller = null;
					}
					// Asset fields are cleared only while a context is still set.
					if(context != null){
						clearAdFields();
						context = null;
					}

				} catch(Exception e) {

					Logger.error("PelvarixNativeAd", "destroy() throws Exception!", e);
				}
			}
		});
	}

	private void clearAdFields(){

		this.coverImage = null;
		this.icon = null;
		this.title = null;
		this.body = null;
		this.callToAction = null;
		this.socialContext = null;
		this.starRating = null;
	}

	/**
	 * The controller delivers assets one callback at a time, so a getter can see some fields set
	 * and others still null.
	 */
	@Override
	public void onReceivedTitle(String title) {
		this.title = title;
	}

	@Override
	public void onReceivedBody(String body) {
		this.body = body;
	}

	@Override
	public void onReceivedActionName(String action) {
		this.callToAction = action;
	}

	@Override
	public void onReceivedCoverImageUrl(String imgUrl, int w, int h) {
		this.coverImage = new Image(imgUrl, w, h);
	}

	@Override
	public void onReceivedIconUrl(String url, int w, int h) {
		this.icon = new Image(url, w, h);
	}

	@Override
	public void onReceivedRating(double scale, double value) {
		this.starRating = new Rating(scale, value);
	}

	@Override
	public void onReceivedSocialContext(String socialContext) {
		this.socialContext = socialContext;
	}

	/**
	 * Inner class; only this ad creates instances, through its private constructor.
	 */
	public class Image {

		private String url;
		private int width;
		private int height;

		private Image(String u, int w, int h) {
			url = u;
			width = w;
			height = h;
		}

		public String getUrl() {
			return url;
		}

		public int getHeight() {
			return height;
		}

		public int getWidth() {
			return width;
		}

		@Override
		public String toString() {
			return "image url:" + url + "w:" + width + " h:" + height;
		}
	}

	/**
	 * Holds the scale and value exactly as received; no range is enforced.
	 */
	public class Rating {

		double scale;
		double value;

		private Rating(double scale, double value) {
			this.scale = scale;
			this.value = value;
		}

		public double getScale() {
			return scale;
		}

		public double getValue() {
			return value;
		}

		@Override
		public String toString() {
			return "Rating scale:" + scale + " value:" + value;
		}

	}

}
