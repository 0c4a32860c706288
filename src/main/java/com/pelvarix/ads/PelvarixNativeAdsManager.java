package com.pelvarix.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pelvarix.Logger;

/**
 * Loads several native ads at once and hands them out in turn through nextNativeAd().
 */
public class PelvarixNativeAdsManager {

	public interface Listener{

		public void onPelvarixReceiveAds();
		public void onPelvarixFailedToReceiveAds(PelvarixAdRequest.PelvarixErrorCode errorCode);
	}

	private final int requestedCount;
	private List<PelvarixNativeAd> nativeAds; 
	private Listener listener;
	private int nextAdIndex;
	private volatile boolean loading;
	private volatile boolean ready;
	private Context context;
	private String adUnitId;  
	private PelvarixAdRequest adRequest = null;

	/**
	 * Instantiates a PelvarixNativeAdsManager that provides you a list of native ads.
	 *
	 * The returned object may have null assets. Call isReady() to check
	 * if the ads were loaded successfully.
	 *
	 * After the object is loaded, you can call nextNativeAd() to get
	 * a native ad.
	 * 
	 * @param context : Context object or Activity
	 * @param adUnitId : The Pelvarix app banner id.
	 * @param adsToRequest : The number of unique ads to pre-request.
	 */
	public PelvarixNativeAdsManager(
			Context context,
			String adUnitId,
			int adsToRequest) {

		this.context = context;

		this.adUnitId = adUnitId;

		if(adsToRequest > 5) {

			adsToRequest = 5;
		}

		// Negative counts become 0. With 0, no ad is requested and the load ends with NO_FILL.
		this.requestedCount = Math.max(adsToRequest, 0);
		// Wrapped because other threads can read the list; checkCompletion later replaces it with
		// a plain copy.
		this.nativeAds = Collections.synchronizedList(new ArrayList<PelvarixNativeAd>());
		this.loading   = false;
		this.ready     = false;        
	}

	/**
	 * Instantiates a PelvarixNativeAdsManager that provides you a list of native ads.
	 *
	 * The returned object may have null assets. Call isReady() to check
	 * if the ads were loaded successfully.
	 *
	 * After the object is loaded, you can call nextNativeAd() to get
	 * a native ad.
	 *
	 * @param activity : Context object or Activity
	 * @param adUnitId : The Pelvarix app banner id.
	 * @param adsToRequest : The number of unique ads to pre-request
	 */
	public PelvarixNativeAdsManager(
			Activity activity,
			String adUnitId,
			int adsToRequest) {

		this.context = activity;

		this.adUnitId = adUnitId;

		if(adsToRequest > 5) {

			adsToRequest = 5;
		}

		this.requestedCount = Math.max(adsToRequest, 0);
		this.nativeAds = Collections.synchronizedList(new ArrayList<PelvarixNativeAd>());
		this.loading   = false;
		this.ready     = false;        
	}

	/**
	 * Sets the listener for when Pelvarix ads are loaded.
	 *
	 * Must be called before loadAds().
	 * 
	 * @param adsListener
	 * @see com.pelvarix.ads.PelvarixNativeAdsManager.Listener
	 */
	public void setListener(Listener adsListener) {
		this.listener = adsListener;
	}

	/**
	 * Requests new ads from Pelvarix server.
	 *
	 */
	public void loadAds() {
		this.loadAds(null);
	}

