/*
 * Shows the dashboard's weekly deal card: a rounded background holding a special title with a
 * moving colour gradient, a live countdown, the game icon, title, description and a savings tag,
 * with an overlay image and a divider line added on top. setup must run once before any other
 * method; it creates every view, sizes them in styleViews, builds the phone or tablet view tree in
 * parentViews, then applies the active deal from a fresh deal manager and starts the gradient
 * loop. Two loops run on mHandler: a one-second countdown tick that also re-reads the active deal,
 * and a 50 ms gradient step. Notifications rebuild the deal manager or reload the icon, and
 * destroy cancels the loops and the observers.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.GregorianCalendar;

/**
 * Implements AnimationListener for the hide and reveal scale animations, and Runnable as the
 * one-second countdown tick, so posting or removing this object on mHandler starts or stops that
 * tick.
 */
public class bfgpromodashboardWeeklyView extends bfgpromodashboardBaseView implements Animation.AnimationListener, Runnable
{
	/**
	 * Public ids: the background and the icon both get the click listener passed to setup, so code
	 * that receives the clicked view can tell the two apart by these values.
	 */
	public static final int						BACKGROUND_ID = 4101;
	public static final int						ICON_ID = 4100;
	private static final String   				TAG = "bfgpromodashboardWeeklyDealView";
	/**
	 * Each per-size array below has four entries indexed by mResType, so mResType must lie in 0 to
	 * 3; sizes given with COMPLEX_UNIT_PX or as layout sizes are raw pixels.
	 */
	private static final int[]					kCountdownTextSize = { 18, 16, 16, 16 };
	/**
	 * The ids here only need to be distinct within this view's tree; the RelativeLayout BELOW
	 * rules in styleViews refer to them.
	 */
	private static final int					GAMEDESCRIPTION_ID = 4098;
	private static final int					TITLE_ID = 4097;
	private static final int					BOTTOM_ROW_ID = 4099;
	private static final int 					GAMETITLE_ID = 4102;
	private static final int 					SPECIALTITLE_ID = 4103;
	/**
	 * Fixed tag width, used only on tablets; on phones the tag fills its parent's width.
	 */
	private static final int					kTagWidth = 322;
	/**
	 * Rows are indexed by mResType; setMargins adds the second entry of a row to the requested top
	 * offset to place the overlay image.
	 */
	protected static final int					kFelixOverlayMarginTop[][] = { { 5, -19, 0, 0 }, {-3, -27, 0, 0 }, {-3, -36, 0, 0 }, {-3, -36, 0, 0 } };
	private static int[] 						kFelixHeight = { 100, 110, 130, 130 };
	private static int[] 						kFelixWidth = { 81, 90, 106, 106 };
	private static final int[]					kDividerMarginTop = { 60, 60, 67, 67 };
	private static final int					kDividerHeight = 4;
	private static final int[]					kTitleTextSize = { 16, 16, 20, 18 };
	private static final int[]					kDescriptionMinimumTextSize = { 16, 14, 18, 14 };
	private static final int[]					kDescriptionTextSize = { 16, 14, 20, 14 };
	private static final int[]					kTagTextSizes = { 21, 24, 28, 28 };
	private static final int[]					kTagHeights = { 32, 38, 42, 42 };
	private static final int[]					kPlayBtnLeftPadding = { 10, 10, 10, 10 };
	private static final int[]					kPlayBtnSizes = { 21, 23, 26, 26 };
	private static final float[]				kDescriptionLineSpacingMult = { 1, 1, 1.2f, 1.2f };
	private static final int[]					kSpecialTitleTextSizesLandscape = { 22, 22, 26, 26 };
	private static final int[]					kSpecialTitleTextSizesPortrait = { 22, 26, 26, 26 };
	private static final int[]					kSpecialTitleMinTextSize = { 12, 10, 12, 12 };
	private static final int[]					kIconSizesLandscape = { 85, 97, 105, 105 };
	private static final int[]					kIconSizesPortrait = { 85, 97, 105, 105 };
	private static final int[]					kTitlePaddingLandscape = { 71, 125, 138, 138 };
	private static final int[]					kTitlePaddingPortrait = { 71, 123, 134, 134 };
	private static final int[]					kBottomRowTopMarginsLandscape = { 0, 31, 34, 34 };
	private static final int[]					kBottomRowTopMarginsPortrait = { 0, 26, 32, 32 };
	private static final int[]					kDescriptionMinimumHeightLandscape = { 68, 91, 101, 65 };
	private static final int[]					kDescriptionMinimumHeightPortrait = { 68, 91, 103, 67 };
	private static final int[]					kLeftWidthLandscape = { 96, 122, 136, 136 };
	private static final int[]					kLeftWidthPortrait = { 96, 126, 136, 136 };
	private static final int[]					kTitleAndDescriptionLeftPaddingLandscape = { 0, 5, 5, 5 };
	private static final int[]					kTitleAndDescriptionLeftPaddingPortrait = { 0, 0, 5, 5 };
	private static final int[]					kTitleAndDescriptionRightPadding = { 0, 0, 15, 15 };
	private static final int[]					kBackgroundPaddingRight = { 15, 15, 15, 15 };
	private static final int 						kBackgroundPaddingLeft = 15;
	private static final int 						kBackgroundPaddingTop = 6;
	private static final int 						kBackgroundPaddingBottom = 14;
	private static final int[]					kDescriptionTopMargin = { 0, 4, 5, 5 };
	private static final int                     kDescriptionPadding[] = {5,0,0,0};

	private static final int[]					kCountdownTopMargin = { -4, -4, -3, -3 };

