/*
 * Holds one ad's rules read from a dictionary: identifier, weight, type, optional start and end
 * dates, store URL, effect table and a localized image file name. bfgadPackage builds each ad with
 * initWithDictionary and uses its weight, type and dates to decide how often it can be chosen.
 * loadImage asks bfgAdManager for the picture named by the image file name.
 */
package com.telvator.bfglib;

import android.graphics.Bitmap;

import java.util.Date;
import java.util.Hashtable;

public class bfgad {
	private final static String TAG = "bfgad";
	private String bundleIdentifier;
	private int weight;
	private int transitionTime;
	private String adtype;
	private Date beginDate;
	private Date endDate;
	private String appstoreUrl;
	private String imageFileName;
	private Hashtable<String, Object> animations;

	public String getbundleIdentifier() {
		return this.bundleIdentifier;
	}
	
	public void setbundleIdentifier(String identifier) {
		this.bundleIdentifier = identifier;
	}
	
	public String getappstoreUrl() {
		return this.appstoreUrl;
	}
	
	public void setappstoreUrl(String url) {
		this.appstoreUrl = url;
	}
	
	public String getadtype() {
		return this.adtype;
	}
	
	public void setadtype(String type) {
		this.adtype = type;
	}
	
	public Date getbeginDate() {
		return this.beginDate;
	}
	
	public void setbeginDate(Date beginDate) {
		this.beginDate = beginDate;
	}
	
	public Date getendDate() {
		return this.endDate;
	}
	
	public void setendDate(Date endDate) {
		this.endDate = endDate;
	}
	
	public String getimageFileName() {
		return this.imageFileName;
	}
	
	public void setimageFileName(String name) {
		this.imageFileName = name;
	}
	
	public Hashtable<String, Object> getanimations() {
		return this.animations;
	}
	
	public void setanimations(Hashtable<String, Object> animations) {
		this.animations = animations;
	}
	
	public int getweight() {
		return this.weight;
	}
	
	public void setweight(int weight) {
		this.weight = weight;
	}
	
	public int gettransitionTime() {
		return this.transitionTime;
	}
	
	public void settransitionTime(int time) {
		this.transitionTime = time;
	}
	
	/**
	 * The effect table is the same object held in the source dictionary, so clearing it here also
	 * empties that dictionary's entry.
	 */
	public void destroy() {
		bundleIdentifier = null;
		appstoreUrl = null;
		adtype = null;
		imageFileName = null;
		if (animations != null) {
			animations.clear();
			animations = null;
		}
		beginDate = null;
		endDate = null;
	}
	
	public bfgad initWithDictionary(Hashtable<String, Object> adDataHT) {
		loadRules(adDataHT);
		return this;
	}
	
	public void loadRules(Hashtable<String, Object> adDataHT) {
	    String userPreferredLanguages;
	    
		bundleIdentifier = (String)adDataHT.get("identifier");
		// A missing weight defaults to 1, and 0 is raised to 1, so a zero-weight ad still gets one
		// slot in the package's weight list.
		weight = bfgUtils.readIntFromDictionary(adDataHT, "weight", 1);
		if (weight == 0) {
			weight = 1;
		}
		// bfgadPackage writes its own transition_time into the dictionary before calling this.
		transitionTime = bfgUtils.readIntFromDictionary(adDataHT, "transition_time", 1);
		adtype = (String)adDataHT.get("type");
		
		try {
			Object startDateValue = adDataHT.get("start_datetime");
			// A missing or unparseable date leaves the field unchanged, which is null for a new
			// ad; the package treats null as no bound on that side.
			if(startDateValue != null) {
				beginDate = bfgUtils.sharedInstance().getDateFormatterCurrentZone().parse(startDateValue.toString());
			}
		} catch (Exception e) {
			
		}
		
		try {
			Object endDateValue = adDataHT.get("end_datetime");
			if(endDateValue != null) {
				endDate = bfgUtils.sharedInstance().getDateFormatterCurrentZone().parse(endDateValue.toString());
			}
		} catch (Exception e) {
			
		}

		appstoreUrl = (String)adDataHT.get("appstore_url");
		animations = (Hashtable<String, Object>)adDataHT.get("effect");
		
		@SuppressWarnings("unchecked")
		Hashtable<String, Object> imagesHT = (Hashtable<String, Object>)adDataHT.get("images");
		
		// Image names are keyed by language code. When the user's language has no entry, the
		// English one is used, and if that is also missing, loadImage returns null.
		userPreferredLanguages = bfgUtils.userPreferredLanguage();
		imageFileName = (String)imagesHT.get(userPreferredLanguages);
		
		if (imageFileName == null) {
			imageFileName = (String)imagesHT.get("en");
		}
	}
	
	public Bitmap loadImage() {
		if (imageFileName == null) {
			return null;
		}
		return bfgAdManager.sharedInstance().loadImage(imageFileName);
	}
}
