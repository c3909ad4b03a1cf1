/*
 * Decides when to ask the user to rate the app, and shows that request as a dialog. Use counts,
 * significant-event counts, the first-use date, the declined and rated flags and the last reminder
 * time live in bfgSettings, and all of them are reset whenever the stored app version differs from
 * the running one. Foreground resume notifications and userDidSignificantEvent bump a counter,
 * then test ratingConditionsHaveBeenMet against thresholds from bfgrating.json. If that passes and
 * the network is reachable, they post the dialog 500 ms later. A button tap or a dismissal records
 * the choice, posts a closed notification and clears the dialog reference so that a later prompt
 * can be built.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;

/**
 * Listens for its own dialog's dismissal, so that closing the dialog without a button still
 * records a choice.
 */
public class bfgRating implements DialogInterface.OnDismissListener {

	private static final boolean BFGRATING_DEBUG = false;

	public static final String BFGRATING_APP_ID = "bfgpromodashboard/bfgratings_apple_store_id";
	/**
	 * Keys read from the bfgrating.json table by ratingConditionsHaveBeenMet. The two day values
	 * are whole days that are converted to milliseconds there, and the other two are plain counts.
	 */
	public static final String BFGRATING_DAYS_UNTIL_PROMPT = "days_until_prompt";
	public static final String BFGRATING_TIME_BEFORE_REMINDING = "days_before_reminding";
	public static final String BFGRATING_USES_UNTIL_PROMPT = "uses_until_prompt";
	public static final String BFGRATING_SIG_EVENTS_UNTIL_PROMPT = "significant_events_until_prompt";
	/**
	 * Keys passed to bfgStrings.stringFromKey for the dialog text. The alert text is used as a
	 * format string, with the app display name as its argument.
	 */
	public static final String BFGRATING_MESSAGE_TITLE = "bfgpromodashboard/bfgratings_alert_title";
	public static final String BFGRATING_MESSAGE = "bfgpromodashboard/bfgratings_alert_text";
	public static final String BFGRATING_CANCEL_BUTTON = "bfgpromodashboard/bfgratings_button_title_cancel";
	public static final String BFGRATING_RATE_BUTTON = "bfgpromodashboard/bfgratings_button_title_rate";
	public static final String BFGRATING_RATE_LATER = "bfgpromodashboard/bfgratings_button_title_later";


	public static final String BFGRATING_NOTIFICATION_RATING_ALERT_OPENED = "BFGRATING_NOTIFICATION_RATING_ALERT_OPENED";
	/**
	 * Posted from onRatingsButtonClicked after every choice, including a dismissal treated as a
	 * cancel.
	 */
	public static final String BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED = "BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED";


	/**
	 * Keys persisted in bfgSettings. FirstUseDate holds milliseconds, while ReminderRequestDate
	 * holds seconds and is multiplied by 1000 when read back.
	 */
	public static final String kbfgRatingCurrentVersion         = "kbfgRatingCurrentVersion";
	public static final String kbfgRatingFirstUseDate			= "kbfgRatingFirstUseDate";
	public static final String kbfgRatingUseCount				= "kbfgRatingUseCount";
	public static final String kbfgRatingSignificantEventCount	= "kbfgRatingSignificantEventCount";
	public static final String kbfgRatingRatedCurrentVersion	= "kbfgRatingRatedCurrentVersion";
	public static final String kbfgRatingDeclinedToRate			= "kbfgRatingDeclinedToRate";
	public static final String kbfgRatingReminderRequestDate	= "kbfgRatingReminderRequestDate";
	/**
	 * Maximum pixel width of the message text, indexed by the resolution type from
	 * getScreenResolutionType, so that type must fall in 0 to 3.
	 */
	private static final int[] kMaxWidth                        = {450, 500, 550, 550};

	private static bfgRating z_sharedInstance = null;

	/**
	 * Non-null while a prompt built by this instance is open. showRatingAlert does nothing while
	 * it is set.
	 */
	private Dialog alertView = null;
	/**
	 * Built once in sharedInstance and reused for every delayed post of the dialog.
	 */
	private Runnable showRatingAlertRunner = null;

	/**
	 * View ids put on the buttons so that the shared click listener can tell which button was
	 * tapped.
	 */
	protected static final int LATER_ID = 36865;
	protected static final int RATE_ID = 36866;
	protected static final int CANCEL_ID = 36867;

