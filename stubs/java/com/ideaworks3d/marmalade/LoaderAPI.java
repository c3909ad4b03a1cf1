/*
 * Stand-in for the Marmalade engine's LoaderAPI (the engine is not rebuilt here): trace logging
 * and the stack of key listeners whose top receives LoaderActivity's key events.
 */
package com.ideaworks3d.marmalade;

import android.util.Log;
import android.view.View;

import java.util.ArrayDeque;

public class LoaderAPI
{
    private static final ArrayDeque<View.OnKeyListener> s_KeyListeners = new ArrayDeque<View.OnKeyListener>();

    public static void trace(String message)
    {
        Log.d("LoaderAPI", message);
    }

    public static void pushKeyListener(View.OnKeyListener listener)
    {
        s_KeyListeners.push(listener);
    }

    public static void popKeyListener()
    {
        s_KeyListeners.poll();
    }

    static View.OnKeyListener topKeyListener()
    {
        return s_KeyListeners.peek();
    }
}
