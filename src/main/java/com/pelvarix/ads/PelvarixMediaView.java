/*
 * An Android RelativeLayout that shows a native ad's cover image through a child ImageView.
 * Construction installs a hidden, full-size, centered ImageView over a translucent background.
 * setNativedAd marks the ad as set, attaches this view to the ad and records the cover URL. When
 * the category is image, it shows the renderer and fills it from a disk cache, or starts a
 * download whose success callback reads the cache again. The renderer must be installed before the
 * ad is set, and the recorded cover URL is shared with that callback.
 */
package com.pelvarix.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import pelvarix.AdContentItem;
import pelvarix.ImageDownloadTaskFactory;
import pelvarix.ImageDownloadTask;
import pelvarix.Logger;
import pelvarix.DiskLruCache;

public class PelvarixMediaView extends RelativeLayout implements ImageDownloadTask.DownloadCallback{

	/**
	 * Category codes; mediaCategory holds the int value, and only IMAGE_VIEW's 0 is checked.
	 */
	enum mediaType{
		IMAGE_VIEW(0), VIDEO_VIEW(1);
		
		private int value;
		
		mediaType(int type){
			this.value = type;
		}
		
		public int getValue(){
			return this.value;
		}
	}
	
	private ImageView imageRenderer;
	
	/**
	 * Alpha 51 of 255 makes the grey-blue backdrop 20% opaque, visible while the renderer is
	 * hidden or empty.
	 */
	private static final int backgroundColor = Color.argb(51, 145, 150, 165);
	
	private boolean nativeAdSet = false;
	
	/**
	 * Defaults to 0, so the image path runs unless setMediaCategoryFromServer stores another value
	 * first.
	 */
	private int mediaCategory = mediaType.IMAGE_VIEW.getValue();
	
	private PelvarixMediaViewListener listener;
	
	private String coverImageUrl;	//set when the native ad is attached in setNativedAd
	
	private DiskLruCache diskCache;
	
	interface PelvarixMediaViewListener{
		void onPelvarixPlay(PelvarixMediaView mediaView);
		
		void onPelvarixVolumeChange(PelvarixMediaView mediaView, float volume);
		
		void onPelvarixPause(PelvarixMediaView mediaView);
		
		void onPelvarixComplete(PelvarixMediaView mediaView);
		
        void onPelvarixEnterFullscreen(PelvarixMediaView mediaView);

        void onPelvarixExitFullscreen(PelvarixMediaView mediaView);

        void onPelvarixFullscreenBackground(PelvarixMediaView mediaView);

        void onPelvarixFullscreenForeground(PelvarixMediaView mediaView);
	}
	
	public PelvarixMediaView(Context context){
		super(context);
		
		ImageView defaultImageRenderer = new ImageView(context);
		setImageRenderer(defaultImageRenderer);
		setBackgroundColor(backgroundColor);
		setTag("PelvarixMediaView");
	}
	
	public PelvarixMediaView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		ImageView defaultImageRenderer = new ImageView(context, attrs);
		setImageRenderer(defaultImageRenderer);
		setBackgroundColor(backgroundColor);
		setTag("PelvarixMediaView");
	}
	
	/**
	 * Swaps out any earlier renderer child and adds the new one hidden, filling the parent and
	 * centered; it is made visible only in setNativedAd.
	 */
	private void setImageRenderer(ImageView renderer){
		if(this.nativeAdSet){
			throw new IllegalStateException("Image renderer must be set before nativeAd.");
		}
		
		if(imageRenderer != null){
			this.removeView(imageRenderer);
		}
		
		renderer.setVisibility(View.GONE);
		
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		
		this.addView(renderer, layoutParams);
		imageRenderer = renderer;
	}
	
	public void setNativedAd(PelvarixNativeAd nativeAd){
		// Set before anything else so any later setImageRenderer call throws instead of replacing
		// the renderer in use.
		nativeAdSet = true;
		nativeAd.attachMediaView(this);
		coverImageUrl = nativeAd.getAdCoverImage().getUrl();
		
		if(mediaCategory == mediaType.IMAGE_VIEW.getValue()){
			bringChildToFront(imageRenderer);
			imageRenderer.setVisibility(View.VISIBLE);
			
			// The cache is built lazily on the first image ad with size 30000000; if construction
			// throws, the method returns with the renderer visible but empty.
			if(this.diskCache == null){
				if(imageRenderer.getContext() != null){
					try{
						this.diskCache = new DiskLruCache(imageRenderer.getContext(), 
								"pelvarix_native_image_cache", 30000000);
					
					}catch(Exception e){
						Logger.warn("PelvarixMediaView", "Unable to create PelvarixDiskLruCache.");
						return;
					}
				}
			}
			
			// On a hit the cached path is decoded on the calling thread; on a miss a download task
			// receives this view as callback and the same cache to fill.
			Uri imageUri = diskCache.getCachedUri(nativeAd.getAdCoverImage().getUrl());
			
			if(imageUri != null){
				Logger.debug("PelvarixMediaView", "imageUri != null, image is from cache.");
				Bitmap mediaBitmap = BitmapFactory.decodeFile(imageUri.toString());
				imageRenderer.setImageBitmap(mediaBitmap);
				
			} else{
				Logger.info("PelvarixMediaView", "imageUri == null, image is being in process of cache.");
			
				ImageDownloadTaskFactory.createDownloadTask(getContext(), this, this.diskCache)
					.execute(new Object[]{nativeAd.getAdCoverImage().getUrl()});
			}
			
		}
		
	}
	
	public void destroy(){
		
	}

	/**
	 * Only affects setNativedAd calls made after it, since the category is read there.
	 */
	void setMediaCategoryFromServer(int category){
		mediaCategory = category;
	}
	
	public void setListener(PelvarixMediaViewListener listener){
		this.listener = listener;
	}

	/**
	 * Looks up coverImageUrl, the URL from the latest setNativedAd, so if two ads were attached in
	 * turn, the last ad's image is shown.
	 */
	@Override
	public void onDownloadSuccess() {
		Logger.info("PelvarixMediaView", "call onDownloadSuccess() for native ad mediaView cache callback");
		
		Uri imageUri = diskCache.getCachedUri(this.coverImageUrl);
		if( imageUri != null){
			Logger.info("PelvarixMediaView", "imageUri != null, image is from cache at onDownloadSuccess() function.");
			Bitmap mediaBitmap = BitmapFactory.decodeFile(imageUri.toString());
			imageRenderer.setImageBitmap(mediaBitmap);
				
		} else {
			Logger.warn("PelvarixMediaView", "something error at onDownloadSuccess(), Message: imageUri == null");
		}
			
	}

	@Override
	public void onDownloadFailed() {
		Logger.info("PelvarixMediaView", "call onDownloadFailed() for native ad mediaView can't get image cache");
	}

	@Override
	public void onDownloadSuccess(String url, AdContentItem contentItem) {
		
	}
}
