/*
 * Shows a title over a horizontally scrolling table of game icons with captions, built from
 * icons.json through the icon manager. The table is rebuilt whenever an icons-updated notification
 * arrives. start() must run before onRearrangeViews(), because it creates the title, rows and
 * scroll view that the latter resizes. On the first start, once laid out, the strip jumps to its
 * far end and then animates back to the start. Clicking an icon logs reporting data and opens the
 * icon's URL if it has one.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class bfgpromodashboardGameIconsView extends bfgpromodashboardBaseView implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener
{
	
	private static final int kTitleLabelTextColor = android.graphics.Color.WHITE;
	
	/**
	 * Every size table is indexed by mResType, so it needs one entry per resolution type; a type
	 * past the end throws.
	 */
	private static final int[] kTitleTextSizes = {17, 16, 18, 16};
	private static final int[] kCaptionTextSizes = {18, 12, 18, 12};
	private static final int[] kIconSizes = {86, 96, 105, 105};
	private static final int[] kIconSizesPortrait = {86, 96, 105, 105};
	private static final int[] kScrollViewMarginTop = {0, 9, 11, 11};
	/**
	 * Rows are left, top, right, bottom in setPadding order; the first icon's left value is
	 * replaced by 0.
	 */
	private static final int[][] kIconPadding = {{6, 3, 6, 1}, {0, 0, 0, 0}, {0, 0, 0, 2}, {0, 0, 0, 2}};
	private static final int[][] kIconPaddingPortrait = {{8, 10, 9, 1}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}};
	
	/**
	 * Used both as the delay before the scroll-back starts and as that scroll's length, in
	 * milliseconds.
	 */
	private static final int kIconsScrollDuration = 1000;

	/**
	 * Fixed ids let the scroll view be placed BELOW the title inside this RelativeLayout.
	 */
	private static final int TITLE_ID = 0x3001;
	private static final int SCROLLVIEW_ID = 0x3002;

	private Vector<bfgpromoDropShadowIcon> mGameIcons;
	private boolean mHasScrolledIcons = false;
	private TableLayout mIconTable;
	private TableRow mIconRow;
	private HorizontalScrollView mScrollView;
	private TableRow mLabelRow;
	private TextView mTitle;
	
	public bfgpromodashboardGameIconsView(Context context) 
	{
		super(context);
		// Names iconsUpdate as the handler for the icons-updated notification; destroy()
		// unregisters it.
		NSNotificationCenter.defaultCenter().addObserver(this, "iconsUpdate", "BFG_NOTIFICATION_ICONS_UPDATED", null);
	}

	public void iconsUpdate(NSNotification notification)
	{
		setupScrollView();
	}
	
	public void start()
	{
		RelativeLayout.LayoutParams frame = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		mTitle = new TextView(getContext());
		mTitle.setId(TITLE_ID);
		mTitle.setText(bfgStrings.stringFromKey("bfgpromodashboard/seemoregames"));
		mTitle.setTextColor(kTitleLabelTextColor);
		mTitle.setLayoutParams(frame);
		mTitle.setShadowLayer(kShadowRadius, kShadowDeltaX, kShadowDeltaY, 0x88000000);
		mTitle.setTypeface(Typeface.DEFAULT_BOLD);
		addView(mTitle);

		// The title must be added first, since the scroll view's layout rule refers to TITLE_ID.
		setupScrollView();
		
		// The flag is never reset, so later start calls do not repeat the animation.
		if (!mHasScrolledIcons)
		{
			animateScrollView();
			mHasScrolledIcons = true;
		}
	}
	
	@Override
	public void destroy() 
	{
		NSNotificationCenter notifyCenter = NSNotificationCenter.defaultCenter();
		if (notifyCenter != null)
		{
			// After this, icon updates no longer rebuild the strip.
			notifyCenter.removeObserver(this);
		}
	}
	
	private void setupScrollView()
	{
		// Replaces mGameIcons with new icon views each time; the old ones leave the table through
		// removeAllViews.
		loadAllIcons();
		
		if (mIconTable != null)
		{
			mIconTable.removeAllViews();
		}
		else
		{
			mIconTable = new TableLayout(getContext());
		}
		
		// Rows are recreated because removeAllViews detached the previous ones.
		mIconRow = new TableRow(getContext());
		mLabelRow = new TableRow(getContext());
		boolean first = true;
		
		// Icon i and caption i are added in the same order, so each caption sits in the same
		// column as its icon.
		for ( int i = 0; i < mGameIcons.size(); i++ )
		{

			bfgpromoDropShadowIcon icon = mGameIcons.elementAt(i);
			TextView caption = new TextView(getContext());
			
			
			icon.setOnClickListener(this);
			icon.setBackgroundResource(0);
			
			caption.setText(icon.getTitle());
			caption.setTypeface(Typeface.DEFAULT_BOLD);
			caption.setTextSize(TypedValue.COMPLEX_UNIT_PX, kCaptionTextSizes[mResType]); 
			caption.setTextColor(kTitleLabelTextColor);
			caption.setShadowLayer(kShadowRadius, kShadowDeltaX, kShadowDeltaY, 0x88000000);
			caption.setGravity(Gravity.CENTER_HORIZONTAL);
			caption.setPadding(0, 0, 0, 10);
			caption.setMaxLines(2);

			RelativeLayout rl = new RelativeLayout(getContext());
			RelativeLayout v = new RelativeLayout(getContext());
			v.setBackgroundColor(Color.RED);
			rl.addView(v, new RelativeLayout.LayoutParams(25, 25));

			mIconRow.addView(icon);
			icon.setPadding(first ? 0 : kIconPadding[mResType][0], kIconPadding[mResType][1], kIconPadding[mResType][2], kIconPadding[mResType][3]);
			first = false;
			
			caption.setGravity(Gravity.CENTER_HORIZONTAL);
			caption.setWidth(0);
			mLabelRow.addView(caption);
		}

		mIconTable.addView(mIconRow);
		mIconTable.addView(mLabelRow);
		
		// Created only once; on rebuilds the same table is already inside it, so only its rows
		// change.
		if (mScrollView == null)
		{
			RelativeLayout.LayoutParams frame = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			frame.setMargins(0, kScrollViewMarginTop[mResType], 0, 0);
		
			mScrollView = new HorizontalScrollView(getContext());
			frame.addRule(RelativeLayout.BELOW, TITLE_ID);
			mScrollView.setId(SCROLLVIEW_ID);
			// Clears horizontal padding and keeps the existing top and bottom padding.
			mScrollView.setPadding(0,mScrollView.getPaddingTop(), 0, mScrollView.getPaddingBottom());
			mScrollView.setLayoutParams(frame);
			mScrollView.addView(mIconTable);
			
			addView(mScrollView);
		}
	}
	
	private void animateScrollView()
	{
		// Scroll positions are only meaningful after layout, so the animation waits for the first
		// global layout pass.
		ViewTreeObserver vto = mScrollView.getViewTreeObserver(); 
		if (vto.isAlive())
		{
			vto.addOnGlobalLayoutListener(this);
		}
	}

	@Override
	public void onGlobalLayout() 
	{
		// Removed at once so that later layouts, such as rebuilds, do not restart the animation.
		mScrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

		// HorizontalScrollView clamps scrollTo to its maximum scroll, so the right edge serves as
		// a large enough target to reach the end.
		mScrollView.scrollTo(mScrollView.getRight(), 0);
		
		bfgManager.postDelayed(new Runnable()
		{

			@Override
			public void run()
			{
				// Ticks about every 20 ms over kIconsScrollDuration.
				new CountDownTimer(kIconsScrollDuration, 20 /*ms*/)
				{
					public void onTick(long millisUntilFinished)
					{
						float length = millisUntilFinished;
						float totalTime = kIconsScrollDuration;
					
						// The ratio falls from about 1 to 0, e.g. with getRight 800 and 500 ms
						// left, scrollX = 0.5 * 800 = 400, giving a linear scroll back.
						float ratio = length / totalTime;
					
						int scrollX = (int) (ratio * mScrollView.getRight());
						mScrollView.scrollTo(scrollX, 0);
					}

					public void onFinish()
					{
						// Ticks rarely land exactly at zero time left, so the finish snaps to the
						// start.
						mScrollView.scrollTo(0, 0);
					}
				}.start();
			}
			
		}, kIconsScrollDuration);
	}
	
	private void loadAllIcons()
	{
		// Only values that are Vectors are read, each element as an icon's Hashtable; null and
		// other values are skipped.
		Hashtable<String,Object> data = bfgIconManager.sharedInstance().loadJSONUseDefaultIfKeyNonexistentOrEmpty("icons.json", "unnamed-array");
		String key = "";
		Object value = null;
		
		mGameIcons = new Vector<bfgpromoDropShadowIcon>();
		
		for (Iterator<String> i = data.keySet().iterator(); i.hasNext(); )
		{
			key = i.next();
            value = data.get(key);
            
            if (value != null)
            {
            	if (value instanceof Vector)
            	{
            		Vector iconList= (Vector)value;
            		
            		for (int j = 0; j < iconList.size(); j++)
            		{
            			bfgpromoDropShadowIcon icon = new bfgpromoDropShadowIcon(getContext());
            			// Icons whose initialization returns null are left out of the strip.
            			if (icon.initializeWithData((Hashtable)iconList.elementAt(j)) != null)
            			{
            				mGameIcons.add(icon);
            			}
            		}
            	}
            }
		}
	}

	@Override
	public void onClick(View source) 
	{
		if (source instanceof bfgpromoDropShadowIcon)
		{
			bfgpromoDropShadowIcon icon = (bfgpromoDropShadowIcon)source;

			// Reports the current UI type and then the icon identifier before navigating.
			bfgReporting.sharedInstance().logData(21, bfgManager.sharedInstance().currentUITypeAsString());
			bfgReporting.sharedInstance().logData(22, icon.getIdentifier());
			bfgManager.sharedInstance().setSessionEndEvent("icon");

			// Without a URL the click is still logged but nothing opens.
			if (icon.getUrl() != null)
			{
				bfgManager.sharedInstance().navigateToURL(icon.getUrl(), false);
			}
		}
		
	}

	@Override
	public void onRearrangeViews() 
	{
		// Orientation and resolution type are re-read first, since every size below depends on
		// them.
		super.update();
		
		mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, kTitleTextSizes[mResType]);
		for (int i = 0; i < mLabelRow.getChildCount(); i++)
		{
			TextView tv = (TextView)mLabelRow.getChildAt(i);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, kCaptionTextSizes[mResType]);
		}
		
		boolean first = true;
		for (bfgpromoDropShadowIcon icon : mGameIcons)
		{
			
			// Portrait and landscape take separate size and padding tables; in both, the first
			// icon gets no left padding.
			if (!mLandscape)
			{
				icon.setDimensions(kIconSizesPortrait[mResType], kIconSizesPortrait[mResType]);
				icon.setPadding(first ? 0 : kIconPaddingPortrait[mResType][0], kIconPaddingPortrait[mResType][1], kIconPaddingPortrait[mResType][2], kIconPaddingPortrait[mResType][3]);
			}
			else
			{
				icon.setDimensions(kIconSizes[mResType], kIconSizes[mResType]);
				icon.setPadding(first ? 0 : kIconPadding[mResType][0], kIconPadding[mResType][1], kIconPadding[mResType][2], kIconPadding[mResType][3]);
			}
			first = false;
		}
		
		// Fresh params are built, so the BELOW rule has to be added again along with the margin
		// for the current resolution type.
		RelativeLayout.LayoutParams frame = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		frame.addRule(RelativeLayout.BELOW, TITLE_ID);
		frame.setMargins(0, kScrollViewMarginTop[mResType], 0, 0);
		mScrollView.setLayoutParams(frame);
	}
}
