/*
 * Fills one weekly-deal record from a parsed dictionary entry and returns the same instance. Title
 * and description are picked by the user's language, with English as the fallback. The symbolic
 * name is picked by language and falls back to the given argument. Start and end dates are parsed
 * in the current time zone, and the store link is chosen by device size.
 */
package com.telvator.bfglib;

import android.util.Log;

import java.util.Date;
import java.util.Hashtable;

public class bfgpromodashboardWeeklyDeal
{
  private static final String TAG = "bfgpromodashboardWeeklyDeal";

  public static final String BFG_DEFAULT_SPECIAL_FILENAME = "weeklyspecial.json";
 
  public String symbolicname;
  public String title;
  public Date start;
  public Date end;
  public String description;
  public int savings;
  public String url;
  public String gametitle;
  public String icon;

  public bfgpromodashboardWeeklyDeal initFromDictionary(Hashtable<String, Object> deal, String symbolicName)
  {
    String userLanguage = bfgUtils.userPreferredLanguage();
    Hashtable<String,Object> bundleIdentifier = (Hashtable<String,Object>) deal.get("bundleIdentifier");
    if(bundleIdentifier != null)
    {
      // The bundleIdentifier map is keyed by language too; a missing map or entry falls back to
      // the symbolicName argument.
      symbolicname = (String) bundleIdentifier.get(userLanguage);
    }
    if(symbolicname == null)
    {
      symbolicname = symbolicName;
    }

    Hashtable<String,Object> title = (Hashtable<String,Object>) deal.get("title");
    if(title != null)
    {
      this.title = (String) title.get(userLanguage);
      if(this.title == null)
      {
        this.title = (String) title.get("en"); // fallback to english
      }
    }
    
    // A missing or unparsable date leaves the field null and only logs the failure, so callers
    // must handle a null start or end.
    try
    {
      Object startDate = deal.get("start");
      if (startDate != null)
      {
        this.start = bfgUtils.sharedInstance().getDateFormatterCurrentZone().parse(startDate.toString());
      }
    }
    catch (Exception e)
    {
      Log.d(TAG, "Exception occurred parsing start date for current weekly deal");
    }

    try
    {
      Object endDate = deal.get("end");
      if (endDate != null)
      {
        this.end = bfgUtils.sharedInstance().getDateFormatterCurrentZone().parse(endDate.toString());
      }
    }
    catch (Exception e)
    {
      Log.d(TAG, "Exception occurred parsing end date for current weekly deal");
    }
    this.savings = bfgUtils.readIntFromDictionary(deal, "savings", 0);

    Hashtable<String,Object> description = (Hashtable<String,Object>) deal.get("description");
    if(description != null)
    {
      this.description = (String) description.get(userLanguage);
      if(this.description == null)
      {
        this.description = (String) description.get("en"); // fallback to english
      }
    }
    
    // The appstore_url map is read under "tablet" or "phone", whichever hasMinimumResolution(1)
    // selects.
    String resStr = bfgUtils.hasMinimumResolution(1) ? "tablet" : "phone";
    Hashtable<String,Object> url = (Hashtable<String,Object>) deal.get("appstore_url");
    this.url = (String) url.get(resStr);
    
    this.gametitle = (String) deal.get("gametitle");
    this.icon = (String) deal.get("icon");
    
    return this;
  }
}
