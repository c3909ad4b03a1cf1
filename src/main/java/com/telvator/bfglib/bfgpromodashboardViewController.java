/*
 * Runs the promo dashboard as an Activity. onCreate builds a fixed view tree of root, frame,
 * gradient, a content wrapper holding the title, weekly-deal and game-icon views, and a close
 * button. It takes two zip archives from bfgManager, then fills, skins and positions the views.
 * Layout depends on three cached values: windowed mode, resolution type and orientation. Together
 * they index the per-resolution tables and decide the paddings. rearrangeViews reruns on each
 * configuration change and moves the title between a side column in landscape and a top row in
 * portrait. Child clicks all reach onClick, which finishes the activity and tells bfgManager what
 * to do next.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class bfgpromodashboardViewController extends Activity implements View.OnClickListener
{
  private static final String TAG = "bfgpromodashboardViewController";
  /**
   * Subtracted from the title wrapper's bottom padding in landscape.
   */
  private static final int kBottomDropShadowHeight = 14;
  /**
   * The frame's padding on each side; getPadding also subtracts it twice from each screen
   * dimension.
   */
  static final int kBorderWidth = 10;
  
  /**
   * Each table has four rows, one per resolution type, indexed by mResType, so that value must
   * stay between 0 and 3. Margin rows start with left and top, and dimension pairs are width then
   * height.
   */
  protected static final int[] kWeeklyViewMarginTopPortrait = { 30, 25, 35, 35 };
  protected static final int[][] kWeeklyViewMargins =
  { { 3, 25, 0, 0 }, { 27, 37, 0, 0 }, { 32, 41, 0, 0 }, { 32, 41, 0, 0 } };
  protected static final int[] kTitleHeights = { 167, 296, 320, 320 };
  protected static final int[] kTitleWidths = { 232, 257, 284, 284 };
  private static final int[][] kGameIconViewMarginsLandscape =
  { { 9, 0, 0, 0 }, { 32, 9, 0, 0 }, { 37, 13, 0, 0 }, { 37, 13, 0, 0 } };
  protected static final int[][] kGameIconViewMarginsPortrait =
  { { 4, 26, 0, 0 }, { 4, 11, 0, 0 }, { 4, 13, 0, 0 }, { 4, 13, 0, 0 } };
  private static final int[][] kDesiredDimensionsLandscape = { { 642, 360 }, { 747, 421 }, { 829, 467 }, { 829, 467 } };
  private static final int[][] kDesiredDimensionsPortrait = { { 406, 662 }, { 463, 845 }, { 514, 863 }, { 514, 863 } };

  /**
   * Ids must not clash with the child views' ids handled in onClick (4100, 4101, 8194-8196) or with
   * 16385 and 4000 in the more-games screen.
   */
  protected static final int MAINTITLEVIEW_ID = 0x9002;
  protected static final int WEEKLYVIEW_ID = 0x9001;
  protected static final int GAMEICONSVIEW_ID = 0x9003;
  protected static final int WINDOWFRAME_ID = 0x9004;
  protected static final int PROMOFRAME_ID = 0x9005;
  protected static final int GRADIENTVIEW_ID = 0x9008;
  protected static final int CENTER_CONTENT_ID = 0x9020;
  protected static final int CLOSEBUTTON_ID = 0x9016;
  protected static final int CLICKCATCHERVIEW_ID = 0x9017;
  protected static final int MAINTITLEWRAPPER_ID = 0x9019;
  protected static final int ROOTLAYOUT_ID = 0x9018;

  protected static final int PROMOINTERIORLEFT_ID = 0x9012;
  protected static final int PROMOINTERIORRIGHT_ID = 0x9013;
  protected static final int PROMOINTERIORCENTER_ID = 0x9014;
  protected static final int PROMOINTERIORICONSTOP_ID = 0x9015;

  /**
   * Reset to false in onStart; when true, back closes only this activity instead of every activity
   * bfgManager tracks.
   */
  protected boolean onlyDismissDashboard;
  protected boolean mOnlyDismissDashboard;
  protected bfgpromodashboardBaseView mMainTitle;
  private bfgpromodashboardWeeklyView mWeeklyView;
  private bfgpromodashboardGameIconsView mGameIconsView;

  private ImageView mBackgroundImageView;
  private RelativeLayout mFrameImageView;
  private GradientRelativeLayout mBackgroundGradient;
  private RelativeLayout mContentWrapper;
  private RelativeLayout mCenterContent;
  private bfgpromodashboardCloseButton mCloseButton;

  /**
   * Cached in onCreate and createViews; only mLandscape is refreshed later, by
   * onConfigurationChanged.
   */
  private boolean mIsWindowed;
  private int mResType;
  private boolean mLandscape;

  private RelativeLayout mRootLayout;
  private RelativeLayout mRootLayoutContainer;
  private RelativeLayout mMainTitleWrapper;

  /**
   * Both must be non-null for onCreate to fill and lay out the views.
   */
  private ZipLoaderVM mResourcesZipFile;
  private ZipLoaderVM mGameSpecificZipFile;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    bfgUtils.initialize();
    
    // Load the defaults
    onInitDashboard();
    // onInitDashboard has just chosen the windowed mode, so it has to be read after that call.
    mIsWindowed = bfgManager.sharedInstance().isWindowed();
    mResType = bfgUtils.sharedInstance().getScreenResolutionType();
    mLandscape = bfgUtils.sharedInstance().isLandscape();

    // Load this early:
    mResourcesZipFile = bfgManager.sharedInstance().gdnZipFile();
    mGameSpecificZipFile = bfgManager.sharedInstance().gameZipFile();

    createViews();

    // If either archive is missing, the views stay unfilled and bfgManager is told to continue
    // instead. activityCreated is then not called.
    if (mResourcesZipFile == null || mGameSpecificZipFile == null)
    {
      bfgManager.sharedInstance().sendContinueMessage();
    }
    else
    {
      if (mMainTitle != null)
      {
        // The title is started before the weekly and icon views are set up in updateViews.
        mMainTitle.start(mResourcesZipFile, mGameSpecificZipFile, this);
      }
      updateViews();
      layoutViews();
      rearrangeViews();
      bfgManager.activityCreated(this);
      // Added last because it needs mRootLayout, which createViews built.
      preventSpuriousDraws();
    }

  }

  // Skip drawing while the display orientation does not match the layout's orientation
  private void preventSpuriousDraws()
  {
    final bfgpromodashboardViewController controller = this;

    // Returning false from onPreDraw cancels that frame. While the display and mLandscape
    // disagree, for example an 800x1280 display with mLandscape true, nothing is drawn, and a
    // square display matches neither case. The listener is never removed in this code, so it runs
    // before every draw.
    mRootLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
    {
      @Override
      public boolean onPreDraw()
      {
        Display display = controller.getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        if ((controller.mLandscape &&  width > height) || (!controller.mLandscape && height > width))
        {
          return true;
        }
        else
        {
          return false;
        }
      }
    });
  }

  @Override
  public void onStart()
  {
    super.onStart();
    // Reset on each start; subclasses that want dismiss-only behaviour set it after calling this.
    onlyDismissDashboard = false;
  }

  @Override
  public void onResume()
  {
    super.onResume();
    bfgManager.resume(this.getClass());
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // Removes every registration for this activity, including the one the more-games subclass adds
    // in onResume, so observers live only between resume and pause.
    NSNotificationCenter center = NSNotificationCenter.defaultCenter();
    if (center != null)
    {
      center.removeObserver(this);
    }

    bfgManager.pause(this.getClass());
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    if (mWeeklyView != null)
    {
      mWeeklyView.destroy();
    }
    if (mGameIconsView != null)
    {
      mGameIconsView.destroy();
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    // Only orientation is refreshed here; resolution type and windowed mode keep the values they
    // had at creation.
    mLandscape = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
    rearrangeViews();
    mRootLayout.invalidate();
  }

  protected void onInitDashboard()
  {
    // The first run shows full screen and is reported as "fs"; later runs are windowed and
    // reported as "pm".
    bfgManager.sharedInstance().setWindowed(!bfgManager.sharedInstance().isFirstTime());
    if (bfgManager.sharedInstance().isWindowed())
    {
      bfgReporting.sharedInstance().logData(17, "pm");
    }
    else
    {
      bfgReporting.sharedInstance().logData(17, "fs");
    }
  }

  protected void createViews()
  {
    mIsWindowed = bfgManager.sharedInstance().isWindowed();
    mLandscape = bfgUtils.sharedInstance().isLandscape();
    mResType = bfgUtils.sharedInstance().getScreenResolutionType();

    // The container holds the root and the close button. The root holds the background image and
    // the frame, and the frame holds the gradient and the centered content. The content wrapper
    // holds the weekly and icon views, and rearrangeViews places the title and its wrapper later.
    mRootLayoutContainer = new RelativeLayout(this);

    mMainTitleWrapper = new RelativeLayout(this);
    mMainTitleWrapper.setId(MAINTITLEWRAPPER_ID);
    mMainTitleWrapper.setLayoutParams(new RelativeLayout.LayoutParams(
    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT));

    mRootLayout = new RelativeLayout(this);
    // Windowed mode uses half-transparent black so the screen behind stays visible; full screen
    // uses opaque black.
    mRootLayout.setBackgroundColor(mIsWindowed ? 0x80000000 : 0xff000000);
    mRootLayout.setId(ROOTLAYOUT_ID);

    // A tap on the root reaches onClick as ROOTLAYOUT_ID, which closes the dashboard.
    mRootLayout.setOnClickListener(this);
    mBackgroundImageView = new ImageView(this);
    mBackgroundImageView.setScaleType(ImageView.ScaleType.FIT_XY);
    // Stays hidden until a background image loads; while it is hidden, the gradient shows instead.
    mBackgroundImageView.setVisibility(View.INVISIBLE);

    mRootLayout.addView(mBackgroundImageView, new RelativeLayout.LayoutParams(
    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

    mBackgroundGradient = new GradientRelativeLayout(this);
    mBackgroundGradient.setId(GRADIENTVIEW_ID);

    mFrameImageView = new RelativeLayout(this);
    mFrameImageView.setId(WINDOWFRAME_ID);
    mFrameImageView.setPadding(kBorderWidth, kBorderWidth, kBorderWidth, kBorderWidth);

    mCenterContent = new RelativeLayout(this);
    mCenterContent.setId(CENTER_CONTENT_ID);

    mContentWrapper = new RelativeLayout(this);

    // A subclass may assign mMainTitle before calling this method, so the default title is created
    // only when it has not.
    if (mMainTitle == null)
    {
      mMainTitle = new bfgpromodashboardMainTitleView(this);
    }
    mMainTitle.setId(MAINTITLEVIEW_ID);

    if (mWeeklyView == null)
    {
      mWeeklyView = new bfgpromodashboardWeeklyView(this);
    }
    mWeeklyView.setId(WEEKLYVIEW_ID);
    mContentWrapper.addView(mWeeklyView);

    if (mGameIconsView == null)
    {
      mGameIconsView = new bfgpromodashboardGameIconsView(this);
    }
    mGameIconsView.setId(GAMEICONSVIEW_ID);
    mContentWrapper.addView(mGameIconsView);

    mRootLayoutContainer.addView(mRootLayout);
    mRootLayout.addView(mFrameImageView);
    // The frame also listens, so a tap inside it is consumed as WINDOWFRAME_ID. onClick ignores
    // that id, and the tap does not reach the root and close the dashboard.
    mFrameImageView.setOnClickListener(this);

    mFrameImageView.addView(mBackgroundGradient, new RelativeLayout.LayoutParams(
    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

    mCenterContent.addView(mContentWrapper, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
			RelativeLayout.LayoutParams.WRAP_CONTENT));
    mFrameImageView.addView(mCenterContent, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
			RelativeLayout.LayoutParams.MATCH_PARENT));
    setContentView(mRootLayoutContainer);

    mCloseButton = new bfgpromodashboardCloseButton(this, mResourcesZipFile);
    mCloseButton.setId(CLOSEBUTTON_ID);

    mCloseButton.setOnClickListener(this);
    // The button has no parent yet, so this cast relies on the button having assigned its own
    // RelativeLayout params; if it has none, getLayoutParams returns null.
    android.widget.RelativeLayout.LayoutParams layoutParams = (android.widget.RelativeLayout.LayoutParams) mCloseButton
      .getLayoutParams();
    // Pins the button to the root's top-right corner; rearrangeViews then offsets it by the
    // computed padding.
    layoutParams.addRule(RelativeLayout.ALIGN_TOP, ROOTLAYOUT_ID);
    layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, ROOTLAYOUT_ID);
    mCloseButton.setLayoutParams(layoutParams);
    mRootLayoutContainer.addView(mCloseButton, layoutParams);
    setContentView(mRootLayoutContainer);
    
  }

  private void layoutViews()
  {
    loadBackground();
  }

  private void updateViews()
  {
    if (mWeeklyView != null)
    {
      mWeeklyView.setup(mResourcesZipFile, mGameSpecificZipFile, this);
    }
    if (mGameIconsView != null)
    {
      mGameIconsView.start();
    }
  }

  public int[] getPadding(int desiredWidth, int desiredHeight)
  {
    // Measures the parent activity's display and orders the two sides so width is the longer one
    // in landscape and the shorter in portrait. Without a parent both stay 0, and every returned
    // value is negative.
    Activity parent = bfgManager.getParentViewController();
    int width = 0;
    int height = 0;

    if (parent != null)
    {
      Display display = parent.getWindowManager().getDefaultDisplay();
      int orientation = parent.getResources().getConfiguration().orientation;
      if (orientation == Configuration.ORIENTATION_LANDSCAPE)
      {
        width = Math.max(display.getHeight(), display.getWidth());
        height = Math.min(display.getHeight(), display.getWidth());
      }
      else
      {
        width = Math.min(display.getHeight(), display.getWidth());
        height = Math.max(display.getHeight(), display.getWidth());

      }

    }
    // Half the leftover space goes to each side. For example, a 1280x800 landscape screen and a
    // 642x360 target give (1280-662)/2 = 309 and (800-380)/2 = 210. The result is {309, 210, 309,
    // 210} as left, top, right, bottom.
    int horizontalPadding = width - (desiredWidth + 2 * kBorderWidth);
    int verticalPadding = height - (desiredHeight + 2 * kBorderWidth);
    int[] padding = new int[]
    { horizontalPadding / 2, verticalPadding / 2, horizontalPadding / 2, verticalPadding / 2 };
    return padding;

  }

  private void rearrangeViews()
  {
    Bitmap image = null;
    // Windowed mode takes background-win.png from the game archive when skinned, else from the
    // shared resources. Full screen takes background.png from the game archive when
    // hasMinimumResolution(1) holds. The gradient shows whenever no image loads.
    if (bfgManager.sharedInstance().isWindowed())
    {
      image = bfgUtils.loadImageFromZipFile(
        bfgManager.sharedInstance().isSkinned() ? mGameSpecificZipFile : mResourcesZipFile, "background-win.png");

    }
    else
    {
      image = bfgUtils.loadImageFromZipFile(
        bfgUtils.hasMinimumResolution(1) ? mGameSpecificZipFile : mResourcesZipFile,
        "background.png");
    }
    if (image != null)
    {
      mBackgroundImageView.setImageBitmap(image);
      mBackgroundImageView.setVisibility(View.VISIBLE);
      if (mBackgroundGradient != null)
      {
        mBackgroundGradient.setVisibility(View.INVISIBLE);
      }
    }
    else
    {
      mBackgroundImageView.setVisibility(View.INVISIBLE);
      if (mBackgroundGradient != null)
      {
        mBackgroundGradient.setVisibility(View.VISIBLE);
      }
    }

    int[] padding;
    // Only landscape pads the title wrapper. Top gets the vertical padding, halved when windowed,
    // and bottom gets the same value minus the drop-shadow height. With 210 windowed that gives
    // 105 and 91.
    if (mLandscape)
    {
      padding = getPadding(kDesiredDimensionsLandscape[mResType][0], kDesiredDimensionsLandscape[mResType][1]);
      if (mIsWindowed)
      {
        mMainTitleWrapper.setPadding(0, padding[1] / 2, 0, padding[1] / 2 - kBottomDropShadowHeight);
      }
      else
      {
        mMainTitleWrapper.setPadding(0, padding[1], 0, padding[1] - kBottomDropShadowHeight);
      }
    }
    else
    {
      padding = getPadding(kDesiredDimensionsPortrait[mResType][0], kDesiredDimensionsPortrait[mResType][1]);
    }

    // Windowed mode gives the root half of each padding and the content half of each horizontal
    // padding; with the example the root gets 154, 105, 154, 105. The close button is placed at
    // the top and right insets. Full screen moves all horizontal padding into the content and
    // hides the button.
    if (mIsWindowed)
    {
      mRootLayout.setPadding(padding[0] / 2, padding[1] / 2, padding[2] / 2, padding[3] / 2);
      mCenterContent.setPadding(padding[0] / 2, 0, padding[2] / 2, 0);
      mCloseButton.setVisibility(View.VISIBLE);
      RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mCloseButton.getLayoutParams();
      int[] dims = new int[2];
      mCloseButton.getDimensions(dims);
      mCloseButton.positionButton(padding[1] / 2, padding[2] / 2);
      mCloseButton.setLayoutParams(layoutParams);
    }
    else
    {
      mRootLayout.setPadding(0, 0, 0, 0);
      mCenterContent.setPadding(padding[0], 0, padding[2], 0);
      mCloseButton.setVisibility(View.INVISIBLE);
    }

    // In landscape the title sits in mMainTitleWrapper at kTitleWidths wide. The weekly view and
    // icons go to the right of that wrapper, with the icons also below the weekly view.
    if (mLandscape)
    {
      RelativeLayout.LayoutParams layoutParams;
      layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      layoutParams.addRule(RelativeLayout.RIGHT_OF, MAINTITLEWRAPPER_ID);
      mWeeklyView.setLayoutParams(layoutParams);
      if (mIsWindowed)
      {
        mWeeklyView.setMargins(kWeeklyViewMargins[mResType][0], padding[1] / 2);
      }
      else
      {
        mWeeklyView.setMargins(kWeeklyViewMargins[mResType][0], padding[1]);
      }

      layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
			RelativeLayout.LayoutParams.MATCH_PARENT);
      layoutParams.setMargins(kGameIconViewMarginsLandscape[mResType][0], kGameIconViewMarginsLandscape[mResType][1],
        0, 0);
      layoutParams.addRule(RelativeLayout.RIGHT_OF, MAINTITLEWRAPPER_ID);
      layoutParams.addRule(RelativeLayout.BELOW, WEEKLYVIEW_ID);
      mGameIconsView.setLayoutParams(layoutParams);

      layoutParams = new RelativeLayout.LayoutParams(kTitleWidths[mResType], RelativeLayout.LayoutParams.MATCH_PARENT);
      mMainTitle.setLayoutParams(layoutParams);
      // A view can have only one parent, so the title is detached before it is added again;
      // addView would throw otherwise.
      if (mMainTitle.getParent() != null)
      {
        ((ViewGroup) mMainTitle.getParent()).removeView(mMainTitle);
      }
      mMainTitleWrapper.addView(mMainTitle);
      // The lookup keeps the wrapper from being added twice when orientation flips back and forth.
      if (mContentWrapper.findViewById(MAINTITLEWRAPPER_ID) == null)
      {
        mContentWrapper.addView(mMainTitleWrapper);
      }

    }
    else
    {
      // Portrait stacks the title at kTitleHeights tall, then the weekly view and the icons,
      // inside the content wrapper. It removes the now-empty title wrapper and centers the content
      // wrapper vertically.
      RelativeLayout.LayoutParams layoutParams;
      layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      layoutParams.addRule(RelativeLayout.BELOW, MAINTITLEVIEW_ID);
      mWeeklyView.setLayoutParams(layoutParams);
      mWeeklyView.setMargins(0, kWeeklyViewMarginTopPortrait[mResType]);

      layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      layoutParams.setMargins(kGameIconViewMarginsPortrait[mResType][0], kGameIconViewMarginsPortrait[mResType][1], 0,
        0);
      layoutParams.addRule(RelativeLayout.BELOW, WEEKLYVIEW_ID);
      mGameIconsView.setLayoutParams(layoutParams);

      layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, kTitleHeights[mResType]);
      mMainTitle.setLayoutParams(layoutParams);
      if (mMainTitle.getParent() != null)
      {
        ((ViewGroup) mMainTitle.getParent()).removeView(mMainTitle);
      }
      mContentWrapper.addView(mMainTitle);
      if (mContentWrapper.findViewById(MAINTITLEWRAPPER_ID) != null)
      {
        mContentWrapper.removeView(mMainTitleWrapper);
      }
      layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
      mContentWrapper.setLayoutParams(layoutParams);
    }

    // Each child adjusts itself to its new layout params; requestLayout then makes the root apply
    // them.
    mGameIconsView.onRearrangeViews();
    mMainTitle.onRearrangeViews();
    mWeeklyView.onRearrangeViews();

    mRootLayout.requestLayout();

  }

  private void loadBackground()
  {
    Bitmap image = null;
    if (bfgManager.sharedInstance().isWindowed())
    {
      image = bfgUtils.loadImageFromZipFile(
        bfgManager.sharedInstance().isSkinned() ? mGameSpecificZipFile : mResourcesZipFile, "background-win.png");

    }
    else
    {
      image = bfgUtils.loadImageFromZipFile(
        bfgUtils.hasMinimumResolution(1) ? mGameSpecificZipFile : mResourcesZipFile,
        "background.png");
    }
    // The image choice matches rearrangeViews. The frame's nine-patch always comes from the shared
    // resources archive, and without it the frame stays invisible.
    if (mBackgroundImageView != null)
    {
      if (image != null)
      {
        mBackgroundImageView.setImageBitmap(image);
        mBackgroundImageView.setVisibility(View.VISIBLE);
        if (mBackgroundGradient != null)
        {
          mBackgroundGradient.setVisibility(View.INVISIBLE);
        }
      }
      else
      {
        mBackgroundImageView.setVisibility(View.INVISIBLE);
        if (mBackgroundGradient != null)
        {
          mBackgroundGradient.setVisibility(View.VISIBLE);
        }
      }
    }
    if (mFrameImageView != null)
    {
      int visibility = View.INVISIBLE;
      Drawable drawable = bfgUtils.loadNinePatchFromZip(mResourcesZipFile, "promodashboard_frame.9.png");
      if (drawable != null)
      {
         mFrameImageView.setBackgroundDrawable(drawable);
         // Setting a nine-patch background replaces the view's padding with the drawable's own, so
         // the border padding is restored afterwards.
         mFrameImageView.setPadding(kBorderWidth, kBorderWidth, kBorderWidth, kBorderWidth);
         visibility = View.VISIBLE;
      }
      mFrameImageView.setVisibility(visibility);
    }
  }

  @Override
  public void onBackPressed()
  {
    // The base call finishes this activity, then bfgManager is told and the weekly view gets
    // preDestroy. Unless the screen is dismiss-only, every tracked activity is closed.
    super.onBackPressed();
    bfgManager.activityFinished(this.getClass());
    if (mWeeklyView != null)
    {
      mWeeklyView.preDestroy();
    }
    if (!onlyDismissDashboard)
    {
      bfgManager.closeAllActivities();
    }
    
  }

  @Override
  public void onClick(View v)
  {
    Log.d(TAG, String.format("Clicked: %d", v.getId()));
    // Ids without a case here, such as WINDOWFRAME_ID, do nothing.
    switch (v.getId())
    {
      case bfgpromodashboardWeeklyView.ICON_ID:
      case bfgpromodashboardWeeklyView.BACKGROUND_ID:
        mWeeklyView.dealClicked();
        break;
      // The title icon and play button finish the dashboard, then start branding if it is enabled.
      case bfgpromodashboardMainTitleView.ICON_ID:
      case bfgpromodashboardMainTitleView.PLAY_BTN_ID:
          finish();
          bfgManager.activityFinished(this.getClass());
          if (bfgManager.usingBFGBranding()) {
            bfgManager.sharedInstance().startBranding();
          }
          break;
      // Goes to the main menu: the dashboard finishes, the event is reported, then bfgManager gets
      // the main-menu message.
      case bfgpromodashboardMainTitleView.MENU_BTN_ID:
        finish();
        bfgManager.activityFinished(this.getClass());
        bfgReporting.sharedInstance().logDataIncrement(23);
        bfgManager.sharedInstance().sendMainMenuMessage();

        break;
      // Both the close button and a tap outside the frame finish the dashboard and have bfgManager
      // remove the more-games screen.
      case CLOSEBUTTON_ID:
      case ROOTLAYOUT_ID:
        finish();
        bfgManager.activityFinished(this.getClass());
        bfgManager.sharedInstance().removeMoreGames();
        break;
    }

  }
}
