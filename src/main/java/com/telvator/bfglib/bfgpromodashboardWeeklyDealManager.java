/*
 * Builds the deal set once in the constructor and answers getActiveDeal from it against the clock,
 * so this object never sees later changes to the settings. Settings entries that are not tables
 * are skipped, and each deal is built with its settings key.
 */
package com.telvator.bfglib;

import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

/**
 * The weekly deals: those of the weekly_specials setting (symbolic name to deal) and the default
 * deal of weeklyspecial.json, read from the icon package or the bundled ads package.
 */
public class bfgpromodashboardWeeklyDealManager
{
	private final Hashtable<String, bfgpromodashboardWeeklyDeal> mDeals = new Hashtable<String, bfgpromodashboardWeeklyDeal>();
	private bfgpromodashboardWeeklyDeal mDefaultDeal;

	public bfgpromodashboardWeeklyDealManager()
	{
		Object specials = bfgSettings.get(bfgSettings.BFG_SETTING_WEEKLY_SPECIALS);
		if (specials instanceof Hashtable)
		{
			for (Map.Entry<String, Object> entry : ((Hashtable<String, Object>) specials).entrySet())
			{
				if (entry.getValue() instanceof Hashtable)
				{
					mDeals.put(entry.getKey(), new bfgpromodashboardWeeklyDeal().initFromDictionary(
						(Hashtable<String, Object>) entry.getValue(), entry.getKey()));
				}
			}
		}
		// When no default JSON loads, mDefaultDeal stays null, and getActiveDeal returns null
		// whenever no dated deal is active.
		Hashtable<String, Object> defaultDeal = bfgIconManager.sharedInstance()
			.loadJSONUseDefaultOnException(bfgpromodashboardWeeklyDeal.BFG_DEFAULT_SPECIAL_FILENAME);
		if (defaultDeal != null)
		{
			mDefaultDeal = new bfgpromodashboardWeeklyDeal().initFromDictionary(defaultDeal, "default");
		}
	}

	/**
	 * The deal whose start and end hold now (a missing date leaves that side open), else the
	 * default deal. The same deal is always the same object.
	 */
	public bfgpromodashboardWeeklyDeal getActiveDeal()
	{
		Date now = new Date();
		for (bfgpromodashboardWeeklyDeal deal : mDeals.values())
		{
			// Start is inclusive and end exclusive: a deal from 10:00 to 12:00 is active at 10:00
			// but not at 12:00. When deals overlap, Hashtable iteration order decides which one is
			// returned.
			if ((deal.start == null || !now.before(deal.start)) && (deal.end == null || now.before(deal.end)))
			{
				return deal;
			}
		}
		return mDefaultDeal;
	}
}
