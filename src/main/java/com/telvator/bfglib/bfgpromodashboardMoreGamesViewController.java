/*
 * Presents the more-games variant of the promo dashboard. It supplies its own title view before
 * the base class builds the layout, always opens windowed, and makes back close only this screen.
 * While resumed it listens for the more-games-closed notification and finishes itself. The title's
 * promo button opens a mail chooser prefilled with the game id and device id; every other click
 * goes to the base handler.
 */
package com.telvator.bfglib;

import android.content.Intent;
import android.view.View;

public class bfgpromodashboardMoreGamesViewController extends bfgpromodashboardViewController
{
	protected static final int MOREGAMESVIEW_ID = 4000;

	@Override
	protected void createViews()
	{
		// Assigned before super.createViews so the base null check keeps this view instead of
		// creating the default title.
		mMainTitle = new bfgpromodashboardMoreGamesView(this);
		
		super.createViews();
	}
	
	@Override
	protected void onInitDashboard()
	{
		bfgManager.sharedInstance().setWindowed(true);
		bfgReporting.sharedInstance().logDataIncrement(18);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		
		// Set after the base onStart has reset the flag to false, so back closes only this screen.
		onlyDismissDashboard = true;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// removeMoreGames posts this; the base onPause removes the observer again.
		NSNotificationCenter.defaultCenter().addObserver(this, "moreGamesClosed", bfgManager.BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED, null);
	}

	/**
	 * Registered in onResume by the string "moreGamesClosed", so renaming this method or changing
	 * its signature stops the notification from reaching it.
	 */
	public void moreGamesClosed(NSNotification notification)
	{
		finish();
		bfgManager.activityFinished(getClass());
	}

	@Override
	public void onClick(View view)
	{
		if (view.getId() == bfgpromodashboardMoreGamesView.PROMOBUTTON_ID)
		{
			bfgReporting.sharedInstance().logDataIncrement(29);
			displayMoreGamesMail();
		}
		else
		{
			super.onClick(view);
		}
	}
   
	private void displayMoreGamesMail()
	{
		final Intent mailIntent  = new Intent(android.content.Intent.ACTION_SEND);
		String emailTitle = bfgStrings.stringFromKey("bfgpromodashboard/dbgcrosssell_emailtitle");
		String emailAddress = bfgStrings.stringFromKey("bfgpromodashboard/dbgcrosssell_emailaddress");
		String gameId = bfgUtils.lastPartOfBundleIdentifier();
		// The template is filled twice: format fills positional placeholders, then the VAR_ tokens
		// are replaced, so a template may use either style.
		String text = String.format(bfgStrings.stringFromKey("bfgpromodashboard/dbgcrosssell_emailtext"), gameId, bfgUtils.bfgUDID());
		text = text.replace("VAR_GAME_ID", gameId);
		text = text.replace("VAR_UDID", bfgUtils.bfgUDID());
		mailIntent.setType("message/rfc822");
		mailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {emailAddress});
		mailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailTitle);
		mailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		startActivityForResult(Intent.createChooser(mailIntent, "Send mail..."), 1001);
	}
}
