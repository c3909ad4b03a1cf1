/*
 * Keeps the ads listed in ads.json and picks one at random, weighted and avoiding an immediate
 * repeat. The constructor registers for the ads-updated notification and calls update, which
 * rebuilds the ad table and the weight list from the rules. chooseAd draws from the weight list
 * and remembers its pick in lastad. destroy unregisters the observer and releases the ads.
 */
package com.telvator.bfglib;

import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

public class bfgadPackage {
	private final static String TAG = "bfgadPackage";
	
	private Hashtable<String, bfgad> ads;
	private String lastad;
	private int displayLength;
	private int timeBetweenAds;
	private int transitionTime;
	private Vector<String> weightlist;
	private Vector<String> tags;
	private Random random;

	public String getlastad() {
        return this.lastad;
    }
    
    public void setlastad(String lastad) {
        this.lastad = lastad;
    }
    
	public Hashtable<String, bfgad> getads() {
        return this.ads;
    }
    
    public void setads(Hashtable<String, bfgad> ads) {
        this.ads = ads;
    }
    
    public int getdisplayLength() {
        return this.displayLength;
    }
    
    public void setdisplayLength(int displayLength) {
        this.displayLength = displayLength;
    }
    
    public int gettimeBetweenAds() {
        return this.timeBetweenAds;
    }
    
    public void settimeBetweenAds(int timeBetweenAds) {
        this.timeBetweenAds = timeBetweenAds;
    }
	
	public bfgadPackage() {
		random = new Random();
		// Registers the method name update for BFG_NOTIFICATION_ADS_UPDATED, so each such
		// notification rebuilds the package; destroy removes this registration.
		NSNotificationCenter.defaultCenter().addObserver(this, "update", "BFG_NOTIFICATION_ADS_UPDATED", null);
		this.update(null);
	}
	
	public void destroy() {
		NSNotificationCenter.defaultCenter().removeObserver(this);
		lastad = null;
		if (ads != null) {
			List<bfgad> adList = Collections.list(ads.elements());
			for (int i = 0; i < adList.size(); i++) {
				adList.get(i).destroy();
			}
			ads.clear();
			ads = null;
		}
		if (tags != null) {
			tags.clear();
			tags = null;
		}
		if (weightlist != null) {
			weightlist.clear();
			weightlist = null;
		}
		random = null;
	}
	
	public void update(NSNotification notification) {
		// Fresh containers are made first, so if the rules cannot be loaded the package ends up
		// empty and chooseAd returns null.
		tags = new Vector<String>();
		ads = new Hashtable<String, bfgad>();
		weightlist = new Vector<String>();
		
		Hashtable<String, Object> rules = bfgAdManager.sharedInstance().loadJSONUseDefaultOnException("ads.json");
		if (rules != null) {
			this.loadRules(rules);
			this.createWeightList();
		}
	}
	
	public void loadRules(Hashtable<String, Object> src) {
		String key;
	    Object value;
	    bfgad ad;
	    Hashtable<String, Object> adDict;
	    @SuppressWarnings("unchecked")
		Hashtable<String, Object> adsHT;
	    Set<String> adsKeys;
	    
		// Defaults for missing keys are a display length of 5, 1 between ads and a transition time
		// of 1.
		displayLength = bfgUtils.readIntFromDictionary(src, "display_length", 5);
		timeBetweenAds = bfgUtils.readIntFromDictionary(src, "time_between_ads", 1);
		transitionTime = bfgUtils.readIntFromDictionary(src, "transition_time", 1);
		adsHT = (Hashtable<String, Object>)src.get("ads");
		
		if(adsHT.size() > 0) {
			adsKeys = adsHT.keySet();
			for(Iterator<String> pos = adsKeys.iterator(); pos.hasNext();) {
				key = pos.next();
				value = adsHT.get(key);
				adDict = null;
				// Entries whose value is not a Hashtable are skipped.
				if(value instanceof Hashtable) {
					@SuppressWarnings("unchecked")
					Hashtable<String, Object> tempObj = (Hashtable<String, Object>)value;
					adDict = tempObj;
				}
				if(adDict != null) {
					// Writes the package's transition time into each ad's own dictionary,
					// replacing any per-ad value before the ad reads it.
					adDict.put("transition_time", transitionTime);
					ad = new bfgad();
					ad.initWithDictionary(adDict);
					ads.put(key, ad);
				}
			}
		}
	}
	
	public void createWeightList() {
		bfgad ad;
		Date now;
		now = new Date();
		weightlist = new Vector<String>();
		List<String> adKeys = Collections.list(ads.keys());
		
		for(int i=0; i < adKeys.size(); i++) {
			ad = ads.get(adKeys.get(i));
			// An ad counts only when begin <= now <= end, and a null date leaves that side
			// unbounded.
			if(((ad.getbeginDate() == null) || (ad.getbeginDate().compareTo(now) <= 0)) &&
				((ad.getendDate() == null) || (ad.getendDate().compareTo(now) >= 0))) {
				
				// Ads of type apple never enter the list.
				if (ad.getadtype().compareTo("apple") != 0) {
					// Each key is added once per unit of weight, so weights A=3 and B=1 give [A,
					// A, A, B], and A is drawn with chance 3/4.
					for(int j = 0; j < ad.getweight(); j++) {
						weightlist.add(adKeys.get(i));
					}
				}
			}
		}
	}
		
	public bfgad chooseAd() {
		bfgad ad;
		String adname;
		if(weightlist == null || weightlist.size() == 0) {
			lastad = null;
			ad = null;
		} else {
			adname = weightlist.elementAt(random.nextInt(weightlist.size())); 
			
			// Only re-pick when some other ad is available
			if(lastad != null && weightlist.size() != Collections.frequency(weightlist, lastad)) {
				while(adname.compareTo(lastad) == 0) {
					adname = weightlist.elementAt(random.nextInt(weightlist.size())); 
				}
			}
			lastad = adname;
			ad = ads.get(adname);
		}
		return ad;
	}
}
