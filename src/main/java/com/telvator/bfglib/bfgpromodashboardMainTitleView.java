/*
 * Builds a title panel: a half-transparent black rounded background holding an icon, a
 * self-shrinking title label and two image buttons, each with a text label drawn over it. start
 * creates every child view, loads the icon and button bitmaps, then parentViews nests the views
 * and styleViews applies sizes and RelativeLayout rules chosen by orientation and by mResType,
 * which indexes every size table. One click listener is shared by the icon, play and menu buttons,
 * so it tells them apart by view id. onRearrangeViews detaches the whole tree and repeats the
 * nest-and-style steps, reusing the same view objects.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class bfgpromodashboardMainTitleView extends bfgpromodashboardBaseView  {
/*
 * Resource IDs
 */
private static final int TITLE_ID = 8193;
/**
 * The public ids let the shared click listener tell the icon, play and menu buttons apart by
 * getId().
 */
public static final int ICON_ID = 8194;
public static final int PLAY_BTN_ID = 8195;
public static final int MENU_BTN_ID = 8196;

/**
 * ARGB value: alpha 0x7F over black gives a half-transparent dark panel.
 */
private static final int kBackgroundUpColor = 0x7F000000;

/*
 * Sizes and margins indexed by mResType
 */
private static final int[] kTitleTextSizesLandscape = { 20, 28, 30, 16 };
private static final int[] kTitleTextSizesPortrait = { 50, 31, 36, 36 };
private static final int[] kTitleMinTextSize = { 12, 16, 16, 16 };
private static final int[] kButtonTextSizes = { 17, 24, 28, 28 };
private static final int[] kIconSizesLandscape = { 86, 120, 132, 132 };
private static final int[] kIconSizesPortrait = { 86, 120, 132, 132 };
/**
 * Each inner array is passed to setPadding in the order left, top, right, bottom.
 */
private static final int[][] kPaddingLandscape = { {20, 29, 21, 13}, {20, 32, 21, 13}, {19, 37, 20, 25}, {19, 37, 20, 25} }; 
private static final int[][] kPaddingPortrait = { {15, 23, 15, 44}, {43, 18, 48, 0}, {46, 18, 47, 0}, {46, 18, 47, 0} };
private static final int[] kLabelLeftMarginsPortrait = { 38, 70, 70, 70 };
private static final int[] kLabelLeftMarginsLandscape = { 43, 63, 70, 70 };
/**
 * Only entries 0 and 1 are read, always at those fixed indexes and never by mResType, as the phone
 * title's left and top margins.
 */
private static final int[] kTitleMarginsPhoneOnly = { 4, -3, 0, 0 };
/**
 * Used as both minimum and maximum height, so the portrait title height is fixed; the text shrinks
 * to fit it.
 */
private static final int[] kMinimumTitleHeightPortrait = { 57, 91, 103, 103 };
private static final int[] kIconLeftMarginPortrait = { 0, -3, -3, -3 };
private static final int[] kIconRightMarginPortrait = { 0, 27, 32, 32 };
private static final int[] kTitleTopMarginsLandscape = { 3, 2, 4, 4 };
private static final int[] kMinimumTitleHeightLandscape = { 89, 72, 79, 79 };
private static final int[] kMenuButtonTopMarginPortrait = { 20, 20, 20, 20 };
private static final int[] kMenuButtonTopMarginLandscape = { 27, 27, 30, 30 };
private static final int[] kButtonWidthLandscape = { 138, 217, 241, 241 };
private static final int[] kButtonHeightLandscape = { 42, 62, 69, 69 };
private static final int[] kButtonWidthPortrait = { 132, 216, 241, 241 };
private static final int[] kButtonHeightPortrait = { 40, 63, 68, 68 };

/**
 * The child views stay null until start runs, so every other method depends on start having been
 * called first.
 */
private AutoResizingTextView mTitle;
private RelativeLayout mButtonsRowColumn;
private RelativeLayout mIconAndButtonsContainer;
private bfgpromoDropShadowIcon mIcon;

private RelativeLayout mPlayButtonWrapper;
private TextView mPlayButtonText;
private bfgpromoDropShadowIcon mPlayButton;

private RelativeLayout mMainButtonWrapper;
private TextView mMainButtonText;
private bfgpromoDropShadowIcon mMainButton;

private bfgpromoRoundedRectLayout mBackground;
private RelativeLayout mCenterContent;

private Bitmap mIconBitmap;

public bfgpromodashboardMainTitleView(Context context) {
	super(context);
}

public bfgpromodashboardMainTitleView(Context context, AttributeSet attrs) {
	super(context, attrs);
}

public bfgpromodashboardMainTitleView(Context context, AttributeSet attrs,
		int defStyle) {
	super(context, attrs, defStyle);
}

