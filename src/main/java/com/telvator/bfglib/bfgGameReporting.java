/*
 * Turns game events into calls on the shared bfgReporting instance: it bumps a numbered counter,
 * appends a name to a numbered entry, or sends a named event with parameters. One lazily created
 * instance keeps the last purchase location. The main-menu and paywall purchase methods set that
 * location, and each successful purchase reports it. Those screens must therefore be logged before
 * the purchase, or the location reported is "undefined". A successful purchase is also forwarded
 * to bfgPurchase before it is logged.
 */
package com.telvator.bfglib;

import java.util.Hashtable;

public class bfgGameReporting {

    /**
     * Created on the first sharedInstance call; nothing in this class resets it.
     */
    private static bfgGameReporting instance = null;

    /**
     * Holds "undefined", "main" or "paywall"; both logPurchaseSuccessful overloads read it.
     */
    private String m_purchaseLocation;

    public static bfgGameReporting sharedInstance()
    {
        if (null == instance) {
            instance = new bfgGameReporting();
            // Set to "undefined" at creation, so a purchase logged before any purchase screen
            // still reports a location.
            instance.m_purchaseLocation = "undefined";
        }
        return instance;
    }

    /**
     * Values accepted by logIAPButtonTapped; each one maps to the button string sent with the
     * event.
     */
    public static final int BFG_PURCHASE_BUTTON_BUY = 0;
    public static final int BFG_PURCHASE_BUTTON_RESTORE = 1;
    public static final int BFG_PURCHASE_BUTTON_LATER = 2;
    public static final int BFG_PURCHASE_BUTTON_CLOSE = 3;

    public void logMainMenuShown()
    {
        bfgReporting.sharedInstance().logDataIncrement(37);
    }
    public void logRateMainMenuCanceled()
    {
        bfgReporting.sharedInstance().logDataIncrement(38);
    }
    public void logOptionsShown()
    {
        bfgReporting.sharedInstance().logDataIncrement(39);
    }
    public void logPurchaseSuccessful()
    {
        bfgPurchase.sharedInstance().reportPurchaseCompletedSuccessfully();
        bfgReporting.sharedInstance().logData(40, m_purchaseLocation);
    }
    public void logPurchaseSuccessful(String product_id)
    {
        bfgPurchase.sharedInstance().reportPurchaseCompletedSuccessfully(product_id);
        bfgReporting.sharedInstance().logData(40, m_purchaseLocation);
    }
    public void logPurchaseMainMenuShown()
    {
        // Written through the static instance, which is the same object when callers use
        // sharedInstance.
        instance.m_purchaseLocation = "main";
        bfgReporting.sharedInstance().logDataIncrement(41);
    }
    public void logPurchasePayWallShown(String purchasePoint)
    {
        // The location is recorded first; the purchase point is then appended to one entry and
        // stored in another, alongside a counter increment.
        instance.m_purchaseLocation = "paywall";
        bfgReporting.sharedInstance().logDataAppend(42, purchasePoint);
        bfgReporting.sharedInstance().logDataIncrement(43);
        bfgReporting.sharedInstance().logData(44, purchasePoint);
    }
    public void logLevelStart(String levelName)
    {
        // The level, mini-game and achievement methods share one pattern: append the name to one
        // numbered entry, then increment its paired counter.
        bfgReporting.sharedInstance().logDataAppend(46, levelName);
        bfgReporting.sharedInstance().logDataIncrement(47);
    }
    public void logLevelFinished(String levelName)
    {
        bfgReporting.sharedInstance().logDataAppend(48, levelName);
        bfgReporting.sharedInstance().logDataIncrement(49);
    }
    public void logMiniGameStart(String miniGameName)
    {
        bfgReporting.sharedInstance().logDataAppend(50, miniGameName);
        bfgReporting.sharedInstance().logDataIncrement(51);
    }
    public void logMiniGameSkipped(String miniGameName)
    {
        bfgReporting.sharedInstance().logDataAppend(54, miniGameName);
        bfgReporting.sharedInstance().logDataIncrement(55);
    }
    public void logMiniGameFinished(String miniGameName)
    {
        bfgReporting.sharedInstance().logDataAppend(52, miniGameName);
        bfgReporting.sharedInstance().logDataIncrement(53);
    }
    public void logAchievementEarned(String achievementName)
    {
        bfgReporting.sharedInstance().logDataAppend(56, achievementName);
        bfgReporting.sharedInstance().logDataIncrement(57);
    }
    // Other Events
    public void logTellAFriendTapped()
    {
        bfgReporting.sharedInstance().logEvent("tellfriend_btn_tapped");
    }
    public void logIAPButtonTapped(int button_type)
    {
        // Any value outside the four constants leaves an empty string, which is still sent; for
        // example, 7 produces {"button": ""}.
        String button = "";
        switch (button_type)
        {
            case BFG_PURCHASE_BUTTON_BUY: button = "buy"; break;
            case BFG_PURCHASE_BUTTON_RESTORE: button = "restore"; break;
            case BFG_PURCHASE_BUTTON_LATER: button = "later"; break;
            case BFG_PURCHASE_BUTTON_CLOSE: button = "close"; break;
            default: break;
        }
        Hashtable<String,String> eventparams = new Hashtable<String,String>();
        eventparams.put("button", button);
        bfgReporting.sharedInstance().logEvent("IAP_btn_tapped", eventparams);
    }
    public void logGameCompleted()
    {
        bfgReporting.sharedInstance().logDataIncrement(45);
    }
}