	/**
	 * Threshold table loaded from bfgrating.json; sharedInstance replaces a null result with an
	 * empty table.
	 */
	private Hashtable<String, Object> mRatingsSettings = null;

	/**
	 *
	 * SingleTon
	 *
	 */


	//
	//using this or initialize will call it
	//
	public synchronized static bfgRating sharedInstance() {
		// Synchronized so that callers on different threads get one instance, with its observers
		// registered only once.
		if (z_sharedInstance == null) {

			z_sharedInstance = new bfgRating();

			// All three notifications route to resumeNotification, so each of them counts as one
			// use and may lead to a prompt.
			NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "resumeNotification",  "BFGPROMODASHBOARD_NOTIFICATION_CONTINUE", null);
			NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "resumeNotification",  "BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED", null);
			NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "resumeNotification",  "BFGBRANDING_NOTIFICATION_COMPLETED", null);


			// A missing or unreadable bfgrating.json leaves an empty table. The threshold gates
			// are then skipped because their values come back null.
			z_sharedInstance.mRatingsSettings = bfgUtils.loadJsonFile("bfgrating.json");

			if (z_sharedInstance.mRatingsSettings == null) {
				//Just do this for safety
				z_sharedInstance.mRatingsSettings = new Hashtable<String, Object>();
			}

			// Calls showRatingAlert with null, so the dialog attaches to whichever activity is
			// top-most when the runnable runs, not when it was posted.
			z_sharedInstance.showRatingAlertRunner = new Runnable()
			{
				public void run() {
					z_sharedInstance.showRatingAlert(null);
				}  
			};
		}
		return z_sharedInstance;
	}

	public static void initialize() {
		bfgRating.sharedInstance();
	}

	/**
	 * Unregisters the observers and drops the singleton. The next sharedInstance call builds a new
	 * one and reloads bfgrating.json.
	 */
	public static void destroy() {
		if (z_sharedInstance != null) {
			z_sharedInstance.alertView = null;
			NSNotificationCenter.defaultCenter().removeObserver(z_sharedInstance);
			z_sharedInstance = null;
		}
	}

	public void resumeNotification(NSNotification aNotification) {
		bfgRating.appEnteredForeground();
	}

	/**
	 *
	 * Private API
	 *
	 */

	/**
	 *
	 * main method for showing rating alert
	 * 
	 */

	private void showRatingAlert(Activity parentViewController) {

		// A second trigger while a dialog is open is ignored. onRatingsButtonClicked is what
		// clears alertView.
		if (alertView == null) {

			Activity topMostViewController;

			if (parentViewController == null) {
				topMostViewController = bfgManager.sharedInstance().getTopMostViewController();
			}
			else {
				topMostViewController = parentViewController;
			}

			//Do not display if showing the branding view controller
			if (topMostViewController instanceof bfgBrandingViewController) {
				return;
			}
			String applicationName = bfgUtils.getAppDisplayName();
			// The app display name fills the format slot in the localized alert text.
			String title = String.format(bfgStrings.stringFromKey(BFGRATING_MESSAGE), applicationName);
			String rate = bfgStrings.stringFromKey(BFGRATING_RATE_BUTTON);
			String later = bfgStrings.stringFromKey(BFGRATING_RATE_LATER);
			String noThanks = bfgStrings.stringFromKey(BFGRATING_CANCEL_BUTTON);



			// A title-less dialog whose only content is a vertical layout holding the text and the
			// buttons.
			alertView = new Dialog(topMostViewController);

			alertView.requestWindowFeature(Window.FEATURE_NO_TITLE);   

			LinearLayout layout = new LinearLayout(topMostViewController);
			layout.setOrientation(LinearLayout.VERTICAL);

			View.OnClickListener clickListener = new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					// onRatingsButtonClicked clears alertView. onDismiss only treats a close as a
					// cancel while alertView still matches the dialog.
					alertView.dismiss();
					onRatingsButtonClicked(v.getId());
				}  
			};

			ViewGroup.LayoutParams buttonLayout = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			TextView textBox = new TextView(topMostViewController);
			textBox.setTextSize(TypedValue.COMPLEX_UNIT_SP , 20);
			textBox.setTextColor(Color.WHITE);
			textBox.setGravity(Gravity.CENTER_HORIZONTAL);
			textBox.setPadding(5, 5, 5, 5);
			textBox.setText(title);

			// Selects the kMaxWidth entry for this screen class.
			int typeId = bfgUtils.sharedInstance().getScreenResolutionType();

			textBox.setMaxWidth(kMaxWidth[typeId]);
			layout.addView(textBox);

			Button button;

			// The rate button is always added. The later and cancel buttons appear only when their
			// strings resolve to non-null.
			button = new Button(topMostViewController);
			button.setText(rate);
			button.setId(RATE_ID);
			button.setOnClickListener(clickListener);
			layout.addView(button, buttonLayout);

			if (later != null) {
				button = new Button(topMostViewController);
				button.setText(later);
				button.setId(LATER_ID);
				button.setOnClickListener(clickListener);
				layout.addView(button, buttonLayout);
			}    

			if (noThanks != null) {
				button = new Button(topMostViewController);
				button.setText(noThanks);
				button.setOnClickListener(clickListener);
				button.setId(CANCEL_ID);
				layout.addView(button, buttonLayout);
			}    

			layout.setOrientation(LinearLayout.VERTICAL);

			alertView.setContentView(layout);

			bfgReporting.sharedInstance().logEvent("ratePrompt_shown");  

			// Registering this object as the dismiss listener routes back-key or outside-touch
			// closes to onDismiss.
			alertView.setOwnerActivity(topMostViewController);
			alertView.setOnDismissListener(this);
			alertView.show();
		}
	}

	/********************************************************************************/



	private boolean ratingConditionsHaveBeenMet()
	{
		// Get the App's install date:
		long ratingCurrentVersionFirstUseDate = bfgSettings.getLong(kbfgRatingFirstUseDate, 0);
		// When no first-use date was stored, it reads as 0 and the difference is the whole epoch
		// time, so the day gate passes.
		long timeSinceFirstLaunch = new GregorianCalendar().getTimeInMillis() - ratingCurrentVersionFirstUseDate;

		//Get the number of days until we are supposed to show the Rating UI
		Integer daysUntilPrompt = bfgUtils.getValueForKeyAsInt(mRatingsSettings, BFGRATING_DAYS_UNTIL_PROMPT);
		if (daysUntilPrompt != null) {
			// Casting to long before multiplying keeps large day counts from overflowing int. For
			// example, 25 days is 2,160,000,000 ms, which is above Integer.MAX_VALUE. With 3 days
			// the limit is 259,200,000 ms.
			long timeBeforeRating = (long) daysUntilPrompt * 24 * 60 * 60 * 1000;	//convert to millisecs
			if (timeSinceFirstLaunch < timeBeforeRating) {
				return false;
			}
		}


		//Show it if the use count exceeds the specified value
		int currentUseCount = bfgSettings.getInteger(kbfgRatingUseCount, 0);
		// As with the day settings, a missing setting skips this gate and the significant-event
		// gate.
		Integer useCountBeforeRating = bfgUtils.getValueForKeyAsInt(mRatingsSettings, BFGRATING_USES_UNTIL_PROMPT);
		// The stored count must reach the threshold. With a threshold of 5, counts 1 to 4 return
		// false and 5 passes.
		if (useCountBeforeRating != null && currentUseCount < useCountBeforeRating) {
			return false;
		}

		//OK - so the User has used the App long and often enough to show the feedback UI - are they significant events?
		//Show it if the significant event count exceeds the specified value
		int significantEventCount = bfgSettings.getInteger(kbfgRatingSignificantEventCount, 0);
		Integer significantEventCountBeforeRating = bfgUtils.getValueForKeyAsInt(mRatingsSettings, BFGRATING_SIG_EVENTS_UNTIL_PROMPT);
		if (significantEventCountBeforeRating != null && significantEventCount < significantEventCountBeforeRating) {
			return false;
		}

		// Set by No Thanks or by a dismissal, and cleared only by a version change or by reset.
		boolean currentVersionDeclinedRateRequest = bfgSettings.getBoolean(kbfgRatingDeclinedToRate, false);
		if (currentVersionDeclinedRateRequest) {
			return false;
		}

		//Do not prompt again if this version was already rated
		boolean currentVersionRated = bfgSettings.getBoolean(kbfgRatingRatedCurrentVersion, false);
		if (currentVersionRated) {
			return false;
		}

		//Grab the date of last reminder
		Date lastReminderRequestDate = new Date( bfgSettings.getLong(kbfgRatingReminderRequestDate, 0) * 1000L);      //time in seconds; convert to millisecs
		Date currentDate = new Date();
		long timeIntervalSinceLastRequest = (currentDate.getTime() - lastReminderRequestDate.getTime());

		//Get the time interval (int days) that we must wait before reminding them again.
		Integer timeBeforeReminding = bfgUtils.getValueForKeyAsInt(mRatingsSettings, BFGRATING_TIME_BEFORE_REMINDING);
		if (timeBeforeReminding != null) {
			long timeIntervalBeforeReminding;
			timeIntervalBeforeReminding = (long) timeBeforeReminding * 24 * 60 * 60 * 1000;  //time in days, convert to millisecs



			// Example: with days_before_reminding at 2 and Later tapped at T seconds, this returns
			// false until now reaches T*1000 + 172,800,000 ms.
			if (timeIntervalSinceLastRequest < timeIntervalBeforeReminding) {
				return false;
			}
		}

		return true;
	}






	//********************************************************************************************************************
	//
	//		The main entry points for users recording events and use counts are
	//		incrementAndRate and incrementSignficantEventAndRate
	//
	//********************************************************************************************************************

	private void incrementUseCount() {
		// Record the current use count:
		String newVersionString = bfgUtils.getAppVersion();
		
		// With no stored version, the running version is recorded and treated as unchanged, so the
		// first call counts a normal use.
		String oldVersionString = bfgSettings.getString(kbfgRatingCurrentVersion , null);
		// if this is the first use, record today as the first use date, and set use count = 1
		// Otherwise, bump use count

		if (oldVersionString == null)
		{
			bfgSettings.set(kbfgRatingCurrentVersion, newVersionString);
			oldVersionString = newVersionString;
		}
		// Any difference, upgrade or downgrade, goes to the reset branch below.
		if (oldVersionString.compareTo(newVersionString) == 0) // same version
		{    
			long ratingCurrentVersionFirstUseDate = bfgSettings.getLong(kbfgRatingFirstUseDate, 0);
			// The first-use date is set once per version and stays fixed while the use count
			// grows.
			if (ratingCurrentVersionFirstUseDate == 0)
			{    
				ratingCurrentVersionFirstUseDate = new GregorianCalendar().getTimeInMillis();
				bfgSettings.set(kbfgRatingFirstUseDate, ratingCurrentVersionFirstUseDate);
			}

			int use_count = bfgSettings.getInteger(kbfgRatingUseCount, 0);
			use_count++;
			bfgSettings.set(kbfgRatingUseCount, use_count);
		}
		else
		{
			// On a version change every counter and flag starts over. The use count starts at 1 so
			// that this launch counts.
			long ratingCurrentVersionFirstUseDate = new GregorianCalendar().getTimeInMillis();


			bfgSettings.set(kbfgRatingCurrentVersion, newVersionString);

			bfgSettings.set(kbfgRatingFirstUseDate, ratingCurrentVersionFirstUseDate);

			bfgSettings.set(kbfgRatingUseCount, 1);

			bfgSettings.set(kbfgRatingSignificantEventCount, 0);

			bfgSettings.set(kbfgRatingRatedCurrentVersion, false);

			bfgSettings.set(kbfgRatingDeclinedToRate, false);

			bfgSettings.set(kbfgRatingReminderRequestDate, 0);
		}
		// After all of this, write the latest values out to the file:
		bfgSettings.write();
	}


	/**
	 * Follows the same version logic as incrementUseCount, but bumps the significant-event count
	 * instead. On a version change the triggering event is not counted: the event count restarts
	 * at 0 while the use count becomes 1.
	 */
	private void incrementSignificantEventCount() {
		// Record the current significant event count:
		String newVersionString = bfgUtils.getAppVersion();

		String oldVersionString = bfgSettings.getString(kbfgRatingCurrentVersion , null);
		// if this is the first use, record today as the first use date
		// Otherwise, bump significant event count

		if (oldVersionString == null)
		{
			bfgSettings.set(kbfgRatingCurrentVersion, newVersionString);
			oldVersionString = newVersionString;
		}
		if (oldVersionString.compareTo(newVersionString) == 0) // same version
		{    
			long ratingCurrentVersionFirstUseDate = bfgSettings.getLong(kbfgRatingFirstUseDate, 0);
			if (ratingCurrentVersionFirstUseDate == 0)
			{    
				ratingCurrentVersionFirstUseDate = new GregorianCalendar().getTimeInMillis();
				bfgSettings.set(kbfgRatingFirstUseDate, ratingCurrentVersionFirstUseDate);
			}

			int sig_count = bfgSettings.getInteger(kbfgRatingSignificantEventCount, 0);
			sig_count++;
			bfgSettings.set(kbfgRatingSignificantEventCount, sig_count);
		}
		else
		{
			long ratingCurrentVersionFirstUseDate = new GregorianCalendar().getTimeInMillis();


			bfgSettings.set(kbfgRatingCurrentVersion, newVersionString);

			bfgSettings.set(kbfgRatingFirstUseDate, ratingCurrentVersionFirstUseDate);

			bfgSettings.set(kbfgRatingUseCount, 1);

			bfgSettings.set(kbfgRatingSignificantEventCount, 0);

			bfgSettings.set(kbfgRatingRatedCurrentVersion, false);

			bfgSettings.set(kbfgRatingDeclinedToRate, false);

			bfgSettings.set(kbfgRatingReminderRequestDate, 0);
		}
		// After all of this, write the latest values out to the file:
		bfgSettings.write();
	}


	/**
	 * Counts the use first, so a call that may not prompt still advances the count. A prompt is
	 * only queued when the flag is non-zero, every threshold passes and the network is not
	 * reported unreachable.
	 */
	private void incrementAndRate(final Number _canPromptForRating) {
		incrementUseCount();

		if (_canPromptForRating.intValue() != 0)
		{
			if (ratingConditionsHaveBeenMet())
			{
				int netStatus = bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus();
				if (netStatus != bfgReachability.bfgNetworkNotReachable)
				{
					// The 500 ms delay runs showRatingAlertRunner through bfgManager.
					// showRatingAlert itself drops a request while a dialog is still open.
					bfgManager.postDelayed(showRatingAlertRunner, 500);
				}
			}
		}
	}

	/**
	 * Does the same as incrementAndRate, but counts a significant event instead of a use.
	 */
	private void incrementSignificantEventAndRate(final Number _canPromptForRating) {
		incrementSignificantEventCount();

		if (_canPromptForRating.intValue() != 0)
		{
			if (ratingConditionsHaveBeenMet()) 
			{
				int netStatus = bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus();
				if (netStatus != bfgReachability.bfgNetworkNotReachable)
				{
					bfgManager.postDelayed(showRatingAlertRunner, 500);
				}
			}
		}
	}



	/**
	 *
	 * Internal Public Methods
	 *
	 */

	/********************************************************************************/
	private static void appLaunched() {
		// Defaults to allowing a prompt.
		appLaunched(true);
	}


	//********************************************************************************
	// This method must be called every time the App is launched
	//********************************************************************************
	private static void appLaunched(boolean canPromptForRating) {
		// Wraps the flag as 1 or 0 for incrementAndRate, which tests intValue against 0.
		final Number _canPromptForRating = canPromptForRating ? 1 : 0;
		bfgManager.postRunnable(new Runnable() {
			public void run() {
				bfgRating.sharedInstance().incrementAndRate(_canPromptForRating);
			}
		});
	}

	//********************************************************************************
	// This method must be called every time the App returns to the foreground
	//********************************************************************************
	private static void appEnteredForeground() {
		// A return to the foreground always allows a prompt.
		final Number _canPromptForRating = 1;
		bfgManager.postRunnable(new Runnable() {
			public void run() {
				bfgRating.sharedInstance().incrementAndRate(_canPromptForRating);
			}
		});
	}


	/**
	 * Counting, the threshold check and the reachability lookup run on a new thread. The dialog is
	 * still shown through bfgManager.postDelayed.
	 */
	public static void userDidSignificantEvent(boolean canPromptForRating) {
		// Fetched on the caller's thread before the worker starts, so the worker uses this
		// instance even if destroy runs meanwhile.
		final bfgRating instance = sharedInstance();

		final Integer _canPromptForRating = canPromptForRating ? 1 : 0;
		Runnable backgroundTask = new Runnable() {
			public void run() {
				instance.incrementSignificantEventAndRate(_canPromptForRating);
			}
		};

		Thread t = new Thread(backgroundTask);
		t.start();
	}


	/**
	 * Skips the counters, the thresholds and the network check. It still does nothing while a
	 * dialog is open or when the top activity is the branding controller.
	 */
	public static void immediateTrigger(Activity parentViewController) {
		bfgRating instance = sharedInstance();
		instance.showRatingAlert(parentViewController);
	}

	/**
	 * Restarts tracking for the running version as if it were first used now, so the day gate
	 * counts from this moment. The values are written out at once.
	 */
	public static void reset() {
		Date currentDate = new Date();

		bfgSettings.set(kbfgRatingCurrentVersion, bfgUtils.getAppVersion());

		bfgSettings.set(kbfgRatingFirstUseDate, currentDate.getTime());  //time in millisecs


		bfgSettings.set(kbfgRatingUseCount, 1);

		bfgSettings.set(kbfgRatingSignificantEventCount, 0);

		bfgSettings.set(kbfgRatingRatedCurrentVersion, false);

		bfgSettings.set(kbfgRatingDeclinedToRate, false);

		bfgSettings.set(kbfgRatingReminderRequestDate, 0);


		// After all of this, write the latest values out to the file:
		bfgSettings.write();
	}

	/**
	 * No Thanks sets the declined flag for this version. Rate marks the version rated only when a
	 * review URL exists. Later stores the current time in seconds. Any other id skips the switch
	 * but still runs the common steps below.
	 */
	private void onRatingsButtonClicked(int id)
	{
		switch(id)
		{
		case CANCEL_ID:		//"No Thanks" was selected
		{
			Hashtable<String, String> parameters = new Hashtable<String, String>();
			parameters.put("button", "no");
			bfgReporting.sharedInstance().logEvent("ratePrompt_tapped", parameters);
			bfgReporting.sharedInstance().logData(24, "no");
			bfgSettings.set(kbfgRatingDeclinedToRate, true);
			break;
		}
		case RATE_ID:  //"Rate It Now" was selected
		{
			Hashtable<String, String> parameters = new Hashtable<String, String>();
			parameters.put("button", "yes");
			bfgReporting.sharedInstance().logEvent("ratePrompt_tapped", parameters);
			bfgReporting.sharedInstance().logData(24, "yes");
			rateApp();
			break;
		}
		case LATER_ID:  //"Remind Me Later" was selected
		{
			Hashtable<String, String> parameters = new Hashtable<String, String>();
			parameters.put("button", "later");
			bfgReporting.sharedInstance().logEvent("ratePrompt_tapped", parameters);
			bfgReporting.sharedInstance().logData(24, "later");
			bfgSettings.set(kbfgRatingReminderRequestDate, new Date().getTime() / 1000);   //time in seconds
			break;
		}
		}
		// Every path posts the closed notification, clears the shared instance's dialog reference
		// so showRatingAlert can build a new one, and writes the settings.
		NSNotification notification = NSNotification.notificationWithName(BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED, null);
		NSNotificationCenter.defaultCenter().postNotification(notification, 0);
		bfgRating.sharedInstance().alertView = null;
		bfgSettings.write();
	}

	/**
	 * Without a stored review_url nothing happens, and the version is not marked rated.
	 */
	private void rateApp()
	{
		String rateURL = bfgSettings.getString("review_url", null);
		if (rateURL != null) {
			bfgSettings.set(kbfgRatingRatedCurrentVersion, Boolean.TRUE);
			bfgManager.sharedInstance().setSessionEndEvent("rate");
			bfgManager.sharedInstance().navigateToURL(rateURL, false);
		}
	}

	/**
	 * Opens the review page directly, whatever the thresholds or dialog state are.
	 */
	public static void mainMenuRateApp()
	{
		bfgReporting.sharedInstance().logEvent("rate_btn_mainmenu_tapped");
		bfgReporting.sharedInstance().logDataIncrement(25);
		sharedInstance().rateApp();
	}


	@Override
	public void onDismiss(DialogInterface dialog) {
		//user dismissed non-application modal dialog
		if (alertView != null && alertView == dialog) {
			// A close that did not go through a button handler still has alertView set, so it is
			// recorded as No Thanks.
			onRatingsButtonClicked(CANCEL_ID);
		}
	}

}