/**
 * Views are built in a fixed order: every view before loadImages, since it skips any null view,
 * then parentViews before styleViews, because the layout params assigned in styleViews must
 * outlive the nesting step.
 */
public void start(ZipLoaderVM resources, ZipLoaderVM gameResources, OnClickListener listener){
	update();
	super.start(resources, gameResources, listener);
	
	Context context = getContext();
	
	mCenterContent = new RelativeLayout(getContext());
	mBackground = new bfgpromoRoundedRectLayout(context, kBackgroundUpColor, 0x0, true, 15);
	mIconAndButtonsContainer  = new RelativeLayout(context);
	
	mIcon = new bfgpromoDropShadowIcon(context);
	mIcon.setId(ICON_ID);
	mIcon.setOnClickListener(listener);
	
	mTitle = new AutoResizingTextView(context);
	mTitle.setId(TITLE_ID);
	mTitle.setTypeface(Typeface.DEFAULT_BOLD);
	mTitle.setTextColor(0xFFFFFFFF);
	mTitle.setText(bfgStrings.stringFromKey("bfgpromodashboard_maintitle/maintitle"));
	
	mButtonsRowColumn = new RelativeLayout(context);

	
	mPlayButtonWrapper = new RelativeLayout(context);
	mPlayButtonWrapper.setId(PLAY_BTN_ID);
	
	mPlayButtonText = new TextView(context);
	mPlayButtonText.setTextColor(0xFF003399);
	mPlayButtonText.setTypeface(Typeface.DEFAULT_BOLD);
	
	// Windowed mode shows the resume label; otherwise the play-now label.
	String keyText = bfgManager.sharedInstance().isWindowed() ? "bfgpromodashboard/resume_buttontitle" : "bfgpromodashboard/playnow_buttontitle";
	String playText = bfgStrings.stringFromKey(keyText);
	mPlayButtonText.setText(playText);
	
	mPlayButton = new bfgpromoDropShadowIcon(getContext());
	mPlayButton.setDropShadowParams(0, 0, 0, 0);
	// The button takes the same id as its wrapper, so a click reaches the listener as PLAY_BTN_ID,
	// and BELOW/RIGHT_OF rules in mButtonsRowColumn resolve to the wrapper, which is the sibling
	// there.
	mPlayButton.setId(PLAY_BTN_ID);
	mPlayButton.setOnClickListener(listener);
	
	mMainButtonWrapper = new RelativeLayout(context);
	mMainButtonWrapper.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	
	mMainButtonText = new TextView(context);
	mMainButtonText.setTextColor(0xFF003399);
	// Index 0 is only a starting value; styleViews resets it from kButtonTextSizes[mResType].
	mMainButtonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, kButtonTextSizes[0]);
	mMainButtonText.setTypeface(Typeface.DEFAULT_BOLD);
	
	// Tablets and phones read different string keys for the menu label.
	String mainText = bfgStrings.stringFromKey(mTablet ? "bfgpromodashboard/mm_buttontitle" : "bfgpromodashboard/m_buttontitle");
	mMainButtonText.setText(mainText);
	mMainButtonText.setMaxLines(1);
	// Single line with an ellipsis at the end keeps a long translation from overflowing the button
	// image.
	mMainButtonText.setEllipsize(TextUtils.TruncateAt.END);
	
	mMainButton = new bfgpromoDropShadowIcon(getContext());
	mMainButton.setDropShadowParams(0, 0, 0, 0);
	mMainButton.setOnClickListener(listener);		
	mMainButton.setId(MENU_BTN_ID);
	
	// INVISIBLE still takes up layout space, so the play button keeps its position whether or not
	// the menu button shows.
	if(!mIsWindowed)mMainButtonWrapper.setVisibility(View.INVISIBLE);
	
	loadImages();
	
	parentViews();
	styleViews();
}
/**
 * Button label sizes are in raw pixels, e.g. mResType 2 gives 28 px for both labels.
 */
public void styleViews() {
	mPlayButtonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, kButtonTextSizes[mResType]);
	mMainButtonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, kButtonTextSizes[mResType]);
	if (mLandscape) styleLandscape();
	else stylePortrait();
}

/**
 * Nesting: each button image and label go into a wrapper, both wrappers into mButtonsRowColumn,
 * that with the icon and title into mCenterContent, then into the background. Android throws if a
 * child already has a parent, so this must run only on freshly built or fully detached views.
 */
