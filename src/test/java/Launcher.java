/*
 * The start of the game, with Robolectric as the device. It brings up the game server stand-in,
 * gives the host the state a device has (storage mounted, on WiFi), opens the game's activity
 * com.android.mybfglib as a device's launcher does (create, start, resume, window focus), idles
 * the main looper for a bounded time so the loading dialog and the startup request run, and prints
 * what it reached. The native stand-in prints the native calls and the server its requests to
 * stderr. Left out of `mvn test`; run it with
 *   mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import gameserver.GameServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class Launcher
{
    @Test
    public void start() throws Exception
    {
        // The server is started before the activity is built, so any request the game makes while
        // starting finds it listening.
        GameServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes a connected, available WiFi network the active one, so code that asks the
        // ConnectivityManager sees a device on WiFi.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // The manifest's launcher activity, by name, as a device starts it.
        Class<? extends Activity> game = Class.forName("com.android.mybfglib").asSubclass(Activity.class);
        // visible() makes the window visible and windowFocusChanged(true) delivers window focus,
        // the last steps a device performs after resume.
        Activity activity = Robolectric.buildActivity(game).create().start().resume().visible().windowFocusChanged(true).get();
        // Sixty rounds of 100 ms advance the main looper's clock by about 6 s in all. The real
        // sleep between them gives background threads, such as the server's, wall-clock time to
        // answer before the next idle runs what they posted.
        for (int i = 0; i < 60; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }

        System.out.println("activity: " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : " (resumed, focused)"));
        // Null when no dialog has been shown during the run. A dialog that was dismissed is still
        // returned and is reported as closed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("dialog: " + (dialog == null ? "none" : dialog.getClass().getSimpleName()
                + (dialog instanceof AlertDialog ? " \"" + shadowOf((AlertDialog) dialog).getMessage() + "\"" : "")
                + (dialog.isShowing() ? " showing" : " closed")));
        // Each call takes the next queued start intent, so the loop prints every screen the game
        // started and ends when the queue is empty.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; )
            System.out.println("screen started: " + started);
    }
}
