/*
 * Receives system broadcasts and passes screen-off and user-present intents, unchanged, to the
 * onReceive of the shared mybfglib instance; it ignores other actions.
 */
package com.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class myReceiver extends BroadcastReceiver 
{
    /**
     * Forwards screen-off and user-present broadcasts to the shared
     *    library instance, if there is one.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
        {
            Log.v("myBfgLib", "Received:  ACTION_SCREEN_OFF");
            // Looked up on each broadcast and not cached, so an instance created or dropped later
            // is picked up.
            mybfglib lib = mybfglib.GetSharedInstance();
            if (lib != null)
            {
                lib.onReceive(context, intent);
            }
        }
        else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT))
        {
            Log.v("myBfgLib", "Received: ACTION_USER_PRESENT");
            mybfglib lib = mybfglib.GetSharedInstance();
            if (lib != null)
            {
                lib.onReceive(context, intent);
            }
        }
    }
}
