/*
 * Abstract base for promo dashboard panels, holding two zip resource loaders and display state
 * read from shared singletons. That state covers windowed mode, resolution type, tablet and
 * landscape. The constructor and start() both refresh it through update(). Subclasses lay
 * themselves out from it in onRearrangeViews(), and destroy() drops the loader references.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public abstract class bfgpromodashboardBaseView extends RelativeLayout
{	
	protected float kShadowRadius = 0.75f;
	protected float kShadowDeltaX = 2.0f;
	protected float kShadowDeltaY = 2.0f;
	protected int kShadowColor = 0x7F000000;
	
	protected ZipLoaderVM mResourcesZipFile;
	protected ZipLoaderVM mGameSpecificZipFile;
	
	protected boolean mIsWindowed;
	protected boolean mTablet;
	protected boolean mLandscape;
	protected int mResType;
	
	public bfgpromodashboardBaseView(Context context) 
	{
		this(context, null, 0);
	}

	public bfgpromodashboardBaseView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public bfgpromodashboardBaseView(Context context, AttributeSet attrs, int defStyle)
    {
		super(context, attrs, defStyle);
		update();
    }
	
	public void start(ZipLoaderVM rezFile, ZipLoaderVM gameZipFile, OnClickListener listener)
	{
		mResourcesZipFile = rezFile;
		mGameSpecificZipFile = gameZipFile;
		
		update();
	}
	
	public void update()
	{
		mIsWindowed = bfgManager.sharedInstance().isWindowed();
		mResType = bfgUtils.sharedInstance().getScreenResolutionType();

		// Any resolution type above zero counts as tablet; subclasses also use mResType as an
		// index into their size tables.
		mTablet = mResType > 0;
		mLandscape = bfgUtils.sharedInstance().isLandscape();
	}
	
	public void destroy()
	{
		mResourcesZipFile = null;
		mGameSpecificZipFile = null;
	}
	
	public abstract void onRearrangeViews();
}
