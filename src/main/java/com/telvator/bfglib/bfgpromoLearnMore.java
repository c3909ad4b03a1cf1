/*
 * Horizontal "learn more" row. setup loads an icon from the given zip resources into a relative
 * wrapper and then adds a bold blue label with the localized text after it. setup must be called
 * after construction, and each call creates and adds a new icon and label.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

class bfgpromoLearnMore extends LinearLayout
{
	private ZipLoaderVM mResourcesZipFile;
	private Context mContext;

	private RelativeLayout mImageWrapper;

	private int mResType;

	private ImageView mLearnMoreIcon;
	private TextView mLearnMoreText;

	// text size per resource type
	private static final float kLearnMoreTextSize[] = {
			12,
			12,
			12,
			12
	};

	public bfgpromoLearnMore(Context context)
	{
		super(context);
		mContext = context;
	}

	public void setup(ZipLoaderVM resourcesZipFile, int resType)
	{
		mResourcesZipFile = resourcesZipFile;
		mResType = resType;

		mLearnMoreIcon = new ImageView(mContext);
		mLearnMoreIcon.setImageBitmap(bfgUtils.loadImageFromZipFile(mResourcesZipFile, "icon_learn.png"));
		RelativeLayout.LayoutParams learnParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Vertical centring inside a wrapper that matches the row height lines the icon up with
		// the text.
		learnParams.addRule(RelativeLayout.CENTER_VERTICAL);

		mImageWrapper = new RelativeLayout(mContext);
		// Two pixels of right padding separate the icon from the label.
		mImageWrapper.setPadding(0, 0, 2, 0);

		RelativeLayout.LayoutParams layoutParams;
		layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		mLearnMoreText = new TextView(mContext);
		mLearnMoreText.setTextColor(0xFF003399);
		mLearnMoreText.setTypeface(Typeface.DEFAULT_BOLD);
		// resType indexes kLearnMoreTextSize, so it must be 0 to 3; sizes are raw pixels.
		mLearnMoreText.setTextSize(TypedValue.COMPLEX_UNIT_PX, kLearnMoreTextSize[mResType]);
		mLearnMoreText.setText(bfgStrings.stringFromKey("bfgpromodashboard/learn_more"));

		mImageWrapper.addView(mLearnMoreIcon, learnParams);
		addView(mImageWrapper, layoutParams);

		addView(mLearnMoreText);
	}
}
