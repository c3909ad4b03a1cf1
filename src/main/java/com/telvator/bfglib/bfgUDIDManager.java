/*
 * Ensures the id exists, then posts the update notification on every call, even when the id was
 * already stored, so listeners run each time.
 */
package com.telvator.bfglib;

import java.util.UUID;

/**
 * Owns the device's bfgUDID: made once, kept in the settings under "bfgUDID", read back through
 * bfgUtils.bfgUDID().
 */
public class bfgUDIDManager
{
	private static final String BFUDID_NOTIFICATION_UPDATED = "BFUDID_NOTIFICATION_UPDATED";
	private static bfgUDIDManager z_sharedInstance = null;

	public static bfgUDIDManager sharedInstance()
	{
		if (z_sharedInstance == null)
		{
			z_sharedInstance = new bfgUDIDManager();
		}
		return z_sharedInstance;
	}

	public static void destroy()
	{
		z_sharedInstance = null;
	}

	/**
	 * Makes the id when there is none yet, then announces that it exists, which makes bfgManager
	 * ask the server for the startup settings.
	 */
	public void updateBFGUDID()
	{
		if (bfgUtils.bfgUDID().length() == 0)
		{
			// Stored before the notification goes out, so anyone reading bfgUDID when it arrives
			// sees the new value.
			bfgSettings.set(bfgSettings.BFG_SETTING_BFGUDID, UUID.randomUUID().toString());
			bfgSettings.write();
		}
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		// With no notification center the id is still stored; only the notification is skipped.
		if (nc != null)
		{
			nc.postNotification(NSNotification.notificationWithName(BFUDID_NOTIFICATION_UPDATED, null), 0);
		}
	}
}
