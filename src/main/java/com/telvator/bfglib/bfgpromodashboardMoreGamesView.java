/*
 * Shows one promo image button and refreshes its image from a server. start shows the image named
 * by the promo JSON cached in prefs, or promo.png from the resources zip, then deletes old cache
 * files and requests fresh JSON. Connection callbacks store response bytes by matching the
 * connection against the two request fields; when the JSON finishes it is parsed, saved to prefs,
 * and missing images are queued in imagesToDownload and fetched one at a time, the queue head
 * being the current download. After the last image arrives, the button is refreshed through
 * mHandler.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

public class bfgpromodashboardMoreGamesView extends bfgpromodashboardBaseView implements bfgURLConnectionListener {
	private static final String TAG = "bfgpromodashboardMoreGamesView";
	public static final int PROMOBUTTON_ID = 16385;
	/**
	 * Indexed by mResType and applied as the bottom margin only in portrait.
	 */
	private static final int[] kBottomMargin = { 0, 6, 6, 6 };
	private static final String kMobileServicesStatusOK = "OK";
	/**
	 * The Handler binds to the thread that constructs the view, so posted runnables run there
	 * rather than on the connection callback thread.
	 */
	private Handler mHandler = new Handler();
	
	private ImageButton promoButton;
	private Hashtable<String,Object> jsonDictionary;
	/**
	 * Stays 0 unless the cached JSON has pic_time; saveDataInCaches compares it with the server's
	 * value.
	 */
	private int lastPicTime;
	private byte[] responseData;
	private byte[] imageResponseData;
	
	private bfgURLConnection mPromoURLRequest;
	private bfgURLConnection mImageURLRequest;
	private Vector<String> imagesToDownload = new Vector<String>();
	
	public bfgpromodashboardMoreGamesView(Context context) {
		super(context);
	}
	
	public void start(ZipLoaderVM resources, ZipLoaderVM gameSpecificResources, OnClickListener listener){
		super.start(resources, gameSpecificResources, listener);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		if(mLandscape) params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		
		promoButton = new ImageButton(getContext());
		promoButton.setScaleType(ImageView.ScaleType.FIT_START);
		promoButton.setAdjustViewBounds(true);
		promoButton.setId(PROMOBUTTON_ID);
		promoButton.setOnClickListener(listener);
		promoButton.setBackgroundResource(0);
		promoButton.setLayoutParams(params);
		addView(promoButton);
		
		removeOldDocumentFiles();
		requestData();
		updateUI();
		
	}
	
	public void removeOldDocumentFiles() {
		// Each path is built from the key name itself, not from the value stored under it, e.g.
		// cache path + "/image".
		String[] picKeys = new String[] {"image","image-landscape"};
		String filePath;
		Hashtable<String,Object> tempDictionary = null;
		tempDictionary = bfgUtils.readFromPrefs(bfgManager.getParentViewController(), "promoJSON", null);
		if (tempDictionary != null) {
			for (int i = 0; i < picKeys.length; i++) {
				String key = picKeys[i];
				if ((String) tempDictionary.get(key) != null) {
					filePath = bfgUtils.getExternalCachePath() + "/" + key;
					File f = new File(filePath);
					if (f.exists()) {
						bfgUtils.deleteDirectory(f); //	delete the old doc with provided path
					}
				}
			}
		}
	}	
	
	public void requestData() {
		Hashtable<String,Object> tempDictionary = bfgUtils.readFromPrefs(bfgManager.getParentViewController(), "promoJSON", null);
		if (tempDictionary!=null) {
			jsonDictionary = tempDictionary;
			// Skipping the read when pic_time is absent leaves lastPicTime at its previous value.
			if (jsonDictionary.get("pic_time") != null) {
				lastPicTime = bfgUtils.readIntFromDictionary(jsonDictionary, "pic_time", 0);
			}
		}
		
		String urlBase = "VAR_SERVER/3/promo.php?bfgudid=VAR_UDID&bfglib=VAR_BFG_VER&platform=android&app_store=VAR_APP_STORE&resolution=VAR_RESOLUTION";
		urlBase = bfgUtils.replaceURLKeywords(urlBase);

		// The view registers itself as listener; results arrive through the connection callbacks
		// below.
		mPromoURLRequest = new bfgURLConnection(urlBase, this);
		mPromoURLRequest.start();
	}
	
	/**
	 * Image choice: with an image-landscape entry, landscape uses it and portrait uses image;
	 * without one, landscape uses image and portrait gets none. Any missing choice or unreadable
	 * cached file falls back to promo.png.
	 */
	public void updateUI(){
		String imgURL = null;
		if (jsonDictionary != null) {
			if (jsonDictionary.get("image-landscape") != null) {
				if (mLandscape)
					imgURL = (String)jsonDictionary.get("image-landscape");
				else
					imgURL = (String)jsonDictionary.get("image");
			} else {
				if (mLandscape)
					imgURL = (String)jsonDictionary.get("image");
				else
					imgURL = null;
			}
		}
		Bitmap bitmap = null;
		if ((imgURL != null) && (imgURL.length() > 0)) {
			String filename = bfgUtils.lastPathComponent(imgURL);
			if (filename != null) {
				// Only the last path component is kept, matching the name imageDownloadComplete
				// writes under.
				String filePath =  bfgUtils.getExternalCachePath()+ "/" + filename;
				bitmap = bfgUtils.loadImageFromPath(filePath);
			}
		}
		if (bitmap == null)
			bitmap = bfgUtils.loadImageFromZipFile(mResourcesZipFile, "promo.png");
		promoButton.setImageBitmap(bitmap);
		promoButton.setPadding(0, 0, 0, 0);
	}
	
	/**
	 * The response must decode as UTF-8, parse as JSON and carry status "OK"; otherwise nothing
	 * changes, responseData is kept and the cached JSON stays in use.
	 */
	public void updateImageCache(){
		 
		String jsonString = null; 
		try {
			jsonString = new String(responseData, "UTF-8");
		} catch (Exception e) {
		}
		 
		Hashtable<String,Object> dictionary = null;
		if (jsonString != null)
			dictionary = bfgSettings.readFromJSON(jsonString, null);
		 
		boolean statusOk = false;
		if (dictionary != null) {
			String status = (String)dictionary.get("status");
			if ((status != null) && status.equals(kMobileServicesStatusOK))
				statusOk = true;
		}
		 
		if (statusOk) {
			// The image values are relative, so basepath is prefixed to form the download URL.
			String basePath = (String)dictionary.get("basepath");
			if (dictionary.get("image") != null) {
				String filePath = basePath + (String)dictionary.get("image");
				saveDataInCaches(filePath, bfgUtils.readNumberFromDictionary(dictionary, "pic_time"));
			}
			if (dictionary.get("image-landscape") != null) {
				String filePath = basePath + (String)dictionary.get("image-landscape");
				saveDataInCaches(filePath, bfgUtils.readNumberFromDictionary(dictionary, "pic_time"));
			}
			
			jsonDictionary = dictionary;
			responseData = null;
			
			bfgUtils.writeToPrefs(bfgManager.getParentViewController(), "promoJSON", jsonDictionary);
			 
			// start downloading images now
			if (imagesToDownload.size() > 0) {
				String fileURL = imagesToDownload.get(0);
				mImageURLRequest = new bfgURLConnection(fileURL, this);
				mImageURLRequest.start();
			}
		}
	}
	 
	/**
	 * A cached file is trusted only when the server's pic_time equals lastPicTime and the file
	 * exists, e.g. stored 5 and new 6 always re-queues the image.
	 */
	public void saveDataInCaches(String filePath, Number pic_time) {
		File file = null;
		if (filePath != null) {
			String filename = bfgUtils.lastPathComponent(filePath);
			String directory = bfgUtils.getExternalCachePath();
			if (lastPicTime == pic_time.intValue()) {
				file = new File(directory + "/" + filename);
			}
			
		    if (file == null || !file.exists())
		    	imagesToDownload.add(filePath);
		}
	}
	
	private void requestComplete(){
		updateImageCache();
	}
	
	private void imageDownloadComplete(){
		
		// If no image bytes arrived, the queue does not advance and no further download starts.
		if (imageResponseData != null) {
			String filename = bfgUtils.lastPathComponent(imagesToDownload.get(0));
			bfgUtils.writeDataToExternalFile(imageResponseData, bfgUtils.getExternalCachePath() + "/" + filename);
			imageResponseData = null;
			// The head is removed only after its file is written, so the head always names the
			// file in flight.
			imagesToDownload.remove(0);
	        if (imagesToDownload.size() > 0) {
				String fileURL = imagesToDownload.get(0);
				mImageURLRequest = new bfgURLConnection(fileURL, this);
				mImageURLRequest.start();
	        } 
	        else{
	        	mHandler.post(new Runnable() {
			           public void run() {
				          // Orientation is re-read before refreshing, since it may have changed
				          // during the downloads.
				          mLandscape = bfgUtils.sharedInstance().isLandscape(); 
				          updateUI();
			           }
			    });
	        }
		}
	}
	 
	public void onRearrangeViews(){
		super.update();
		updateUI();
		// The cast assumes the parent is a RelativeLayout and that the view is already attached,
		// so the params are non-null.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
		
		if(mLandscape){
			params.setMargins(0, 0, 0, 0);
		} else {
			params.setMargins(0, 0, 0, kBottomMargin[mResType]);
			// In portrait the height wraps the image so the bottom margin sits just under it.
			params.height = LayoutParams.WRAP_CONTENT;
		}
		setLayoutParams(params);
	}

	@Override
	public void connection(bfgURLConnectionInterface connection, int error) {
	}

	@Override
	public void connection(bfgURLConnectionInterface connection, byte[] data) {
		// Data is routed by comparing the connection with the two request fields, so each response
		// lands in its own buffer.
		if (connection == mPromoURLRequest)
        	responseData = data;
        else if (connection == mImageURLRequest)
	        imageResponseData = data;
	}

	@Override
	public void connection(bfgURLConnectionInterface connection, String statusCode) {
        if (connection == mPromoURLRequest) {
        } else if (connection == mImageURLRequest) {
        }
	}

	@Override
	public void connectionDidFinishLoading(bfgURLConnectionInterface connection) {
		if (connection == mPromoURLRequest) {
			// The field is cleared before handling, so later callbacks from this finished
			// connection no longer match either branch.
			mPromoURLRequest = null;
			requestComplete();
        } else if (connection == mImageURLRequest) {
        	mImageURLRequest = null;
        	imageDownloadComplete();
        }
	}
}