	private static final int						kTitleTextColor		= 0xff003399;
	private static final int						kBackgroundUpColor = 0xfffff0cc;
	private static final int						kBackgroundDownColor = 0xfff4e1b3;
	/**
	 * With MIRROR tiling, the 120 px ramp repeats every 240 px, so wrapping the offset at
	 * kWeeklyLabelAnimMax gives no visible jump.
	 */
	private static final float					kWeeklyLabelAnimWidth = 120.0f;
	private static final int						kWeeklyLabelAnimMax = 240;
	private bfgpromoRoundedRectLayout 			mBackground;
	private bfgpromoDropShadowIcon 				mGameIcon;
	private ImageView							mFelixOverlay;
	private TextView 							mCountdown;
	private TextView      					    mCountdownLabel;
	private RelativeLayout						mIconContainer;
	private RelativeLayout      				mDivider;
	private AutoResizingTextView 				mGameDescription;
	private TextView 							mGameTitle;
	private ImageView							mSalesTagPlayButton;
	private TextView							mSalesTagText;
	private LinearLayout						mTagTextContainer;
	private LinearLayout						mCountdownContainer;
	private RelativeLayout 						mPlayButtonContainer;
	private RelativeLayout						mWeeklyTagContainer;
	private RelativeLayout						mVertical;
	private RelativeLayout						mSpecialTitleLayout;
	private AutoResizingTextView				mSpecialTitle;
	private LinearLayout						mBottomRow;
	private bfgpromodashboardWeeklyDealManager	mDealManager;
	private bfgpromoLearnMore					mLearnMore;
	/**
	 * Deal now on screen; updateCurrentDeal compares it by reference, and it is null while the
	 * view is hidden for lack of a deal.
	 */
	private bfgpromodashboardWeeklyDeal			mDeal;
	private Drawable							mWeeklyTagBackground;
	/**
	 * Normal and pressed tag images, loaded by loadImages the first time a deal with savings
	 * appears and reused after that.
	 */
	private Drawable							mWeeklyTagBitmap;
	private Drawable							mWeeklyTagBitmapDown;
	private RelativeLayout						mTitleAndDescription;
	private RelativeLayout						mGameDescriptionAndSalesTagContainer;
	/**
	 * Horizontal shift of the title gradient in pixels, advanced by 6 on each 50 ms step and kept
	 * between 0 and 234.
	 */
	private int 								mGradientOffset;
	/**
	 * Both animations are created together the first time mDealHideRunner runs, and are null until
	 * then.
	 */
	private ScaleAnimation						scaleInAnim;
	private ScaleAnimation						scaleOutAnim;

	/**
	 * Singular and plural day labels, read once when the view is built, for the countdown's day
	 * form.
	 */
	private String								mDayString = bfgStrings.stringFromKey("bfgpromodashboard/day");
	private String								mDaysString = bfgStrings.stringFromKey("bfgpromodashboard/days");
	