	/**
	 * Requests new ads from Pelvarix server.
	 * @param request : Specify options to set a customized request to the Pelvarix server if not null. This parameter may be "null".
	 * 
	 */
	public void loadAds(PelvarixAdRequest request) {

		Logger.info("PelvarixNativeAdsManager","call loadAds");

		// ready is cleared even when the call is rejected because a load is still running.
		ready = false;

		if(loading) {
			Logger.warn("PelvarixNativeAdsManager","call loadAds method, but isLoading == true");
			return ;
		}

		loading = true;

		this.adRequest = request;

		// Each load gets its own pool. shutdown() lets queued tasks finish but accepts no new
		// ones.
		final ExecutorService executorService = Executors.newCachedThreadPool();
		DownLoadNativeAds downLoadNativeAds = new DownLoadNativeAds(context, adUnitId , "TW" , executorService, requestedCount);
		downLoadNativeAds.download();
		executorService.shutdown();

		Logger.error("PelvarixNativeAdsManager", "ExecutorService is not entered executorService.isTerminated() yet");

		(new Thread(new Runnable() {

			private boolean running = true;

			public void stop() {
				this.running = false;
			}

			@Override
			public void run() {

				while(running) {
					if (executorService.isTerminated()) {

						Logger.error("PelvarixNativeAdsManager", "ExecutorService enter executorService.isTerminated() ");
						this.stop();
						break;
					} else {

						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		})).start();
	}

	/**
	 * Gets the number of unique native ads that are available.
	 *
	 * @return : The number of ads available. If it is 0 then the
	 * ads have not been loaded or there are no ads remaining.
	 * 
	 */
	public int getUniqueNativeAdCount() {
		return this.nativeAds.size();
	}

	/**
	 * Gets the next native ad object.
	 *
	 * Remember to call NativeAd.destroy() on the returned ad if it
	 * is not used.
	 * 
	 * @return : The next loaded native ad. If ads loaded returns a native ad object that may have null assets.
	 *
	 * If no ads were loaded or there are no ads remaining then returns null.
	 * 
	 */
	public PelvarixNativeAd nextNativeAd() {

		// Returns null when no ads are available.
		if (nativeAds.size() == 0) {
			return null;
		}

		// Round robin. With 3 ads, calls 0 to 2 return the loaded objects, call 3 returns a copy
		// of ad 0, call 4 a copy of ad 1, and so on. Copies share the original's controller.
		int index = nextAdIndex++;

		PelvarixNativeAd nextAd = nativeAds.get(index % nativeAds.size());
		if (index >= nativeAds.size()) {
			nextAd = new PelvarixNativeAd(nextAd);
		}

		return nextAd;
	}

	/**
	 * Check if ads request is pending to loaded or not.
	 * 
	 * @return : See if the ad request is in progress.
	 * 
	 */
	public boolean isLoading() {
		return loading;
	}

	/**
	 * Check if ads are ready to show or not.
	 * 
	 * @return : Whether ads have been successfully loaded.
	 * 
	 */
	public boolean isReady() {
		return ready;
	}

	/**
	 * Collects the ads for one loadAds call and counts received and failed results until they add
	 * up to count.
	 */
	class DownLoadNativeAds implements PelvarixAdListener {

		private Executor executor;
		private Context context;
		private String adUnitId; 
		private String platform;
		private int count;
		private volatile int receivedCount = 0;
		private volatile int failedCount = 0;

		private ArrayList<PelvarixNativeAd> loadedAds;
		private DownLoadNativeAds owner;
		
		private DownLoadNativeAds(Context context, 
				String adUnitId,
				String platform,
				Executor executor,
				int totalNativeAdsCount){

			// The helper itself serves as the listener for every ad and as the lock guarding
			// loadedAds and the counters.
			this.owner = this;
			this.context = context;
			this.adUnitId = adUnitId; 
			this.platform = platform;
			this.executor = executor;
			this.count = totalNativeAdsCount;

			loadedAds = new ArrayList<PelvarixNativeAd>(totalNativeAdsCount);
		}

		public void download(){

			for(int i = 0; i < count; i++) {

				executor.execute(new Runnable() {

					@Override 
					public void run() {

						final PelvarixNativeAd ad = new PelvarixNativeAd(DownLoadNativeAds.this.context,  
								DownLoadNativeAds.this.adUnitId,
								DownLoadNativeAds.this.platform);

						ad.setAdListener(DownLoadNativeAds.this.owner);

						Runnable loadAdRunnable = new Runnable() {

							@Override
							public void run() {
								// A callback is counted only when its ad is already in loadedAds.
								// A result delivered synchronously inside loadAd comes before the
								// add and is ignored.
								ad.loadAd(PelvarixNativeAdsManager.this.adRequest);	// need to be exe at main thread
								synchronized(DownLoadNativeAds.this.owner){
									loadedAds.add(ad);
								}
							}
						};

						if (DownLoadNativeAds.this.context instanceof Activity) {
							((Activity)DownLoadNativeAds.this.context).runOnUiThread(loadAdRunnable);
						} else {

							Handler handler = new Handler(DownLoadNativeAds.this.context.getMainLooper());
							handler.post(loadAdRunnable);
						}
					}
				});
			}
			// Nothing to wait for: the load ends here.
			if(count == 0) {
				checkCompletion(count);
			}
		}

		/**
		 * Fires once received plus failed equals the expected count. Example: with count 3, two
		 * received and one failed publish 2 ads and call onPelvarixReceiveAds; three failures call
		 * NO_FILL and leave ready false. The listener is called without a null check, so it must be
		 * set before loadAds. The new ads are handed out from the first one again.
		 */
		private void checkCompletion(int expectCount){

			if(receivedCount + failedCount == expectCount) { // do callback

				// Publishes a snapshot, so later changes to loadedAds don't affect nativeAds.
				nativeAds = new ArrayList<PelvarixNativeAd>(loadedAds);	
				nextAdIndex = 0;

				if(nativeAds.size() == 0) {

					ready = false;
					loading = false;
					listener.onPelvarixFailedToReceiveAds(PelvarixAdRequest.PelvarixErrorCode.NO_FILL);

				} else {

					ready = true;
					loading = false;
					listener.onPelvarixReceiveAds();
				}
			}

		}

		@Override // for PelvarixNativeAd's callback
		public void onPelvarixReceiveAd(PelvarixAd ad) {

			synchronized(DownLoadNativeAds.this.owner){


				// Results for ads this helper does not hold are logged and not counted.
				if(loadedAds.contains(ad))
				{
					Logger.info("DownLoadNativeAds", "onPelvarixReceiveAd(PelvarixAd ad) : Arrays.asList(nativeAdsArray).contains(ad) return true");
					receivedCount++;
					checkCompletion(count);	
				}
				else
				{
					Logger.warn("DownLoadNativeAds", "onPelvarixReceiveAd(PelvarixAd ad) : Arrays.asList(nativeAdsArray).contains(ad) return false");

				}
			}
		}

		@Override // for PelvarixNativeAd's callback
		public void onPelvarixFailedToReceiveAd(PelvarixAd ad, PelvarixAdRequest.PelvarixErrorCode errorCode) {

			synchronized(DownLoadNativeAds.this.owner){

				if(loadedAds.contains(ad))
				{
					Logger.info("DownLoadNativeAds", "onPelvarixFailedToReceiveAd(...) : Arrays.asList(nativeAdsArray).contains(ad) return true");
					// Failed ads are removed so that only successful ones are published.
					loadedAds.remove(ad);
					failedCount++;
					checkCompletion(count); 
				}
				else
				{
					Logger.warn("DownLoadNativeAds", "onPelvarixFailedToReceiveAd(...) : Arrays.asList(nativeAdsArray).contains(ad) return false");

				}
			}
		}

		@Override
		public void onPelvarixPresentScreen(PelvarixAd ad) {

		}

		@Override
		public void onPelvarixDismissScreen(PelvarixAd ad) {

		}

		@Override
		public void onPelvarixLeaveApplication(PelvarixAd ad) {

		}

	}
}
