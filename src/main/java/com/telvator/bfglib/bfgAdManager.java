/*
 * A single package consumer for ads. It keeps its files in a ".ads" folder under the base package
 * path and posts BFG_NOTIFICATION_ADS_UPDATED when the package is updated. The list of active
 * files is read from ads.json: the rules file itself, followed by the image name of every key in
 * each ad's "images" map.
 */
package com.telvator.bfglib;

import android.graphics.Bitmap;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

public class bfgAdManager extends bfgPackageConsumer
{
	public static final String BFG_NOTIFICATION_ADS_UPDATED = "BFG_NOTIFICATION_ADS_UPDATED";
	
	public static final String BFGADS_FILENAME_RULES_JSON = "ads.json";

	private static bfgAdManager z_sharedInstance = null;
	
	/**
	 * Repeated calls keep the first instance. sharedInstance returns null before this runs and
	 * again after destroy.
	 */
	public static void initialize()
	{
		if (z_sharedInstance == null)
		{
			z_sharedInstance = new bfgAdManager();
		}
	}

	public static void destroy()
	{
		z_sharedInstance = null;
	}

	public static bfgAdManager sharedInstance()
	{
		return z_sharedInstance;
	}
	
	@Override
	public String getPackagePath()
    {
    	String path = super.getPackagePath();
    	if (path != null) {
    		// A null base path stays null rather than becoming a relative ".ads".
    		path = new File(path,".ads").toString();
    	}
    	
    	return path;
    }
	
	@Override
	public void updated()
	{
		NSNotificationCenter center = NSNotificationCenter.defaultCenter();
		if (center != null) {
			center.postNotification(NSNotification.notificationWithName(BFG_NOTIFICATION_ADS_UPDATED, null), 0L);
		}
	}
	
	@Override
	public Vector<String> getActiveFiles()
	{
		Vector<String> files = null;
		
		// Returns null when the rules cannot be loaded. Otherwise ads.json is listed first.
		Hashtable<String, Object> config = loadJSONUseDefaultOnException(BFGADS_FILENAME_RULES_JSON);
		if (config != null) {
			files = new Vector<String>();
			files.add(BFGADS_FILENAME_RULES_JSON);
			
			// The config is expected to hold "ads" as a map from ad name to a map that holds
			// "images". An image shared by several ads is added once for each ad.
			Hashtable<String,Object> ads = (Hashtable<String,Object>)config.get("ads");
			for (String adName : ads.keySet()) {
				Hashtable<String,Object> adConfig = (Hashtable<String,Object>)ads.get(adName);
				Hashtable<String,Object> imagesConfig = (Hashtable<String,Object>)adConfig.get("images");
				for (String key : imagesConfig.keySet()) {
					String imageName = imagesConfig.get(key).toString();
					files.add(imageName);
				}
			}
		}
		
		return files;
	}

	@Override
	public Bitmap loadImage(String filename)
	{
		return super.loadImage(filename);
	}
}
