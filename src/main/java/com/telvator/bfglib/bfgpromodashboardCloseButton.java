/*
 * A clickable touch area, sized in density-independent pixels, that holds a close icon with up and
 * down images loaded from a zip, pinned to its bottom-left corner. The icon is not clickable
 * itself but copies the container's pressed state, so the whole area behaves as one button showing
 * the down image while pressed. positionButton() places the area around a centre point and pads
 * the icon so it sits centred inside the larger touch area.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RelativeLayout;

class bfgpromodashboardCloseButton extends RelativeLayout
{
	/**
	 * Minimum touch area in dp, larger than the default image size below.
	 */
	public static final int kMinWidthDP = 55;
	public static final int kMinHeightDP = 55;
	public static final int kButtonWidth = 30;
	public static final int kButtonHeight = 36;
	
	ZipLoaderVM mResources;
	private bfgpromoDropShadowIcon mIcon;

	private int mImageWidth;
	private int mImageHeight;
	
	private int mWidthInPx = 0;
	private int mHeightInPx = 0;
	
	//uses the default touch area and image sizes
	public bfgpromodashboardCloseButton(Context context, ZipLoaderVM rezFile)
	{
		this(context, kMinWidthDP, kMinHeightDP, kButtonWidth, kButtonHeight, rezFile);
	}
	
	public bfgpromodashboardCloseButton(Context context, int widthDP, int heightDP, int imageWidth, int imageHeight, ZipLoaderVM rezFile) 
	{
		super(context);
		
		this.setClickable(true);
		
		mResources = rezFile;
		
		//need to convert from density based DP to screen pixels
		float scale = context.getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel, e.g. density 1.5 gives 55 * 1.5 + 0.5 = 83 px and density 2
		// gives 110 px.
		mWidthInPx = (int)(widthDP * scale + 0.5f);
		mHeightInPx = (int)(heightDP * scale + 0.5f);
		
		// Normally null on a freshly constructed view, so new params are created; existing params
		// are resized instead of replaced.
		RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams)getLayoutParams();
		if (layout == null)
		{
			layout = new RelativeLayout.LayoutParams(mWidthInPx, mHeightInPx);
		}
		else
		{
			layout.width = mWidthInPx;
			layout.height = mHeightInPx;
		}
		
		this.setLayoutParams(layout);

		Bitmap buttonImage = bfgUtils.loadImageFromZipFile(mResources, "btn_close_up.png");
		Bitmap buttonDown = bfgUtils.loadImageFromZipFile(mResources, "btn_close_down.png");
		
		mIcon = new bfgpromoDropShadowIcon(context);
		
		mIcon.setHasDropShadow(false);
		mIcon.setImageBitmap(buttonImage, buttonDown, imageWidth, imageHeight);
		mImageWidth = imageWidth;
		mImageHeight = imageHeight;
		
		mIcon.setClickable(false);
		// The icon reflects the parent's pressed state, so touches on the area switch it to the
		// down image.
		mIcon.setDuplicateParentStateEnabled(true);
		
		RelativeLayout.LayoutParams frame = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		frame.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		frame.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		
		addView(mIcon, frame);
	}

	/**
	 * Caller supplies an array of at least two ints; it receives the touch area in pixels, width
	 * then height.
	 */
	public void getDimensions(int[] wh)
	{
		wh[0] = mWidthInPx;
		wh[1] = mHeightInPx;
	}
	
	public void positionButton(int centerY, int centerX)
	{
		// Offsets are computed from the pixel size, e.g. height 110, centreY 40 gives buttonY = 40
		// - 55 + 5 = -10.
		int buttonY = centerY - mHeightInPx / 2 + 5;
		
		int buttonX = centerX - mWidthInPx / 2 + 5;
		
		// Centres the image in the touch area, e.g. (110 - 36) / 2 = 37 px.
		int padBottom = (mHeightInPx - mImageHeight) / 2;
		int padLeft = (mWidthInPx - mImageWidth) / 2;
		
		// When an offset is negative the margin is clamped to 0 and the overshoot is added to the
		// padding instead. With buttonY = -10, bottom padding becomes 37 + 10 = 47, lifting the
		// bottom-aligned icon by 10 px.
		this.setPadding(buttonX > 0 ? padLeft : padLeft - buttonX, 0, 0, buttonY > 0 ? padBottom : padBottom - buttonY);
		LayoutParams frame = (LayoutParams) this.getLayoutParams();
		// Margins go in left, top, right, bottom order: the top margin takes buttonY and the right
		// margin takes buttonX. The params are mutated in place, as set up in the constructor.
		frame.setMargins(0, buttonY > 0 ? buttonY : 0, buttonX > 0 ? buttonX : 0, 0);
	}
}