public void parentViews() {
	mPlayButtonWrapper.addView(mPlayButton);
	mPlayButtonWrapper.addView(mPlayButtonText);
	mMainButtonWrapper.addView(mMainButton);
	mMainButtonWrapper.addView(mMainButtonText);
	
	mButtonsRowColumn.addView(mPlayButtonWrapper);
	mButtonsRowColumn.addView(mMainButtonWrapper);
	
	mCenterContent.addView(mIcon);
	mCenterContent.addView(mTitle);
	mCenterContent.addView(mButtonsRowColumn);
	
	mBackground.addView(mCenterContent);
	
	addView(mBackground);
}

/**
 * Landscape stack: icon centred at top, fixed-height title below it, then play and menu buttons
 * stacked vertically and centred below the title.
 */
public void styleLandscape(){
	mTitle.setTextSize(kTitleTextSizesLandscape[mResType]);
	mTitle.setMinTextSize(kTitleMinTextSize[mResType]);
	mTitle.setMaxTextSize(kTitleTextSizesLandscape[mResType]);
	// The third argument is half the button height, e.g. mResType 1 gives 217 x 62 with 31.
	mMainButton.setDimensions(kButtonWidthLandscape[mResType], kButtonHeightLandscape[mResType], kButtonHeightLandscape[mResType]/2f);
	mPlayButton.setDimensions(kButtonWidthLandscape[mResType], kButtonHeightLandscape[mResType], kButtonHeightLandscape[mResType]/2f);
	mIcon.setDimensions(kIconSizesLandscape[mResType], kIconSizesLandscape[mResType]);
	RelativeLayout.LayoutParams params;
	
	params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	params.setMargins(kLabelLeftMarginsLandscape[mResType], 0, 0, 0);
	params.addRule(RelativeLayout.CENTER_VERTICAL);
	mPlayButtonText.setLayoutParams(params);
	
	params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	params.setMargins(kLabelLeftMarginsLandscape[mResType], 0, 0, 0);
	params.addRule(RelativeLayout.CENTER_VERTICAL);
	mMainButtonText.setLayoutParams(params);
	
	params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	params.setMargins(0, kMenuButtonTopMarginLandscape[mResType], 0, 0);
	params.addRule(RelativeLayout.BELOW, PLAY_BTN_ID);
	mMainButtonWrapper.setLayoutParams(params);
	
	mTitle.setGravity(Gravity.CENTER_HORIZONTAL);
	
	params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	params.addRule(RelativeLayout.CENTER_HORIZONTAL);
	mIcon.setLayoutParams(params);
	
	// FILL_PARENT width lets CENTER_HORIZONTAL gravity centre the title text across the panel.
	params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, kMinimumTitleHeightLandscape[mResType]);
	RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, kMinimumTitleHeightLandscape[mResType]);

	params.addRule(RelativeLayout.BELOW, ICON_ID);
	params.setMargins(0, kTitleTopMarginsLandscape[mResType], 0, 5);
	
	mTitle.setMinimumHeight(kMinimumTitleHeightLandscape[mResType]);
	mTitle.setMaxHeight(kMinimumTitleHeightLandscape[mResType]);
	
	mTitle.setLayoutParams(params);
	
	params2.addRule(RelativeLayout.BELOW, ICON_ID);
	
	params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	params.addRule(RelativeLayout.CENTER_HORIZONTAL);
	params.addRule(RelativeLayout.BELOW, TITLE_ID);
	mButtonsRowColumn.setLayoutParams(params);
	
	
	mBackground.setPadding(
			kPaddingLandscape[mResType][0], kPaddingLandscape[mResType][1], 
			kPaddingLandscape[mResType][2], kPaddingLandscape[mResType][3]
			);
	
	// In landscape the background fills its parent; portrait wraps its content instead.
	params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	mBackground.setLayoutParams(params);
}

/**
 * Tablet portrait puts the title on top, the icon below it and buttons to the icon's right; phone
 * portrait puts the icon at left, the title to its right and the two buttons side by side under
 * the title.
 */
