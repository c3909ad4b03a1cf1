/*
 * Shows a web page full screen under a back button, with a loading cover over the page until it
 * finishes. initWithStartPage stores the URL and zip in static fields that onCreate copies, so it
 * has to run before the activity starts; destroyBrowser clears those fields. onCreate builds the
 * views, starts the load and posts run() every 500 ms to poll the WebView's progress. Once
 * progress reaches 100, run() waits one animation time and then fades out the cover and the
 * pulsing loading text. onAnimationEnd keeps the text pulsing between fade-out and fade-in until
 * that last fade, and hides each view when its fade ends.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class bfgWebBrowser extends Activity implements View.OnClickListener, Runnable, Animation.AnimationListener {
	/**
	 * These are view ids; the RelativeLayout BELOW rules refer to the back button through
	 * BACK_BTN.
	 */
	private final static int BACK_BTN = 5000;
	private final static int WEB_VIEW = 5001;
	private static String z_startPage = null;
	private static ZipLoaderVM z_zipFile = null;
	
	/**
	 * Each per-resolution table has four entries indexed by getScreenResolutionType(), so that
	 * value must lie in 0 to 3.
	 */
	private final static int[] kBackButtonLeftPadding		= {12, 26, 26, 22};
	private final static float[] kLoadingTextFontSize		= {24.0f, 32.0f, 32.0f, 32.0f};
	private final static float[] kBackButtonTextFontSize	= {20.0f, 20.0f, 20.0f, 20.0f};
	/**
	 * Sets the length in milliseconds of every fade, and also the delay between full progress and
	 * the start of the dismissing fades.
	 */
	private final static int kAnimTime = 1000;
	
	private Button mBackBtn;
	private ZipLoaderVM mZipFile;
	private String mUrl;
	private RelativeLayout mRootLayout;
	private WebView mWebView;
	private GradientRelativeLayout mLoadingBG;
	private ImageView mLoadingImage;
	private TextView mLoadingText;
	private AlphaAnimation mAnimText;
	private AlphaAnimation mAnimImage;
	private Handler mHandler;
	/**
	 * True while the current text pulse runs from opaque to transparent; onAnimationEnd flips it
	 * to choose the next pulse's direction.
	 */
	private boolean mbTextFadeOut;
	/**
	 * Set when the loading text starts its last fade, so onAnimationEnd hides the text instead of
	 * starting another pulse.
	 */
	private boolean mbFinalTextAnim;
	/**
	 * Set by run() when progress reaches 100; the next run() starts the dismissing fades instead
	 * of polling again.
	 */
	private boolean mDismissLoading;
	private bfgWebViewClient mWebViewClient;
	
	private class bfgWebViewClient extends WebViewClient {
		private bfgWebBrowser hostActivity;
		
		public void setHostActivity (bfgWebBrowser activity) {
			hostActivity = activity;
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true stops the WebView from loading the URL itself; handleWebClientUrl
			// loads it into the same view, so followed links stay in this activity.
			return hostActivity.handleWebClientUrl(url);
		}
	}
	
	/**
	 * Must be called before the activity starts. onCreate copies these values and destroyBrowser() clears
	 * them.
	 */
	public static void initWithStartPage(String startPage, ZipLoaderVM zipFile) {
		z_startPage = startPage;
		z_zipFile = zipFile;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without a stored start page, mUrl and mZipFile keep their default of null.
		if (z_startPage != null) {
			mUrl = z_startPage;
			mZipFile = z_zipFile;
		}
		
		int resolutionType = bfgUtils.sharedInstance().getScreenResolutionType();
		Bitmap imgBitmap;
		
		mWebViewClient = new bfgWebViewClient();
		mWebViewClient.setHostActivity(this);
		
		mWebView = new WebView(this);
        mWebView.setId(WEB_VIEW);
		mWebView.setWebViewClient(mWebViewClient);
		
		WebSettings webSettings = mWebView.getSettings();
        webSettings.setBuiltInZoomControls(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		
		ViewGroup.LayoutParams rootParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		mRootLayout = new RelativeLayout(this);
		mRootLayout.setLayoutParams(rootParams);
		
		imgBitmap = bfgUtils.loadImageFromZipFile(mZipFile, "web_button_back_down.png");
		BitmapDrawable backBtnDownBmp = new BitmapDrawable(getResources(), imgBitmap);
		imgBitmap = bfgUtils.loadImageFromZipFile(mZipFile, "web_button_back.png");
		BitmapDrawable backBtnBmp = new BitmapDrawable(getResources(), imgBitmap);
        BitmapDrawable backBtnEnabledBmp = new BitmapDrawable(getResources(), imgBitmap);
		
		StateListDrawable sd = new StateListDrawable();
		// StateListDrawable uses the first entry whose states match, and a pressed button is also
		// enabled, so pressed must come first for the down image to show.
		sd.addState(new int[] {android.R.attr.state_pressed}, backBtnDownBmp);
		sd.addState(new int[] {android.R.attr.state_focused}, backBtnBmp);
		sd.addState(new int[] {android.R.attr.state_enabled}, backBtnEnabledBmp);
		
		RelativeLayout.LayoutParams		params;
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		mBackBtn = new Button(this);
        mBackBtn.setId(BACK_BTN);
        mBackBtn.setText(bfgStrings.stringFromKey("bfgpromodashboard/back"));
        mBackBtn.setTextColor(Color.WHITE);
        mBackBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, kBackButtonTextFontSize[resolutionType]);
		mBackBtn.setBackgroundDrawable(sd);
        // Widens the default left padding by a resolution-dependent amount, for example 26 px for
        // resolution type 1.
        mBackBtn.setPadding(mBackBtn.getPaddingLeft()+kBackButtonLeftPadding[resolutionType], mBackBtn.getPaddingTop(), mBackBtn.getPaddingRight(), mBackBtn.getPaddingBottom());
		mBackBtn.setOnClickListener(this);
		mBackBtn.setLayoutParams(params);
		mRootLayout.addView(mBackBtn);
		
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW, BACK_BTN);
		// Together with BELOW, this stretches the WebView from under the back button to the bottom
		// of the parent.
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mWebView.setLayoutParams(params);
		
		mRootLayout.addView(mWebView);
		setContentView(mRootLayout);
		
		mWebView.loadUrl(mUrl);
		
		// build the loading screen
		mHandler = new Handler();
		// The first progress check comes 500 ms after creation; onDestroy removes any pending
		// run() callback.
		mHandler.postDelayed(this, 500);
		
		imgBitmap = bfgUtils.loadImageFromZipFile(z_zipFile, "web_background.png");
		// The cover is added after the WebView, so it draws on top of the page, and it sits below
		// the back button so the button stays usable. Without a background image, a
		// GradientRelativeLayout serves as the cover.
		if (imgBitmap != null) {
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			params.addRule(RelativeLayout.BELOW, BACK_BTN);
			mLoadingImage = new ImageView(this);
			mLoadingImage.setImageBitmap(imgBitmap);
			mLoadingImage.setScaleType(ImageView.ScaleType.CENTER);
			mLoadingImage.setLayoutParams(params);
			mRootLayout.addView(mLoadingImage);
		}
		else {
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			params.addRule(RelativeLayout.BELOW, BACK_BTN);
			mLoadingBG = new GradientRelativeLayout(this);
			mLoadingBG.setLayoutParams(params);
			mRootLayout.addView(mLoadingBG);
		}
		
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW, BACK_BTN);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mLoadingText = new TextView(this);
		mLoadingText.setText(bfgStrings.stringFromKey("bfgpromodashboard/loading"));
		// This setTextSize overload takes scaled pixels, while the back button text is sized in
		// raw pixels.
		mLoadingText.setTextSize(kLoadingTextFontSize[resolutionType]);
		mLoadingText.setTextColor(Color.WHITE);
		mLoadingText.setPadding(0, 32, 0, 0);
		mLoadingText.setLayoutParams(params);
		mRootLayout.addView(mLoadingText);
		mAnimText = new AlphaAnimation(1.0f, 0.0f);
		mAnimText.setDuration(kAnimTime);
		mAnimText.setRepeatCount(0);
		mAnimText.setAnimationListener(this);
		// Starts the first pulse as a fade-out, which mbTextFadeOut records.
		mLoadingText.startAnimation(mAnimText);
		mbTextFadeOut = true;
		
		mDismissLoading = false;
		
		bfgManager.activityCreated(this);
	}
	
	public void onResume() {
		super.onResume();
		bfgManager.resume(this.getClass());
	}
	
	public void onPause() {
		super.onPause();
		bfgManager.pause(this.getClass());
	}
	
	public void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacks(this);
	}
	
	public void run() {
		if (mWebView == null) {
			return;
		}
		
		// This branch never reposts, so polling stops once the dismissing fades begin.
		if (mDismissLoading) {
			// Animate out loading screen
			if (mLoadingImage != null || mLoadingBG != null) {
				mAnimImage = new AlphaAnimation(1.0f, 0.0f);
				mAnimImage.setDuration(kAnimTime);
				mAnimImage.setRepeatCount(0);
				mAnimImage.setAnimationListener(this);
				if (mLoadingImage != null) {
					mLoadingImage.startAnimation(mAnimImage);
				}
				else {
					mLoadingBG.startAnimation(mAnimImage);
				}
			}
			if (mLoadingText != null) {
				if (mAnimText != null) {
					// The listener is cleared before cancelling so that the cancelled pulse cannot
					// reach onAnimationEnd and schedule another pulse.
					mAnimText.setAnimationListener(null);
					mAnimText.cancel();
				}
				// Set before the new animation starts, so its end is handled as the final one.
				mbFinalTextAnim = true;
				mAnimText = new AlphaAnimation(1.0f, 0.0f);
				mAnimText.setDuration(kAnimTime);
				mAnimText.setRepeatCount(0);
				mAnimText.setAnimationListener(this);
				mLoadingText.startAnimation(mAnimText);
			}
		}
		else if (mWebView.getProgress() == 100) {
			// Page loaded; dismiss the loading screen on the next run.
			mDismissLoading = true;
			mHandler.postDelayed(this, kAnimTime);
		}
		else {
			mHandler.postDelayed(this, 500);
		}
	}
	public void onBackPressed() {
		super.onBackPressed();
		// super.onBackPressed finishes the activity; the manager is then told the browser is gone,
		// the same as on the back-button path in onClick.
		bfgManager.sharedInstance().removeWebBrowser();
		bfgManager.activityFinished(this.getClass());
	}
	
	public void onClick(View v) {
		if (v == mBackBtn) {
			finish();
			bfgManager.sharedInstance().removeWebBrowser();
			bfgManager.activityFinished(this.getClass());
		}
	}
	
	public void onAnimationEnd(Animation animation) {
		// Animations are matched by identity against the current fields, so a pulse whose listener
		// was cleared before cancelling never arrives here.
		if (animation == mAnimImage) {
			mAnimImage.reset();
			if (mLoadingImage != null) {
				mLoadingImage.setAnimation(null);
				// INVISIBLE hides the cover but keeps its layout space, which leaves the WebView
				// beneath it in view.
				mLoadingImage.setVisibility(View.INVISIBLE);
			}
			else {
				mLoadingBG.setAnimation(null);
				mLoadingBG.setVisibility(View.INVISIBLE);
			}
			mAnimImage = null;
		}
		else if (animation == mAnimText) {
			if (mbFinalTextAnim) {
				mAnimText.reset();
				mLoadingText.setAnimation(null);
				mLoadingText.setVisibility(View.INVISIBLE);
				mAnimText = null;
			}
			else {
				mAnimText.reset();
				mLoadingText.setAnimation(null);
				// Example: when a fade-out ends, mbTextFadeOut becomes false, which gives from 0.0
				// to 1.0, a fade-in; the end of that fade-in turns it back into a fade-out.
				mbTextFadeOut = !mbTextFadeOut;
				final float from = mbTextFadeOut ? 1.0f : 0.0f;
				final float to = mbTextFadeOut ? 0.0f : 1.0f;
				final Animation.AnimationListener listener = this;
				// The next pulse starts from a posted Runnable, after this callback returns; from,
				// to and listener are final locals so the anonymous class can capture them.
				mHandler.post(new Runnable() {
					public void run() {
						mAnimText = new AlphaAnimation(from, to);
						mAnimText.setDuration(kAnimTime);
						mAnimText.setRepeatCount(0);
						mAnimText.setAnimationListener(listener);
						mLoadingText.startAnimation(mAnimText);
					}
				});
			}
				
		}
	}
	
	public void onAnimationRepeat(Animation animation) {	
	}

	public void onAnimationStart(Animation animation) {
	}

	public boolean handleWebClientUrl(String url) {
		mWebView.loadUrl(url);
		return true;
	}
	
	/**
	 * Clears the static start page and zip, so a later launch uses neither unless
	 * initWithStartPage is called again.
	 */
	public static void destroyBrowser() {
		z_startPage = null;
		z_zipFile = null;
	}
}