	private Runnable			mDealHideRunner;
	private Runnable			mDealRevealRunner;
	private Runnable         	mWeeklyLabelAnimator;
	/**
	 * Created in the constructor, so posted callbacks run on the thread that built the view; the
	 * three runnables and the countdown tick are all posted here.
	 */
	private Handler 			mHandler;
	
	
	public bfgpromodashboardWeeklyView(Context context)
	{
		super(context);
		// Each selector string matches a method of this class that takes an NSNotification, so
		// renaming one of those methods means changing its string here too.
		NSNotificationCenter.defaultCenter().addObserver(this, "resignNotification", "bfg_app_pause", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "activatedNotification", "bfg_app_resume", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "updateDealManager", "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "updateIcon", "BFG_NOTIFICATION_ICONS_UPDATED", null);
		// Starts the hide half of a deal swap: the view shrinks horizontally to zero width about
		// its centre over 750 ms while its height stays the same, and onAnimationEnd then hides it
		// and schedules mDealRevealRunner.
		mDealHideRunner =  new Runnable()
		{
			public void run()
			{
					// The animations are built only once, so their pivot comes from the view's
					// width and height at the first hide; later hides reuse them.
					if ((scaleOutAnim == null) && (scaleInAnim == null))
					{
						float cx = bfgpromodashboardWeeklyView.this.getWidth() / 2;
						float cy = bfgpromodashboardWeeklyView.this.getHeight() / 2;
						scaleOutAnim = new ScaleAnimation(1.0f, 0.0f, 1.0f, 1.0f, cx, cy);
						scaleOutAnim.setDuration(750);
						scaleOutAnim.setAnimationListener(bfgpromodashboardWeeklyView.this);
						scaleOutAnim.setRepeatCount(0);
						scaleInAnim = new ScaleAnimation(0.0f, 1.0f, 1.0f, 1.0f, cx, cy );
						scaleInAnim.setDuration(750);
						scaleInAnim.setAnimationListener(bfgpromodashboardWeeklyView.this);
						scaleInAnim.setRepeatCount(0);
					}
					startAnimation(bfgpromodashboardWeeklyView.this.scaleOutAnim);
			}
				
		};
		// Refills the views from mDeal, shows the view and plays the reverse scale from zero to
		// full width; resetting scaleOutAnim lets the next hide start it again from the beginning.
		mDealRevealRunner = new Runnable()
		{
			public void run()
			{
				setupDealViews();
				bfgpromodashboardWeeklyView.this.setVisibility(View.VISIBLE);
				startAnimation(bfgpromodashboardWeeklyView.this.scaleInAnim);
				scaleOutAnim.reset();
				scaleOutAnim.setStartTime(0);
			}
		};
		// One gradient step; updateWeeklyDealLabel reposts this runner, so a single post keeps it
		// running until it is removed from mHandler.
		mWeeklyLabelAnimator = new Runnable()
		{
			public void run()
			{
				updateWeeklyDealLabel();
			}
		};
		mHandler = new Handler();		
	}
	
	
	/**
	 * Every later method uses the views created here, so this must run once, before the others.
	 * The order is create, style, parent, and only then is the first deal applied and the gradient
	 * loop started.
	 */
	public void setup(ZipLoaderVM resourcesZip, ZipLoaderVM dashboardZip, View.OnClickListener aClickListener)
	{
		// Runs before any use of mResourcesZipFile or mResType below.
		super.start(resourcesZip, dashboardZip, aClickListener);
		Context context = getContext();
		mFelixOverlay = new ImageView(context);
		mFelixOverlay.setBackgroundDrawable(new BitmapDrawable(getResources(), bfgUtils.loadImageFromZipFile(mResourcesZipFile, "felix.png")));
		mFelixOverlay.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// Background card; it takes the shared click listener, so a tap anywhere on it that no
		// child handles reaches that listener.
		mBackground = new bfgpromoRoundedRectLayout(context, kBackgroundUpColor, kBackgroundDownColor, true, 15.0f);
		mBackground.setId(BACKGROUND_ID);
		mBackground.setOnClickListener(aClickListener);
		mGameTitle = new TextView(context);
		mGameTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, kTitleTextSize[mResType]);
		mGameTitle.setTextColor(kTitleTextColor);
		mGameTitle.setId(GAMETITLE_ID);
		mGameTitle.setTypeface(Typeface.DEFAULT_BOLD);
		mGameDescription = new AutoResizingTextView(context);
		mGameDescription.setTextColor(0xff000000);
		mGameDescription.setId(GAMEDESCRIPTION_ID);
		mGameDescription.setLineSpacing(0f, 1f);
		mDivider = new RelativeLayout(context);
		mDivider.setBackgroundColor(0xff196ec4);
		mVertical = new RelativeLayout(context);
		mVertical.setDuplicateParentStateEnabled(true);
		mSpecialTitleLayout = new RelativeLayout(context);
		mSpecialTitleLayout.setId(TITLE_ID);
		// Gradient for the special title: with null positions the four colours are spread evenly
		// over 120 px, so the title colour holds for the first two thirds and then ramps to a
		// second colour, and MIRROR reflects the ramp back.
		Shader colorShader = new LinearGradient(0, 0, kWeeklyLabelAnimWidth, 0, new int[] { kTitleTextColor, 
																						kTitleTextColor,
																						kTitleTextColor,
																						0xff79b2ff, }, null, Shader.TileMode.MIRROR );
		mGradientOffset = 0;
		mSpecialTitle = new AutoResizingTextView(context);
		// Fixes the special title at one 23 px line; longer text is cut in the middle with an
		// ellipsis.
		mSpecialTitle.setMinimumHeight(23);
		mSpecialTitle.setMaxHeight(23);
		mSpecialTitle.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		mSpecialTitle.setMaxLines(1);
		mSpecialTitle.setTypeface(Typeface.DEFAULT_BOLD);
		// Setting a shader on the paint draws the text with the gradient instead of a flat colour;
		// updateWeeklyDealLabel later moves this same shader through its local matrix.
		mSpecialTitle.getPaint().setShader(colorShader);
		mCountdownContainer = new LinearLayout(context);
		mCountdownContainer.setOrientation(LinearLayout.HORIZONTAL);
		mCountdown = new TextView (context);
		mCountdown.setTypeface(Typeface.DEFAULT_BOLD);
		mCountdown.setTextColor(0xffed2138);
		// countdownCallback compares the new text with this text and sets it only when the two
		// differ.
		mCountdown.setText(" ");
		mCountdown.setMaxLines(1);
		mCountdown.setEllipsize(TextUtils.TruncateAt.END);
		mCountdownLabel = new TextView(context);
		mCountdownLabel.setTextColor(0xff000000);
		mCountdownLabel.setText(" ");
		mCountdownLabel.setMaxLines(1);
		mCountdownLabel.setEllipsize(TextUtils.TruncateAt.END);
		mBottomRow = new LinearLayout(context);
		mBottomRow.setId(BOTTOM_ROW_ID);
		mBottomRow.setOrientation(LinearLayout.HORIZONTAL);
		mIconContainer = new RelativeLayout(context);
		mIconContainer.setPadding(0, 0, 0, 0);
		mGameIcon = new bfgpromoDropShadowIcon(context);
		mGameIcon.setOnClickListener(aClickListener);
		mGameIcon.setId(ICON_ID);
		mGameDescriptionAndSalesTagContainer = new RelativeLayout(context);
		mWeeklyTagContainer = new RelativeLayout(context);
		// Plain tag background until loadImages puts in a pressed-state list for a deal with
		// savings.
		mWeeklyTagBackground = bfgUtils.loadNinePatchFromZip(mResourcesZipFile,"btn_orange.9.png");
        mWeeklyTagContainer.setBackgroundDrawable(mWeeklyTagBackground);
		mWeeklyTagContainer.setPadding(0, 0, 0, 0);
		mWeeklyTagContainer.setDuplicateParentStateEnabled(true);
		mTagTextContainer = new LinearLayout(context);
		mTagTextContainer.setOrientation(LinearLayout.HORIZONTAL);
		mSalesTagText = new TextView(context);
		// The shadow is black at about 40% alpha, drawn 2 px above the text.
		mSalesTagText.setTextColor(0xffffffff);
		mSalesTagText.setShadowLayer(0.75f, 0.0f, -2.0f, 0x66000000);
		mSalesTagText.setTypeface(Typeface.DEFAULT_BOLD);
		mSalesTagText.setMaxLines(1);
		mSalesTagText.setEllipsize(TextUtils.TruncateAt.END);
		mSalesTagPlayButton = new ImageView(context);
		mSalesTagPlayButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		mTitleAndDescription = new RelativeLayout(context);
		mPlayButtonContainer = new RelativeLayout(context);
		mLearnMore = new bfgpromoLearnMore(context);
		mLearnMore.setup(mResourcesZipFile, mResType);
		// styleViews and parentViews need every view created above, and updateDealManager needs
		// the finished tree.
		styleViews();
		parentViews();
		// Passing null builds the deal manager and fills the views right away, as the
		// settings-update notification does later.
		updateDealManager(null);
		// Starts the gradient loop, which reposts itself every 50 ms until removed.
		mHandler.postDelayed(mWeeklyLabelAnimator, 50);
	}
	
	
	//do all the view styling
	public void styleViews()
	{
		// The device's current orientation picks the title size here, while the final branch of
		// this method uses mLandscape and sets the size again in pixels.
		int titleSize = bfgUtils.getDeviceOrientation() == Configuration.ORIENTATION_PORTRAIT ? kSpecialTitleTextSizesPortrait[mResType] : kSpecialTitleTextSizesLandscape[mResType];
		mSpecialTitle.setTextSize(titleSize);
		mSpecialTitle.setMinTextSize(kSpecialTitleMinTextSize[mResType]);
		mSpecialTitle.setMaxTextSize(titleSize);
		int descriptionSize = kDescriptionTextSize[mResType];
		mGameDescription.setTextSize(descriptionSize);
		mGameDescription.setMinTextSize(kDescriptionMinimumTextSize[mResType]);
		mGameDescription.setMaxTextSize(descriptionSize);

		// Sizes given in COMPLEX_UNIT_PX come straight from the per-size tables as raw pixels.
		mSalesTagText.setTextSize(TypedValue.COMPLEX_UNIT_PX, kTagTextSizes[mResType]);
		mGameDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, kDescriptionTextSize[mResType]);
		mGameDescription.setLineSpacing(0, kDescriptionLineSpacingMult[mResType]);
		mCountdownLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, kCountdownTextSize[mResType]);
		mCountdown.setTextSize(TypedValue.COMPLEX_UNIT_PX, kCountdownTextSize[mResType]);
		mBackground.setPadding(kBackgroundPaddingLeft, kBackgroundPaddingTop, kBackgroundPaddingRight[mResType], kBackgroundPaddingBottom);
		
		RelativeLayout.LayoutParams countdownLabelLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		mCountdownLabel.setLayoutParams(countdownLabelLayoutParams);
		RelativeLayout.LayoutParams countdownLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		mCountdown.setLayoutParams(countdownLayoutParams);
		
		RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		mSpecialTitle.setId(SPECIALTITLE_ID);
		mSpecialTitle.setLayoutParams(titleLayoutParams);
		RelativeLayout.LayoutParams countdownContainerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The countdown sits below the special title; the small negative top margins pull it up
		// toward the title.
		countdownContainerLayoutParams.addRule(RelativeLayout.BELOW, SPECIALTITLE_ID);
		countdownContainerLayoutParams.setMargins(0,kCountdownTopMargin[mResType],0,0);
		mCountdownContainer.setLayoutParams(countdownContainerLayoutParams);
		RelativeLayout.LayoutParams specialTitleLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		mSpecialTitleLayout.setLayoutParams(specialTitleLayoutParams);
		RelativeLayout.LayoutParams gameTitleLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// On phones the game title goes under the special title block with a small inset; on
		// tablets it has no rule and sits at the top of mTitleAndDescription.
		if (!mTablet) {
			gameTitleLayoutParams.addRule(RelativeLayout.BELOW, TITLE_ID);
			gameTitleLayoutParams.setMargins(6, 12, 0, 0);
		}
		mGameTitle.setLayoutParams(gameTitleLayoutParams);
		RelativeLayout.LayoutParams gameIconLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		gameIconLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mGameIcon.setLayoutParams(gameIconLayoutParams);
		// Square play button of the per-size side length, centred vertically in its container.
		RelativeLayout.LayoutParams salesTagPlayButtonLayoutParams = new RelativeLayout.LayoutParams(kPlayBtnSizes[mResType],kPlayBtnSizes[mResType]);
		salesTagPlayButtonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		mSalesTagPlayButton.setLayoutParams(salesTagPlayButtonLayoutParams);
			
		RelativeLayout.LayoutParams salesTagTextLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,  RelativeLayout.LayoutParams.WRAP_CONTENT);
		mSalesTagText.setLayoutParams(salesTagTextLayoutParams);
		
		RelativeLayout.LayoutParams playButtonContainerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.FILL_PARENT);
		mPlayButtonContainer.setPadding(kPlayBtnLeftPadding[mResType], 0, 0, 0); 
		mPlayButtonContainer.setLayoutParams(playButtonContainerLayoutParams);
		RelativeLayout.LayoutParams tagTextContainerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		tagTextContainerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		mTagTextContainer.setLayoutParams(tagTextContainerLayoutParams);
		RelativeLayout.LayoutParams gameDescriptionLayoutParams;
		// On tablets the description sits under the game title inside mTitleAndDescription; on
		// phones it spans the full width of the description-and-tag container.
		if (mTablet)
		{
			gameDescriptionLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			gameDescriptionLayoutParams.addRule(RelativeLayout.BELOW,GAMETITLE_ID);
			gameDescriptionLayoutParams.setMargins(kDescriptionPadding[mResType], kDescriptionTopMargin[mResType], 0, 0);
		}
		else
		{
			gameDescriptionLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);	
			gameDescriptionLayoutParams.setMargins(kDescriptionPadding[mResType], kDescriptionTopMargin[mResType], 0, 0);
		}
		mGameDescription.setLayoutParams(gameDescriptionLayoutParams);
		RelativeLayout.LayoutParams weeklyTagContainerLayoutParams;
		// On tablets the tag is a fixed-width strip centred under the bottom row; on phones it
		// fills the width under the description.
		if (mTablet)
		{
			weeklyTagContainerLayoutParams = new RelativeLayout.LayoutParams(kTagWidth, kTagHeights[mResType]);
			weeklyTagContainerLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			weeklyTagContainerLayoutParams.addRule(RelativeLayout.BELOW, BOTTOM_ROW_ID);
			mWeeklyTagContainer.setGravity(Gravity.CENTER_HORIZONTAL);
		}
		else
		{
			weeklyTagContainerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, kTagHeights[mResType]);
			weeklyTagContainerLayoutParams.addRule(RelativeLayout.BELOW, GAMEDESCRIPTION_ID);
		}
		mWeeklyTagContainer.setLayoutParams(weeklyTagContainerLayoutParams);
		RelativeLayout.LayoutParams gameDescriptionAndSalesTagLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		mGameDescriptionAndSalesTagContainer.setLayoutParams(gameDescriptionAndSalesTagLayoutParams);
		RelativeLayout.LayoutParams bottomRowLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The bottom row follows the title block, which differs by device: the special title
		// layout on tablets and the game title on phones.
		if (mTablet)
			bottomRowLayoutParams.addRule(RelativeLayout.BELOW, TITLE_ID);
		else
			bottomRowLayoutParams.addRule(RelativeLayout.BELOW, GAMETITLE_ID);			
		bottomRowLayoutParams.setMargins(0,mLandscape ? kBottomRowTopMarginsLandscape[mResType] : kBottomRowTopMarginsPortrait[mResType], 0, 0);
		mBottomRow.setLayoutParams(bottomRowLayoutParams);
		RelativeLayout.LayoutParams titleAndDescriptionLayoutParams =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		mTitleAndDescription.setPadding(mLandscape ? kTitleAndDescriptionLeftPaddingLandscape[mResType] : kTitleAndDescriptionLeftPaddingPortrait[mResType], 
				0, kTitleAndDescriptionRightPadding[mResType], 0);
		mTitleAndDescription.setLayoutParams(titleAndDescriptionLayoutParams);
		// Visibility uses the resolution check with 2, but parentViewsTablet adds the learn-more
		// view only when the check with 3 passes, so on phones it is styled yet never shown.
		boolean hasMinResForLearnMore = bfgUtils.hasMinimumResolution(2);
		mLearnMore.setVisibility(hasMinResForLearnMore ? View.VISIBLE : View.INVISIBLE);
		RelativeLayout.LayoutParams learnMoreLayoutParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		learnMoreLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		learnMoreLayoutParams.addRule(RelativeLayout.BELOW,GAMEDESCRIPTION_ID);
		mLearnMore.setLayoutParams(learnMoreLayoutParams);
		mLearnMore.setPadding(0,0,0,19);
		RelativeLayout.LayoutParams verticalLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		mVertical.setLayoutParams(verticalLayoutParams);
		RelativeLayout.LayoutParams backgroundLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		mBackground.setLayoutParams(backgroundLayoutParams);
		// A 4 px strip across the full width; setMargins sets its top position and side insets.
		RelativeLayout.LayoutParams dividerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, kDividerHeight);
		mDivider.setLayoutParams(dividerLayoutParams);
		// The orientation-specific sizes are applied last, after the common layout parameters
		// above.
		if (mLandscape)
		{
			styleViewsLandscape();
		}
		else
		{
			styleViewsPortrait();
		}	
	}


	/**
	 * Fixes the description to one height by making its minimum equal to its maximum, and sizes
	 * the icon column, the icon and the title padding; for example, with mResType 1 the column is
	 * 122 px wide, the icon 97 px and the title padding 125 px.
	 */
	public void styleViewsLandscape()
	{
		mGameDescription.setMinimumHeight(kDescriptionMinimumHeightLandscape[mResType]);
		mGameDescription.setMaxHeight(kDescriptionMinimumHeightLandscape[mResType]);
		RelativeLayout.LayoutParams iconContainerLayoutParams = new RelativeLayout.LayoutParams(kLeftWidthLandscape[mResType], RelativeLayout.LayoutParams.FILL_PARENT);
		mIconContainer.setLayoutParams(iconContainerLayoutParams);
		mGameIcon.resizeBitmap(kIconSizesLandscape[mResType],kIconSizesLandscape[mResType]);
		mSpecialTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, kSpecialTitleTextSizesLandscape[mResType]);
		mSpecialTitleLayout.setPadding(kTitlePaddingLandscape[mResType], 0, 0, 0);
	}

	/**
	 * Portrait version of styleViewsLandscape; with mResType 1 the column is 126 px, the icon 97
	 * px and the title padding 123 px.
	 */
	public void styleViewsPortrait()
	{
		mGameDescription.setMinimumHeight(kDescriptionMinimumHeightPortrait[mResType]);
		mGameDescription.setMaxHeight(kDescriptionMinimumHeightPortrait[mResType]);
		ViewGroup.LayoutParams iconContainerLayoutParams = new RelativeLayout.LayoutParams(kLeftWidthPortrait[mResType], RelativeLayout.LayoutParams.FILL_PARENT);
		iconContainerLayoutParams.width = kLeftWidthPortrait[mResType];
		mIconContainer.setLayoutParams(iconContainerLayoutParams);
		mGameIcon.resizeBitmap(kIconSizesPortrait[mResType],kIconSizesPortrait[mResType]);
		mSpecialTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, kSpecialTitleTextSizesPortrait[mResType]);
		mSpecialTitleLayout.setPadding(kTitlePaddingPortrait[mResType], 0, 0, 0);
	}

	/**
	 * Builds the tree once: a view that already has a parent cannot be added again, so a second
	 * call needs unparentViews first. Background holds mVertical, which holds the special title
	 * block and the bottom row with the icon column.
	 */
	public void parentViews()
	{
		mCountdownContainer.addView(mCountdownLabel);
		mCountdownContainer.addView(mCountdown);
		mSpecialTitleLayout.addView(mSpecialTitle);
		mSpecialTitleLayout.addView(mCountdownContainer);
		mIconContainer.addView(mGameIcon);
		mBottomRow.addView(mIconContainer);
		mPlayButtonContainer.addView(mSalesTagPlayButton);
		mTagTextContainer.addView(mSalesTagText);
		mTagTextContainer.addView(mPlayButtonContainer);
		mWeeklyTagContainer.addView(mTagTextContainer);
		mVertical.addView(mSpecialTitleLayout);
		mVertical.addView(mBottomRow);
		mBackground.addView(mVertical);
		// The overlay is added after the background and divider, so it draws above them; it is
		// pinned to the top, and setMargins then offsets it.
		RelativeLayout.LayoutParams felixOverlayLayout = new RelativeLayout.LayoutParams(kFelixWidth[mResType], kFelixHeight[mResType]);
		felixOverlayLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		addView(mBackground,-1);
		addView(mDivider,-1);
		addView(mFelixOverlay,felixOverlayLayout);
		if (mTablet)
			parentViewsTablet();
		else
			parentViewsPhone();
	}

	/**
	 * Tablet tree: title and description sit right of the icon inside the bottom row, and the tag
	 * goes under the row in mVertical.
	 */
	public void parentViewsTablet()
	{
		mTitleAndDescription.setGravity(Gravity.RIGHT);
		mTitleAndDescription.addView(mGameTitle);
		mTitleAndDescription.addView(mGameDescription);
		// The learn-more view joins the tree only when this check passes; otherwise it has no
		// parent and is never drawn.
		boolean hasHighRes = bfgUtils.hasMinimumResolution(3);
		//only show the learn more button when resolution is high
		if (hasHighRes)
			mTitleAndDescription.addView(mLearnMore);
		mBottomRow.addView(mTitleAndDescription);
		mVertical.addView(mWeeklyTagContainer);
	}

	/**
	 * Phone tree: the game title sits under the special title in mVertical, and the description
	 * and tag share one container to the right of the icon.
	 */
	public void parentViewsPhone()
	{
		mVertical.addView(mGameTitle);
		mGameDescriptionAndSalesTagContainer.addView(mGameDescription);
		mGameDescriptionAndSalesTagContainer.addView(mWeeklyTagContainer);
		mBottomRow.addView(mGameDescriptionAndSalesTagContainer);
	}

	/**
	 * Detaches every child from each container and from this view, so that parentViews can run
	 * again without adding views that still have a parent.
	 */
	public void unparentViews()
	{
		mTitleAndDescription.removeAllViews();
		mCountdownContainer.removeAllViews();
		mSpecialTitleLayout.removeAllViews();
		mVertical.removeAllViews();
		mVertical.removeAllViews();
		mIconContainer.removeAllViews();
		mBottomRow.removeAllViews();
		mTagTextContainer.removeAllViews();
		mPlayButtonContainer.removeAllViews();
		mTagTextContainer.removeAllViews();
		mWeeklyTagContainer.removeAllViews();
		mGameDescriptionAndSalesTagContainer.removeAllViews();
		mBackground.removeAllViews();
		this.removeAllViews();
	}

	/**
	 * Handler for the settings-update notification and for the first fill from setup: it replaces
	 * the deal manager, applies its active deal, then runs one countdown tick at once, which
	 * reposts itself every second while the deal has an end date.
	 */
	public void updateDealManager(NSNotification aNotice)
	{
	    mDealManager = new bfgpromodashboardWeeklyDealManager();
		updateCurrentDeal(aNotice == null);
		countdownCallback();
	}

	/**
	 * Called from updateDealManager and from each countdown tick, so the active deal is re-read
	 * from the manager on every tick.
	 */
	private void updateCurrentDeal(boolean scheduleCheckCallback)
	{
		bfgpromodashboardWeeklyDeal deal = mDealManager.getActiveDeal();

		// Compares by identity, so the views are refilled only when the manager returns a
		// different object. A null deal hides the whole view, and the next deal shows it again.
		if (mDeal != deal)
		{
			mDeal = deal;	
			if (mDeal == null)
			{
				setVisibility(INVISIBLE);
			}
			else
			{
				setupDealViews();
				setVisibility(VISIBLE);
			}
		}
	}

	/**
	 * Needs a non-null mDeal; loads the tag and icon first, then copies the deal's texts into the
	 * views.
	 */
	private void setupDealViews()
	{
		loadImages();
		
		// The ends-in label is set only for a dated deal whose symbolicname is not default;
		// otherwise it keeps its earlier text, a single space at first. symbolicname must be
		// non-null whenever end is set.
		if (mDeal.end != null && (!mDeal.symbolicname.contentEquals("default")))
		{
	    	mCountdownLabel.setText(bfgStrings.stringFromKey("bfgpromodashboard/endsin"));
		}
		mGameTitle.setText(mDeal.gametitle);
		mSpecialTitle.setText(mDeal.title);
		mGameDescription.setText(mDeal.description);
	}

	/**
	 * Handler for the icons-updated notification: reloads the current deal's icon and keeps the
	 * old bitmap when loading returns null.
	 */
	public void updateIcon(NSNotification aNotice)
	{
		if(mDeal != null && mGameIcon != null)
		{
			Bitmap loadedGameIcon = bfgIconManager.sharedInstance().loadImage(mDeal.icon);
			if(loadedGameIcon != null)
	      	{
				mGameIcon.setImageBitmap(loadedGameIcon);
	      	}
		}
	}   
	
	/**
	 * Sets up the savings tag and the icon for mDeal and shows the countdown block only when the
	 * deal has an end date.
	 */
	private void loadImages()
	{
		// A deal with zero savings hides the tag; hiding keeps its space in the layout.
		if (mDeal.savings != 0)
		{
			// Loaded once; if the normal image fails to load, it stays null, the tag is hidden,
			// and the load is tried again on the next call.
			if (mWeeklyTagBitmap == null)
			{
				mWeeklyTagBitmap = bfgUtils.loadNinePatchFromZip(mResourcesZipFile,"btn_orange.9.png");
				mWeeklyTagBitmapDown = bfgUtils.loadNinePatchFromZip(mResourcesZipFile,"btn_orange_down.9.png");
			}
			if (mWeeklyTagBitmap != null)
			{
				Bitmap salesTagPlayButton = bfgUtils.loadImageFromZipFile(mResourcesZipFile,"icn_more_white.png");
				mSalesTagPlayButton.setImageBitmap(salesTagPlayButton);
			    mWeeklyTagContainer.setVisibility(View.VISIBLE);
			    StateListDrawable listDrawable = new StateListDrawable();   
			    // StateListDrawable uses the first entry whose states all match, so the down image
			    // shows only when the tag is pressed and focused at once; any other enabled state
			    // shows the normal image.
			    listDrawable.addState(new int[] {android.R.attr.state_pressed,android.R.attr.state_focused}, mWeeklyTagBitmapDown);
			    listDrawable.addState(new int[] {android.R.attr.state_enabled}, mWeeklyTagBitmap);
			    mWeeklyTagContainer.setBackgroundDrawable(listDrawable);
				mWeeklyTagContainer.setPadding(0, 0, 0, 0);
				// Tag text is the deal's savings value run through the localized percent-off
				// format.
				String percentOffLocalized = bfgStrings.getPercentOffLocalized(mDeal.savings);
				mSalesTagText.setText(percentOffLocalized);
			}
			else
				mWeeklyTagContainer.setVisibility(View.INVISIBLE);
			
		}
		else
			mWeeklyTagContainer.setVisibility(View.INVISIBLE);
		

     	// On a null load the icon keeps whatever bitmap it showed before.
     	Bitmap loadedGameIcon = bfgIconManager.sharedInstance().loadImage(mDeal.icon);
      	if(loadedGameIcon != null)
      	{
      		mGameIcon.setImageBitmap(loadedGameIcon);
      	}
      	// The countdown shows only for a deal with an end date, whether or not its icon loaded.
      	if (mDeal.end == null)
      		mCountdownContainer.setVisibility(View.INVISIBLE);
      	else
      		mCountdownContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Pause and resume notifications are observed but take no action here, so the countdown and
	 * gradient loops keep running.
	 */
	public void resignNotification(NSNotification aNotice)
	{
	}

    public void activatedNotification(NSNotification aNotice)
    {
    }

	/**
	 * Re-reads the active deal, then formats the time left until mDeal.end. For example, 90061 s
	 * left gives 1 day, 1 hour, 1 minute, 1 second, shown as 01 plus the singular day label; 3725
	 * s gives 0 days and shows 01:02:05.
	 */
	private void countdownCallback()
	{
		updateCurrentDeal(false);

		if (mDeal != null && mDeal.end != null)
		{
			GregorianCalendar cal = new GregorianCalendar();
			// Time left in whole seconds, with the remainder truncated.
			long difference = (mDeal.end.getTime() - cal.getTime().getTime()) / 1000; 
			long seconds = difference;
			// Despite the names, these hold total minutes, total hours and total days; the lines
			// below take the remainder of each.
			long secondDivisor = difference / 60;
			long minuteDivisor = secondDivisor / 60;
			long hourDivisor = minuteDivisor / 24;
			seconds -= (secondDivisor * 60);
			long minutes = secondDivisor - (minuteDivisor * 60);
			long hours = minuteDivisor - (hourDivisor * 24);
			long days = hourDivisor;
			String timerDisplay = "";
			
			// Under a day the clock shows hours, minutes and seconds; from one day up only the day
			// count shows, with the singular label for exactly one.
			if (days < 1 )
			{
				timerDisplay = String.format("%02d:%02d:%02d", hours, minutes, seconds);
			}
			else if (days == 1)
			{
				timerDisplay = String.format("%02d %s", days, mDayString);
			}
			else
			{			
				timerDisplay = String.format("%02d %s", days, mDaysString);
			}
			// Setting the text only when it changes skips a redundant update on most ticks of the
			// day form.
			if (!((String)mCountdown.getText()).equals(timerDisplay))
				mCountdown.setText(timerDisplay);
			// Reposts this tick; the chain stops once mDeal is null or undated, until
			// updateDealManager runs again.
			mHandler.postDelayed(this, 1000);
		}
	}

	/**
	 * Moves the title gradient 6 px right on each step; from 234 the offset reaches 240 and wraps
	 * to 0, so one cycle takes 40 steps, about 2 s. setTranslate replaces the whole matrix read
	 * back from the shader.
	 */
	private void updateWeeklyDealLabel()
	{
		
		Shader weeklyTagShader = mSpecialTitle.getPaint().getShader();
		Matrix textMatrix = new Matrix();
		weeklyTagShader.getLocalMatrix(textMatrix);
		mGradientOffset = mGradientOffset + 6;
		if (mGradientOffset >= kWeeklyLabelAnimMax)
			mGradientOffset  = 0;
		
		textMatrix.setTranslate(mGradientOffset, 0);
		weeklyTagShader.setLocalMatrix(textMatrix);
		// Invalidate is needed because changing the shader's matrix alone does not redraw the
		// text.
		mSpecialTitle.invalidate();
		mHandler.postDelayed(mWeeklyLabelAnimator, 50);
	}
	
	/**
	 * Needs a non-null mDeal: logs two reporting events with codes 19 and 20, the second carrying
	 * the deal's symbolicname, records the session end event, and opens the deal's URL only when
	 * one is set.
	 */
	public void dealClicked()
	{
		bfgReporting.sharedInstance().logData(19, bfgManager.sharedInstance().currentUITypeAsString());
		bfgReporting.sharedInstance().logData(20, mDeal.symbolicname);
		
		bfgManager.sharedInstance().setSessionEndEvent("special");
		
		if (mDeal.url != null)
			bfgManager.sharedInstance().navigateToURL(mDeal.url,false);
	}

	/**
	 * Cancels all pending posts, including the countdown tick, but leaves the notification
	 * observers registered.
	 */
	public void preDestroy() 
	{
		mHandler.removeCallbacks(mDealHideRunner);
		mHandler.removeCallbacks(mDealRevealRunner);
		mHandler.removeCallbacks(mWeeklyLabelAnimator);
		mHandler.removeCallbacks(this);
	}
	
	/**
	 * Same cancellation as preDestroy, plus removing this view from the notification center so no
	 * further notification reaches it.
	 */
	@Override
	public void destroy() 
	{
		NSNotificationCenter notificationCenter = NSNotificationCenter.defaultCenter();
		if (notificationCenter !=null)
			notificationCenter.removeObserver(this);
		mHandler.removeCallbacks(mDealHideRunner);
		mHandler.removeCallbacks(mDealRevealRunner);
		mHandler.removeCallbacks(mWeeklyLabelAnimator);
		mHandler.removeCallbacks(this);
	}

	/**
	 * Countdown tick entry point, posted on mHandler by countdownCallback.
	 */
	@Override
	public void run() 
	{
		countdownCallback();
	}


	/**
	 * Links the two halves of a deal swap: the end of the shrink hides the view and schedules the
	 * reveal, and the end of the grow clears the animation and resets it for reuse.
	 */
	@Override
	public void onAnimationEnd(Animation aAnimation) 
	{
		if (aAnimation == scaleOutAnim)
		{
			setVisibility(INVISIBLE);
			// The view stays invisible for 100 ms before mDealRevealRunner refills and grows it.
			bfgManager.postDelayed(mDealRevealRunner, 100);
		}
		else if (aAnimation == scaleInAnim)
		{
			// Clearing the animation and resetting its start time lets scaleInAnim run again from
			// the start on the next reveal.
			setAnimation(null);
			scaleInAnim.reset();
			scaleInAnim.setStartTime(0);
		}
	}


	@Override
	public void onAnimationRepeat(Animation aAnimation) 
	{
	}


	@Override
	public void onAnimationStart(Animation aAnimation) 
	{
	}

	/**
	 * No rearranging is done for this view.
	 */
	@Override
	public void onRearrangeViews()
	{}

	/**
	 * Shifts the card's parts down by top and this view right by left. The layout params of this
	 * view, mBackground, mFelixOverlay and mDivider are cast to RelativeLayout.LayoutParams, so
	 * setup must have run and this view must sit in a RelativeLayout. For example, with mResType 0
	 * and top 10, the overlay margin is -19 + 10 = -9 and the divider's is 60 + 10 = 70.
	 */
	public void setMargins(int left, int top)
	{
		RelativeLayout.LayoutParams bgLP = (RelativeLayout.LayoutParams) this.mBackground.getLayoutParams();
		bgLP.setMargins(0, top, 0, 0);
		this.mBackground.setLayoutParams(bgLP);
		
		RelativeLayout.LayoutParams fo = (RelativeLayout.LayoutParams) this.mFelixOverlay.getLayoutParams();
		fo.setMargins(0, kFelixOverlayMarginTop[mResType][1] + top, 0, 0);
		mFelixOverlay.setLayoutParams(fo);
		RelativeLayout.LayoutParams ld = (RelativeLayout.LayoutParams) this.mDivider.getLayoutParams();
		// The divider is inset 5 px on the left and 6 px on the right, and set at a per-size depth
		// below the requested top.
		ld.setMargins(5, kDividerMarginTop[mResType] + top, 6, 0);
		mDivider.setLayoutParams(ld);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)this.getLayoutParams();
		layoutParams.setMargins(left, 0, 0, 0);
		this.setLayoutParams(layoutParams);
	}
}
