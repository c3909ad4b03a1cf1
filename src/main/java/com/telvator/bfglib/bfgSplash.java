/*
 * Lazily loads the splash resource archive and its strings, and opens an email chooser inviting
 * the player to a newsletter, recording in the settings that it was shown.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class bfgSplash {

	static final String VAR_GAME_ID = "VAR_GAME_ID";
	static final String VAR_UDID = "VAR_UDID";
	private static ZipLoaderVM z_resources;
	
	/**
	 * Loads only while z_resources is null. If the zip fails, the next call retries and repeats
	 * the defaults merge, which fills only missing keys. The defaults merge runs whether or not
	 * the zip loaded.
	 */
	public static ZipLoaderVM resources()
	{
		if(z_resources == null)
		{
			z_resources = ZipLoaderVM.initFromZipFile(bfgUtils.fullPathFromBundle("bfgsplash_resources.zip"));
			if(z_resources != null)
			{
				bfgStrings.loadStringFile("bfgsplash.bfgstrings", z_resources);
			}
			else
			{
				Log.d("bfgSplash", "Failed to load bfgSplash resources");
			}
			bfgSettings.loadDefaultFile("bfg_default_settings.json");
		}
		return z_resources;
	}
	
	/**
	 * Writes to preferences at once instead of waiting for the pause/stop save.
	 */
	public static void setNewsletterSent(boolean isSent)
	{
		bfgSettings.set(bfgSettings.BFGSETTING_NEWSLETTER_SENT, isSent);
		bfgSettings.write();
	}
	
	public static boolean getNewsletterSent()
	{
		return bfgSettings.getBoolean(bfgSettings.BFGSETTING_NEWSLETTER_SENT, false);
	}
	
	public static void displayNewsletter(Activity parentActivity)
	{
		bfgReporting.sharedInstance().logDataIncrement(28);
		
		resources();
		
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		String recipientSubject = bfgStrings.stringFromKey("bfgsplash/newsletter_emailtitle");
		String recipientEmail = bfgStrings.stringFromKey("bfgsplash/newsletter_emailaddress");
		
		String game = bfgUtils.lastPartOfBundleIdentifier();
		String bfgUDID = bfgUtils.bfgUDID();
		
		String recipientBody = bfgStrings.stringFromKey("bfgsplash/newsletter_emailtext");
		// String.replace fills every occurrence of each placeholder.
		recipientBody = recipientBody.replace(VAR_GAME_ID, game);
		recipientBody = recipientBody.replace(VAR_UDID, bfgUDID);
		
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { recipientEmail });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, recipientSubject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, recipientBody);
		
		parentActivity.startActivityForResult(Intent.createChooser(emailIntent, "Send mail..."), 1001);
		
		bfgReporting.sharedInstance().logEvent("iSplash_email_shown");
		
		// Marked sent as soon as the chooser opens, whether or not mail is actually sent.
		setNewsletterSent(true);
	}
	
}
