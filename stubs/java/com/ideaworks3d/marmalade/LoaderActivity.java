/*
 * Stand-in for the Marmalade engine's LoaderActivity (the engine is not rebuilt here): only the
 * members the project calls. It keeps the running activity in m_Activity, loads the game's native
 * library as the engine's loader does (here the stand-in built from stubs/native/game.c) and hands
 * key events to the top listener of LoaderAPI's stack.
 */
package com.ideaworks3d.marmalade;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

public class LoaderActivity extends Activity
{
    public static LoaderActivity m_Activity;

    private boolean m_IgnoreFocusLoss;

    static
    {
        try
        {
            System.loadLibrary("game");
        }
        catch (UnsatisfiedLinkError e)
        {
            LoaderAPI.trace("game library not loaded: " + e.getMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        m_Activity = this;
        super.onCreate(savedInstanceState);
    }

    public void setIgnoreFocusLoss(boolean ignore)
    {
        m_IgnoreFocusLoss = ignore;
        LoaderAPI.trace("setIgnoreFocusLoss " + ignore);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        View.OnKeyListener listener = LoaderAPI.topKeyListener();
        if (listener != null && listener.onKey(getWindow().getDecorView(), event.getKeyCode(), event))
            return true;
        return super.dispatchKeyEvent(event);
    }
}
