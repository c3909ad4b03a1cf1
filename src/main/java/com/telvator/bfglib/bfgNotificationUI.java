/*
 * Shows prompts from the "prompts" setting as alert dialogs, one at a time, and remembers which
 * were shown in the pasteboard item notificationsshown.pb. When startup settings are updated,
 * dataUpdated picks the first prompt that is new or changed since it was last shown. It then posts
 * displayAlert through bfgManager. displayAlert builds the dialog on the top activity, or waits
 * until branding finishes. A button press or a dismissal goes to alertView, which logs the choice,
 * may open a link and records the prompt's modification time. Opening and closing are announced
 * through NSNotificationCenter.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import java.text.DateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class bfgNotificationUI implements DialogInterface.OnDismissListener{

	/**
	 * Posted just before the dialog is shown; the CLOSED one is posted after the outcome is
	 * recorded.
	 */
	public static final String BFGRATING_NOTIFICATION_ALERT_UI_OPENED = "BFGRATING_NOTIFICATION_ALERT_UI_OPENED";
    public static final String BFGRATING_NOTIFICATION_ALERT_UI_CLOSED = "BFGRATING_NOTIFICATION_ALERT_UI_CLOSED";    
    private static bfgNotificationUI instance = null;

    /**
     * The prompt chosen by dataUpdated; displayAlert clears it whenever it cannot show the dialog.
     */
    Hashtable<String, Object> m_alertData;
    private static final String NOTIFICATIONS_SHOWN = "notificationsshown.pb";
    private static final String NOTIFICATIONS_SHOW_ONCE = "showOncePerUser";
    private static final String NOTIFICATIONS_MESSAGE_ID = "messageId";
    private static final String NOTIFICATIONS_MODIFIED_TIME = "modifiedDateTime";

    /**
     * Created once in the constructor, so dataUpdated posts the same runnable each time.
     */
    Runnable m_displayAlertRunner;

    /**
     * Non-null while a dialog is on screen; dataUpdated makes no new selection while it is set,
     * and alertView clears it.
     */
    AlertDialog m_alertView;

    public static bfgNotificationUI sharedInstance()
    {
        return instance;
    }

    public static void initialize()
    {
        if (null == instance) {
            instance = new bfgNotificationUI();
        }
    }

    public static void destroy()
    {
        if (null != instance) {
            // Removes every registration of this instance, including a pending branding observer,
            // before the fields are dropped.
            NSNotificationCenter.defaultCenter().removeObserver(instance);
            instance.m_alertData = null;
            instance.m_alertView = null;
            instance.m_displayAlertRunner = null;
            instance = null;
        }
    }

    public bfgNotificationUI()
    {
        // dataUpdated runs each time the startup settings are updated.
        NSNotificationCenter.defaultCenter().addObserver(this, "dataUpdated", "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null);
        m_displayAlertRunner = new Runnable(){
            @Override
            public void run() {
                displayAlert();
            }
        };
        return;
    }

    private String getBundleKey(boolean showOncePerUser)
    {
        String key;

        // Once-per-user prompts are recorded under the fixed key showOncePerUser, so one record
        // covers every app identifier; other prompts are tracked separately per app identifier.
        if (showOncePerUser)
        {
            key = NOTIFICATIONS_SHOW_ONCE;
        }
        
        else
        {
            key = bfgUtils.getAppIdentifier();
        }
        
        return key;
    }

    public void dataUpdated(NSNotification notification)
    {
        // A dialog already on screen blocks selection, so its prompt data is not replaced before
        // alertView records it.
        if ((null != m_alertView))
        {
            return;
        }
        
        // Cleared first, so that when no prompt qualifies nothing is posted.
        m_alertData = null;
        Vector<Hashtable<String, Object>> prompts = (Vector)bfgSettings.get("prompts");
        if (null != prompts)
        {
            Hashtable<String, Object> alreadyShown = bfgUtils.getPasteboardItem(NOTIFICATIONS_SHOWN);
            String modificationDate;
            for (int i = 0; i < prompts.size(); i++)
            {
                Hashtable<String, Object> prompt = prompts.elementAt(i);
                // Shown records are keyed by the string form of the prompt's messageId.
                Hashtable promptInfo = (Hashtable)alreadyShown.get(prompt.get(NOTIFICATIONS_MESSAGE_ID).toString());
                // Never shown: select this prompt.
                if (null == promptInfo)
                {
                    m_alertData = prompt;
                    break;
                }
                String bundleKey =  getBundleKey(bfgUtils.readBooleanFromDictionary(prompt, NOTIFICATIONS_SHOW_ONCE, false));
                // Shown, but not under this bundle key (for example, only under another app
                // identifier): select it.
                if (null == (modificationDate = (String)promptInfo.get(bundleKey)))
                {
                    m_alertData = prompt;
                    break;
                }
                try {
                    DateFormat df = bfgUtils.sharedInstance().getDateFormatterCurrentZone();
                    Date existingModificationDate = df.parse(modificationDate);
                    Date promptModificationDate = df.parse((String)prompt.get(NOTIFICATIONS_MODIFIED_TIME));
                    // A prompt edited after its recorded time is shown again; a stored time
                    // earlier than modifiedDateTime compares negative and selects it, while an
                    // equal time skips it.
                    if (existingModificationDate.compareTo(promptModificationDate) < 0)
                    {
                        m_alertData = prompt;
                        break;
                    }
                } catch (Exception e) {
                    // A date that fails to parse counts as changed, so the prompt is shown rather
                    // than skipped.
                    Log.d("bfgNotificationUI", "Exception occurred parsing notification dates");
                    m_alertData = prompt;
                    break;
                }
            }
            if (null != m_alertData)
            {
                // Only the first qualifying prompt is posted; the rest are considered on a later
                // call to dataUpdated.
                bfgManager.post(m_displayAlertRunner);
            }
        }
    }

    public void _handleBrandingSequenceComplete(NSNotification notification)
    {
    	// Runs 500 ms after branding completes. It unregisters so the wait happens once, then
    	// re-runs selection, because displayAlert dropped m_alertData when it deferred.
    	final bfgNotificationUI self = this;
    	bfgManager.postDelayed( 
	    	new Runnable(){ 
				public void run() { 
				    NSNotificationCenter.defaultCenter().removeObserver(self, "BFGBRANDING_NOTIFICATION_COMPLETED", null);
				    dataUpdated(null);
				}  
			}, 500);
    }

    public void displayAlert()
    {
        if (null != m_alertData)
        {
            bfgManager mgr = bfgManager.sharedInstance();
            Activity currentActivity = mgr.getTopMostViewController();
            if (currentActivity == null){
                // With no activity to attach to, the prompt is dropped; nothing is recorded as
                // shown, so a later dataUpdated can select it again.
                m_alertData = null;
            } else if (currentActivity instanceof bfgBrandingViewController) {
                // If attempting to display while branding activity occuring then delay until branding complete
                m_alertData = null;
                // Selection is redone after branding through _handleBrandingSequenceComplete.
                NSNotificationCenter.defaultCenter().addObserver(this, "_handleBrandingSequenceComplete", "BFGBRANDING_NOTIFICATION_COMPLETED", null);
            } else if (currentActivity.isFinishing()) {
                m_alertData = null;
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                String title = (String)m_alertData.get("title");
                String message = (String)m_alertData.get("message");
                String cancelButtonTitle = (String)m_alertData.get("cancelButtonTitle");
                // Title, message and cancel button are each optional; a prompt without
                // cancelButtonTitle gets no negative button.
                if (null != title)
                {
                    builder.setTitle(title);
                }
                if (null != message)
                {
                    builder.setMessage(message);
                }
                if (null != cancelButtonTitle)
                {
                    builder.setNegativeButton(cancelButtonTitle, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The cancel button passes index 0, so alertView takes its cancel
                            // branch.
                            alertView(dialog, 0);
                        }
                    });
                }
                // otherButtonTitle maps button titles to entries that hold link and linkType.
                Hashtable<String, Object> others = (Hashtable<String, Object>)m_alertData.get("otherButtonTitle");
                if (null != others)
                {
                    Set<String> keys = others.keySet();
                    if (keys.size() > 0)
                    {
                        String[] otherStrings = new String[keys.size()];
                        keys.toArray(otherStrings);
                        // Only the first key becomes the positive button; alertView reads the link
                        // from the first key of the same table.
                        builder.setPositiveButton(otherStrings[0], new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The positive button's id is DialogInterface.BUTTON_POSITIVE,
                                // which is -1, so alertView takes its default branch.
                                alertView(dialog, id);
                            }
                        });
                    }
                }
                m_alertView = builder.create();
                m_alertView.setOwnerActivity(currentActivity);
                // The dismiss listener makes sure an outcome is recorded even when no button is
                // pressed.
                m_alertView.setOnDismissListener(this);

                // Log opening of notification button alerts.
                bfgReporting.sharedInstance().logData(26, m_alertData.get(NOTIFICATIONS_MESSAGE_ID).toString());
                NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFGRATING_NOTIFICATION_ALERT_UI_OPENED, null), 0);
                m_alertView.show();
            }
        }
    }

    private void alertView(DialogInterface dialog, int index)
    {
        String link;
        String linkType;
        Hashtable<String,String> eventparams;
        switch (index)
        {
            case 0:
                eventparams = new Hashtable<String,String>();
                eventparams.put("button", "no");
                bfgReporting.sharedInstance().logEvent("notification_shown", eventparams);
                bfgReporting.sharedInstance().logData(27, "cancel");
                break;
            default:
                link = null;
                linkType = null;
                Hashtable<String, Hashtable<String, Object>> others = (Hashtable<String, Hashtable<String, Object>>)m_alertData.get("otherButtonTitle");
                Iterator<String> it = others.keySet().iterator();
                if (it.hasNext())
                {
                    Hashtable<String, Object> entry = others.get(it.next());
                    if (null != entry)
                    {
                        link = (String)entry.get("link");
                        linkType = (String)entry.get("linkType");
                    }
                }
                if (null != link)
                {
                    // Only a linkType of "internal", in any letter case, opens the in-app browser;
                    // a missing or other type goes to navigateToURL after the session end event is
                    // set to "notification".
                    if (null != linkType && 0 == linkType.compareToIgnoreCase("internal"))
                    {
                        bfgManager.sharedInstance().showWebBrowser(link);
                    }    
                    else
                    {
                        bfgManager.sharedInstance().setSessionEndEvent("notification");
                        bfgManager.sharedInstance().navigateToURL(link, true);
                    }
                }
                eventparams = new Hashtable<String,String>();
                eventparams.put("button", "yes");
                bfgReporting.sharedInstance().logEvent("notification_shown", eventparams);
                bfgReporting.sharedInstance().logData(27, "yes");
                break;
        }
        // Cleared before the outcome is recorded, so the dismissal that follows a click finds no
        // dialog in onDismiss and is not logged a second time.
        m_alertView = null;
        Hashtable<String,Object> alreadyShown = bfgUtils.getPasteboardItem(NOTIFICATIONS_SHOWN);
        Object notificationkey = m_alertData.get(NOTIFICATIONS_MESSAGE_ID);
        Hashtable notificationInfo = null;
        Object storedInfo = alreadyShown.get(notificationkey.toString());
        if ((null != storedInfo) && (storedInfo instanceof Hashtable))
        {
            // The stored record is cloned, updated and put back, so entries under other bundle
            // keys are kept.
            notificationInfo = (Hashtable)((Hashtable)storedInfo).clone();
        }
        else
        {
            notificationInfo = new Hashtable();
        }
        boolean showOncePerUser =  bfgUtils.readBooleanFromDictionary(m_alertData, NOTIFICATIONS_SHOW_ONCE, false);
        String bundleKey =  getBundleKey(showOncePerUser);
        Object modifiedDateTime = m_alertData.get(NOTIFICATIONS_MODIFIED_TIME);
        // Storing the prompt's modification time lets dataUpdated skip the prompt until that time
        // changes.
        notificationInfo.put(bundleKey, modifiedDateTime);
        alreadyShown.remove(notificationkey.toString());
        // The record is saved under the messageId read as an integer (for example, 12 becomes
        // "12") after the old string key is removed.
        alreadyShown.put(Integer.toString(bfgUtils.readIntFromDictionary(m_alertData, NOTIFICATIONS_MESSAGE_ID, 0)), notificationInfo);
        bfgUtils.setPasteboardItem(NOTIFICATIONS_SHOWN, alreadyShown);
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFGRATING_NOTIFICATION_ALERT_UI_CLOSED, null), 0);
    }
    
    public void onDismiss (DialogInterface dialog) {
        // After a button press m_alertView is already null, so only a dismissal without a button,
        // such as Back, counts as a cancel here.
        if ((null != m_alertView) && (m_alertView == dialog))
        {
            alertView(dialog, 0);
        } 
    }
}
