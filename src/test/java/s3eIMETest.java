/*
 * Drives s3eIME under Robolectric the way the engine does and checks what it answers. It covers
 * session start and end with the soft keyboard shown and hidden, the buffer and cursor queries,
 * the return codes of s3eIMESetInt and s3eIMEGetInt, and bypass mode. Each test builds a
 * LoaderActivity first, whose onCreate sets the static m_Activity. Key events go through that
 * activity's dispatchKeyEvent, which asks the top listener on LoaderAPI's stack before normal
 * handling.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import com.ideaworks3d.marmalade.LoaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class s3eIMETest
{
    @Test
    public void keyboardSessionAsTheEngineDrivesIt()
    {
        LoaderActivity activity = Robolectric.buildActivity(LoaderActivity.class).setup().get();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        s3eIME ime = new s3eIME();

        assertEquals(0, ime.s3eIMEStartSession());
        // A second start while a session is still open is expected to answer 1, not 0.
        assertEquals(1, ime.s3eIMEStartSession());
        assertTrue(shadowOf(imm).isSoftInputVisible());

        assertTrue(ime.s3eIMESetBuffer("h\u00e9llo"));
        assertEquals("h\u00e9llo", ime.s3eIMEGetBuffer());
        // 6 is the UTF-8 byte length of "héllo", since é takes two bytes, while the cursor, 5,
        // stands after its five characters.
        assertEquals(6, ime.s3eIMEGetInt(s3eIME.BUFFER_LEN));
        assertEquals(5, ime.s3eIMEGetInt(s3eIME.CURSOR_POS));

        // Keys reach native code while editing and are consumed.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));

        assertEquals(0, ime.s3eIMEEndSession());
        // Ending a session that has already ended still answers 0.
        assertEquals(0, ime.s3eIMEEndSession());
        assertFalse(shadowOf(imm).isSoftInputVisible());
        // With the session ended, the key falls through to the activity's normal handling, which
        // does not consume it.
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B)));
    }

    @Test
    public void returnCodesOfGetAndSetInt()
    {
        Robolectric.buildActivity(LoaderActivity.class).setup();
        s3eIME ime = new s3eIME();
        ime.s3eIMESetBuffer("abcd");

        assertEquals(1, ime.s3eIMESetInt(s3eIME.CURSOR_POS, -1));
        // On "abcd" a cursor of 5 lies past the end and answers 2; a negative cursor answers 1, a
        // bad selection end 4 and an unknown property 3.
        assertEquals(2, ime.s3eIMESetInt(s3eIME.CURSOR_POS, 5));
        assertEquals(4, ime.s3eIMESetInt(s3eIME.SELECTION_END, 5));
        assertEquals(3, ime.s3eIMESetInt(42, 0));
        assertEquals(-1, ime.s3eIMEGetInt(42));

        assertEquals(0, ime.s3eIMESetInt(s3eIME.CURSOR_POS, 1));
        assertEquals(0, ime.s3eIMESetInt(s3eIME.SELECTION_END, 3));
        assertEquals(1, ime.s3eIMEGetInt(s3eIME.CURSOR_POS));
        assertEquals(3, ime.s3eIMEGetInt(s3eIME.SELECTION_END));

        assertEquals(0, ime.s3eIMESetInt(s3eIME.BYPASS_IME, 1));
        assertEquals(1, ime.s3eIMEGetInt(s3eIME.BYPASS_IME));
        ime.s3eIMEStartSession();
        // In bypass mode the listener leaves the key to normal handling.
        assertFalse(LoaderActivity.m_Activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        ime.s3eIMEEndSession();
    }
}