public void stylePortrait(){
	mTitle.setTextSize(kTitleTextSizesPortrait[mResType]);
	mTitle.setMinTextSize(kTitleMinTextSize[mResType]);
	mTitle.setMaxTextSize(kTitleTextSizesPortrait[mResType]);
	mMainButton.setDimensions(kButtonWidthPortrait[mResType], kButtonHeightPortrait[mResType], kButtonHeightPortrait[mResType]/2f);
	mPlayButton.setDimensions(kButtonWidthPortrait[mResType], kButtonHeightPortrait[mResType], kButtonHeightPortrait[mResType]/2f);
	mIcon.setDimensions(kIconSizesPortrait[mResType], kIconSizesPortrait[mResType]);
	RelativeLayout.LayoutParams params;
	
	
	
	params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	params.setMargins(kLabelLeftMarginsPortrait[mResType], 0, 0, 0);
	params.addRule(RelativeLayout.CENTER_VERTICAL);
	mPlayButtonText.setLayoutParams(params);
	
	params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	params.setMargins(kLabelLeftMarginsPortrait[mResType], 0, 0, 0);
	params.addRule(RelativeLayout.CENTER_VERTICAL);
	mMainButtonText.setLayoutParams(params);
	
	params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	// Tablets stack the menu button under the play button; phones place it 12 px to its right.
	if(mTablet){
		params.setMargins(0, kMenuButtonTopMarginPortrait[mResType], 0, 0);
		params.addRule(RelativeLayout.BELOW, PLAY_BTN_ID);
	}else{
		params.setMargins(12, 0, 0, 0);
		params.addRule(RelativeLayout.RIGHT_OF, PLAY_BTN_ID);
	}
	mMainButtonWrapper.setLayoutParams(params);
	
	mTitle.setGravity(Gravity.LEFT);
	
	
	params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	// Without a BELOW rule on phones, the icon sits at the top-left of mCenterContent.
	if( mTablet ){
		params.addRule(RelativeLayout.BELOW, TITLE_ID);
	} 
	params.setMargins(kIconLeftMarginPortrait[mResType], 0, kIconRightMarginPortrait[mResType], 0);
	mIcon.setLayoutParams(params);
	
	params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	
	if( mTablet ){
		params.setMargins(0, 0, 0, 5);
	} else {
		// On phones the title sits right of the icon, nudged by 4 px left and -3 px top margins.
		params.addRule(RelativeLayout.RIGHT_OF, ICON_ID);
		params.setMargins(kTitleMarginsPhoneOnly[0], kTitleMarginsPhoneOnly[1], 0, 5);
	}	
	
	mTitle.setMinimumHeight(kMinimumTitleHeightPortrait[mResType]);
	mTitle.setMaxHeight(kMinimumTitleHeightPortrait[mResType]);
	
	mTitle.setLayoutParams(params);
	
	// Reuses the phone title's left margin so the buttons line up under the title text.
	int left = kTitleMarginsPhoneOnly[0];
	
	params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	// Buttons always go right of the icon and below the title; only the phone case adds the left
	// margin.
	params.addRule(RelativeLayout.RIGHT_OF, ICON_ID);
	params.addRule(RelativeLayout.BELOW, TITLE_ID);
	
	if(!mTablet) params.setMargins(left, 0, 0 , 0);
	
	mButtonsRowColumn.setLayoutParams(params);
	
	mBackground.setPadding(
			kPaddingPortrait[mResType][0], kPaddingPortrait[mResType][1],
			kPaddingPortrait[mResType][2], kPaddingPortrait[mResType][3]
	);
	params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	mBackground.setLayoutParams(params);
	
}

/**
 * Button bitmaps are sized from the orientation at load time, e.g. landscape mResType 2 gives 241
 * x 69. The icon comes from the game-specific zip and the buttons from the shared resources zip,
 * each as an up and a down image.
 */
public void loadImages(){
	
	int btnW = mLandscape ? kButtonWidthLandscape[mResType] : kButtonWidthPortrait[mResType];
	int btnH = mLandscape ? kButtonHeightLandscape[mResType] : kButtonHeightPortrait[mResType];
	
	if(mIcon != null) {
		mIconBitmap = bfgUtils.loadImageFromZipFile(mGameSpecificZipFile, "maintitle.png");
		mIcon.setImageBitmap(mIconBitmap);
	}
	
	if(mPlayButton != null) {
		Bitmap up = bfgUtils.loadImageFromZipFile(mResourcesZipFile, "btn_play_up.png");
		Bitmap down = bfgUtils.loadImageFromZipFile(mResourcesZipFile, "btn_play_down.png");
		mPlayButton.setImageBitmap(up,down,btnW,btnH);
	}
	
	if(mMainButton != null){
		Bitmap up = bfgUtils.loadImageFromZipFile(mResourcesZipFile, "btn_main_up.png");
		Bitmap down = bfgUtils.loadImageFromZipFile(mResourcesZipFile, "btn_main_down.png");
		
		mMainButton.setImageBitmap(up,down,btnW,btnH);
	}
}

/**
 * Every container is emptied before parentViews re-adds the children, since re-adding a view that
 * still has a parent throws. Bitmaps are not reloaded here, so the button images keep the size set
 * in start while styleViews applies the new layout.
 */
public void onRearrangeViews(){
	super.update();
	mIconAndButtonsContainer.removeAllViews();
	mBackground.removeAllViews();
	mPlayButtonWrapper.removeAllViews();
	mMainButtonWrapper.removeAllViews();
	mButtonsRowColumn.removeAllViews();
	mCenterContent.removeAllViews();
	
	removeAllViews();
	
	parentViews();
	styleViews();
}


}
