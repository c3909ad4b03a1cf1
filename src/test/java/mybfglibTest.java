/*
 * Drives the game's jobs through mybfglib the way the host starts it, each test in a simulated
 * fresh process: external storage mounted, WiFi online, AsyncTask work on its own single daemon
 * thread, and GameServer as the server. build creates the activity and registers this test as an
 * observer of three notifications, which noted appends to notes; continues turns those into a
 * sequence of cold and warm starts. shutDown stops the task thread, idles, destroys the game if
 * bfgManager still exists and clears the bfgSettings singleton by reflection, so the next test
 * reads its settings fresh. destroy installs a SecurityManager that refuses exit, which turns the
 * game's System.exit(0) into an exception.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.android.mybfglib;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgPurchase;
import com.telvator.bfglib.bfgReporting;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgStrings;

import gameserver.GameServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The game's jobs through com.android.mybfglib, started the way the host starts it. */
@RunWith(RobolectricTestRunner.class)
public class mybfglibTest
{
    private ActivityController<mybfglib> controller;
    private mybfglib game;
    private final List<String> notes = new ArrayList<String>();
    private ExecutorService tasks;

    /**
     * Called by name through the notification center, so it stays public with this signature.
     */
    public void noted(NSNotification n)
    {
        notes.add(n.getName());
    }

    @Before
    public void create() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        online(true);
        // A device starts the game in a fresh process, with an AsyncTask queue of its own.
        tasks = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        });
        // AsyncTasks run on this test's own executor, so shutDown can end them.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        build();
    }

    private void build() throws IOException
    {
        controller = Robolectric.buildActivity(mybfglib.class).create();
        game = controller.get();
        bfgSettings.set(bfgSettings.BFG_SETTING_SERVER, GameServer.start());
        // The observers are added after create, so anything posted during create is not recorded.
        for (String name : new String[] { "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", "BFGPROMODASHBOARD_NOTIFICATION_CONTINUE", "BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED" })
            NSNotificationCenter.defaultCenter().addObserver(this, "noted", name, null);
    }

    @After
    public void shutDown() throws Exception
    {
        // The process's tasks end with it: a wait is cut short and its result lands now, not in the next test.
        tasks.shutdownNow();
        // Fails the test if a task does not stop within 5 s of being interrupted.
        assertTrue(tasks.awaitTermination(5, TimeUnit.SECONDS));
        // Idling delivers now any results the stopped tasks posted, so they do not land in the
        // next test.
        shadowOf(Looper.getMainLooper()).idle();
        if (bfgManager.sharedInstance() != null)
            destroy();
        // On a device the process ends here and the settings go with it; this JVM runs on.
        Field settings = bfgSettings.class.getDeclaredField("sharedInstance");
        settings.setAccessible(true);
        // Setting the static field to null makes the next test build its settings again.
        settings.set(null, null);
    }

    private void open()
    {
        // Takes the activity through start, resume, visible and focus, which the game's first
        // resume work expects.
        controller.start().resume().visible().windowFocusChanged(true);
    }

    private void cycle()
    {
        // A background-and-back cycle without destroy, which the game treats as a later resume.
        controller.pause().stop().restart().start().resume();
    }

    /** The host's destroy; mybfglib.onDestroy ends it with System.exit(0), which is refused here. */
    private void destroy()
    {
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Every other permission is allowed, so only exit is refused, and the message carries
            // the exit status.
            @Override public void checkPermission(Permission perm) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try
        {
            // The exit is expected, and only with status 0.
            assertEquals("exit 0", assertThrows(SecurityException.class, () -> controller.pause().stop().destroy()).getMessage());
        }
        finally
        {
            // The previous manager comes back even when the assertion fails.
            System.setSecurityManager(before);
        }
    }

    private static void online(boolean on)
    {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means offline.
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException
    {
        // At most 200 rounds, each 50 ms of looper time plus 50 ms of real sleep so background
        // threads can progress, about 10 s in all.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // The final check fails the test if the condition never held.
        assertTrue(done.getAsBoolean());
    }

    /** The continue notifications and which start each was (cold, warm), in order. */
    private List<String> continues()
    {
        List<String> found = new ArrayList<String>();
        for (String name : notes)
            if (!name.equals("BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED"))
                found.add(name.endsWith("_CONTINUE") ? "cold" : "warm");
        return found;
    }

    private static String data(int index)
    {
        // Reads the reporting value stored at index, or null if nothing has been logged there.
        return bfgReporting.sharedInstance().getEventData(index);
    }

    private Intent sharedMail(Intent chooser)
    {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail sits inside the chooser as its EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    // Job 1
    @Test
    public void gameStartSetsUpTheLibraryAndShowsTheLoadingDialog()
    {
        open();
        assertTrue(bfgManager.isInitialized());
        // The game asks for sensor landscape, the store is google and the strings come from the
        // bundled files.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, game.getRequestedOrientation());
        assertEquals("google", bfgPurchase.sharedInstance().getAppstoreName());
        assertEquals("OK", bfgStrings.stringFromKey("bfgpromodashboard/ok"));
        assertEquals("Game", bfgStrings.stringFromKey("bfgpromodashboard_maintitle/maintitle"));
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The loading dialog opens on start and stays until dismissLoadDialog.
        assertEquals(" please wait while loading............", shadowOf(dialog).getMessage().toString());
        game.dismissLoadDialog();
        assertFalse(dialog.isShowing());
    }

    // Job 2
    @Test
    public void screenOffEndsTheSessionAndTheNextResumeContinues() throws Exception
    {
        open();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Screen off ends the session on a background thread; index 33 is set last among those
        // checked.
        idleUntil(() -> data(33) != null);
        assertNotNull(data(14));
        assertNotNull(data(15));
        assertNotNull(data(16));
        // Indices 14 to 16 are filled and 33 holds "FAS".
        assertEquals("FAS", data(33));

        controller.windowFocusChanged(false);
        cycle();
        // Losing focus and coming back gives one cold continue and clears index 33.
        assertEquals("[cold]", continues().toString());
        assertNull(data(33));
        // Music may resume only after the user unlocks.
        assertFalse(game.isWeCanResumeAMusic());
        controller.windowFocusChanged(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idleUntil(() -> game.isWeCanResumeAMusic());

        cycle();
        // The next plain cycle is a warm continue.
        assertEquals("[cold, warm]", continues().toString());

        // Resumed with the screen on under the keyguard: checked again after a delay, still locked, so paused.
        shadowOf((KeyguardManager) game.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        // Under the keyguard the resume first leaves 33 empty; the delayed check then finds the
        // device locked and pauses again.
        cycle();
        assertNull(data(33));
        idleUntil(() -> data(33) != null);
    }

    // Job 3
    @Test
    public void startupSettingsComeFromTheServerAndAreAnnounced() throws Exception
    {
        open();
        idleUntil(() -> notes.contains("BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED"));
        assertEquals("1", bfgSettings.getString("package_version", null));
        assertEquals("1", bfgSettings.getString("MID", null));
        assertEquals("com.android", bfgSettings.getString("app_id", null));
        // The "&" after the id makes sure the full bfgUDID value was sent.
        assertTrue(GameServer.requests.stream().anyMatch(r -> r.startsWith("GET /3/startup.php?") && r.contains("bfgudid=" + bfgSettings.getString("bfgUDID", null) + "&")));
    }

    @Test
    public void firstResumeShowsTheDashboardUnlessTheSettingsSayContinue() throws Exception
    {
        open();
        assertEquals("com.telvator.bfglib.bfgpromodashboardViewController", shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        // The game is destroyed and built again to get a second first resume.
        destroy();
        build();
        notes.clear();
        // The "paid" display type makes the first resume continue instead of showing the
        // dashboard.
        bfgSettings.set("dashboard_display_type", "paid");
        open();
        assertEquals("[cold]", continues().toString());

        // Later resumes: the run counter holds it back, then the time since the last pause.
        bfgSettings.set("dashboard_show_after_this_many_runs", 1);
        cycle();
        // The held-back resume counts dashboard_show_after_this_many_runs down from 1 to 0.
        assertEquals(0, game.getInteger("dashboard_show_after_this_many_runs", -1));
        cycle();
        bfgSettings.set("dashboard_timeout", -1);
        bfgSettings.set("dashboard_active", 0);
        cycle();
        // Each held-back or inactive resume still posts a warm continue.
        assertEquals("[cold, warm, warm, warm]", continues().toString());
        assertNull(shadowOf(game).getNextStartedActivity());
        bfgSettings.set("dashboard_active", 1);
        // With the dashboard active and the timeout past, the dashboard starts instead of a
        // continue, so the count stays at 4.
        cycle();
        assertEquals(4, continues().size());
        assertEquals("com.telvator.bfglib.bfgpromodashboardViewController", shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFirstResumeWithinTheGameContinues()
    {
        // Marks another activity as started before the first resume, which then continues instead
        // of showing the dashboard.
        bfgManager.activityStarted(Activity.class); // the game's onCreate moves on to its welcome screen
        open();
        assertEquals("[cold]", continues().toString());
    }

    // Job 10
    @Test
    public void internetCheckAlertsWhenOffline()
    {
        open();
        assertTrue(game.checkForInternetConnection(false));
        // Online, the check passes and the latest alert is still the loading dialog.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        online(false);
        // With true the message names the store; with false it names the page.
        assertFalse(game.checkForInternetConnection(true));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("No Connection", shadowOf(alert).getTitle().toString());
        assertEquals("An Internet connection is needed to reach the store. Please connect and try again.", shadowOf(alert).getMessage().toString());
        assertFalse(game.checkForInternetConnection(false));
        assertEquals("An Internet connection is needed to show this page. Please connect and try again.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    // Job 14
    @Test
    public void reportingKeepsWhatTheGameLogs()
    {
        open();
        game.logData(60, "a");
        game.logDataAppend(60, "b");
        game.logDataIncrement(61);
        game.logDataIncrement(61);
        game.logEvent("level_up");
        // Appends are joined with commas, and increments count up from nothing to "2".
        assertEquals("a,b", game.getEventData(60));
        assertEquals("2", game.getEventData(61));
    }

    // Job 15
    @Test
    public void gameReportingLandsAtItsIndicesAndReportsPurchases() throws Exception
    {
        open();
        game.logMainMenuShown();
        game.logLevelStart("one");
        game.logLevelStart("two");
        game.logPurchasePayWallShown("shop");
        game.logPurchaseSuccessful(null);
        assertEquals("1", game.getEventData(37));
        // Level starts are comma-joined at 46 and counted at 47; the paywall lands at 40 as
        // "paywall".
        assertEquals("one,two", game.getEventData(46));
        assertEquals("2", game.getEventData(47));
        assertEquals("paywall", game.getEventData(40));
        // The purchase is reported to the server for the default product and gets a 200 answer.
        idleUntil(() -> GameServer.requests.stream().anyMatch(r -> r.startsWith("GET /2/iap_notification.php?") && r.contains("id=com.android.seunlock&") && r.endsWith(" 200")));
    }

    // Job 16
    @Test
    public void settingsComeFromStoreThenDefaultFileThenDefault()
    {
        open();
        // The default file's 3600 wins over the default passed in.
        assertEquals(3600, game.getInteger("dashboard_timeout", 5));
        assertEquals("google", game.getString("app_store", null));
        assertEquals("x", game.getString("no_such_key", "x"));
        assertEquals(2.5, game.getDouble("no_such_key", 2.5), 0);
        bfgSettings.set("dashboard_timeout", 10);
        bfgSettings.set("flag", true);
        assertEquals(10L, game.getLong("dashboard_timeout", 5));
        assertTrue(game.getBoolean("flag", false));
        // Setting null removes the key, so the default comes back.
        bfgSettings.set("flag", null); // cleared
        assertFalse(game.getBoolean("flag", false));
    }

    // Job 17
    @Test
    public void playtimeIsTheStoredTimePlusThisSession()
    {
        open();
        bfgSettings.set("game_playtime", 600L);
        bfgSettings.set("session_starttime", System.currentTimeMillis() - 120000L);
        long playtime = game.currentPlaytime();
        // 600 stored seconds plus 120 in this session gives 720, with one second allowed for time
        // passing.
        assertTrue(playtime >= 720 && playtime <= 721);
        // To the background as a device sends it: the session ends on the pause, and once only.
        controller.pause();
        long stored = bfgSettings.getLong("game_playtime", 0);
        // The pause alone adds the session to the stored playtime.
        assertTrue(stored >= 720 && stored <= 721);
        controller.stop();
        // The stop after it adds nothing more.
        assertEquals(stored, bfgSettings.getLong("game_playtime", 0));
        controller.restart().start().resume();
        bfgSettings.set("session_starttime", System.currentTimeMillis() - 60000L);
        playtime = game.currentPlaytime();
        // After the resume, a session started 60 s ago adds about 60 to the stored total.
        assertTrue(playtime >= stored + 60 && playtime <= stored + 61);
    }

    // Job 18
    @Test
    public void newsletterOpensTheMailChooserAndIsRemembered()
    {
        open();
        assertFalse(game.getNewsletterSent());
        game.displayNewsletter();
        // The newsletter chooser is started for a result, unlike sendEMail's.
        Intent mail = sharedMail(shadowOf(game).getNextStartedActivityForResult().intent);
        assertArrayEquals(new String[] { "newsletter@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Sign me up for the newsletter", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Please add me to the newsletter for android. (" + bfgSettings.getString("bfgUDID", null) + ")", mail.getStringExtra(Intent.EXTRA_TEXT));
        // Index 28 records that the newsletter was shown.
        assertEquals("1", game.getEventData(28));
        assertTrue(game.getNewsletterSent());
        game.setNewsletterSent(false);
        assertFalse(game.getNewsletterSent());
    }

    // Job 19
    @Test
    public void sendEMailOpensTheMailChooser()
    {
        open();
        game.sendEMail("friend@example.com", "Hi", "<b>Come</b> and play");
        Intent mail = sharedMail(shadowOf(game).getNextStartedActivity());
        assertArrayEquals(new String[] { "friend@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // HTML tags are stripped from the body.
        assertEquals("Come and play", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
    }

    // Job 24
    @Test
    public void shutdownCleansUpBeforeTheProcessExit()
    {
        open();
        destroy();
        // After destroy the manager and notification center are gone, and asking bfgPurchase for
        // its instance throws.
        assertNull(bfgManager.sharedInstance());
        assertFalse(bfgManager.isInitialized());
        assertNull(NSNotificationCenter.defaultCenter());
        assertThrows(IllegalStateException.class, () -> bfgPurchase.sharedInstance());
    }
}
