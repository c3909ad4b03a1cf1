/*
 * Bridges a native text-input API to the Android soft keyboard through a hidden EditText added to
 * the activity. Native code opens and closes sessions, moves the cursor and selection, and reads
 * or replaces the buffer through the s3eIME methods. While a session is open this object sits on
 * the loader's key-listener stack, forwards key events to the view and to native code, and reports
 * text changes through bufferChanged.
 */
import android.content.Context;
import android.graphics.Canvas;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.ideaworks3d.marmalade.LoaderAPI;
import com.ideaworks3d.marmalade.LoaderActivity;

import java.io.UnsupportedEncodingException;

public class s3eIME implements View.OnKeyListener
{
    public int s3eIMEGetInt(int var)
    {
        switch(var)
        {
            case CURSOR_POS:
                // Cursor and selection positions count Java chars, so they can differ from
                // BUFFER_LEN once the text holds non-ASCII characters.
                return m_View.getSelectionStart();
            case BUFFER_LEN:
                try
                {
                    // Counts UTF-8 bytes: "héllo" has 5 characters but reports 6.
                    return s3eIMEGetBuffer().getBytes("UTF-8").length;
                }
                catch (UnsupportedEncodingException e)
                {
                    return -1;
                }
            case SELECTION_END:
                return m_View.getSelectionEnd();
            case BYPASS_IME:
                return m_Bypass?1:0;
            default:
                break;
        }
        return -1;
    }

    /**
     * Returns 0 on success, 1 for a negative value (checked first, even for an unknown var), 2 or
     * 4 for a cursor or selection end past the end, and 3 for a var that cannot be set, BUFFER_LEN
     * included.
     */
    public int s3eIMESetInt(int var, int value)
    {
        if(value < 0)
            return 1;

        switch(var)
        {
            case CURSOR_POS:
                {
                    int buffer_len = s3eIMEGetBuffer().length();
                    LoaderAPI.trace("Setting cursor position to " + value
                            + " (buffer len " + buffer_len + ")");

                    // The bound is the char length, so for "héllo" a value of 6 returns 2 although
                    // BUFFER_LEN reports 6; a value equal to the length puts the cursor after the
                    // last character.
                    if(value > buffer_len)
                    {
                        return 2;
                    }

                    m_View.clearComposingText();
                    m_View.setSelection(value);
                    return 0;
                }
            case SELECTION_END:
                if(value > s3eIMEGetBuffer().length())
                    return 4;
                
                m_View.clearComposingText();                
                // extendSelection keeps the current selection start and moves only the end, so the
                // anchor comes from an earlier CURSOR_POS.
                m_View.extendSelection(value);
                return 0;
            case BYPASS_IME:
                // Any non-zero value turns bypass on.
                m_Bypass = (value == 0      ? false : true);
                return 0;
            default:
                break;
        }

        return 3;
    }

    public String s3eIMEGetBuffer()
    {
        return m_View.getText().toString();
    }

    public boolean s3eIMESetBuffer(String data)
    {
        // setText fires onTextChanged, so during a session native code also gets bufferChanged for
        // this call; the cursor then goes to the end.
        m_View.setText(data);
        m_View.setSelection(data.length());
        return true;
    }

    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        LoaderAPI.trace("onKey = " + keyCode);
        // With bypass on, every action returns false and the event is left for other handlers;
        // otherwise down and up go to the view, then to native code as 1 or 0 while editing, and
        // the event is consumed.
        switch(event.getAction())
        {
        case KeyEvent.ACTION_DOWN:
            if(m_Bypass == true)
                return false;
            m_View.onKeyDown(keyCode, event);
            if(m_Editing == true)
                this.onKeyEventNative(keyCode, 1);    
            break;

        case KeyEvent.ACTION_UP:
            if(m_Bypass == true)
                return false;
            m_View.onKeyUp(keyCode, event);
            if(m_Editing == true)
                this.onKeyEventNative(keyCode, 0);
            break;
        default:
            if(m_Bypass == true)
                return false;
        }

        return true;
    }

    public int s3eIMEStartSession()
    {
        LoaderAPI.trace("Starting IME Session");

        // An open session returns 1 without pushing again, keeping one push per pop in
        // s3eIMEEndSession.
        if(m_Editing == true)
            return 1;

        LoaderAPI.pushKeyListener(this);

        LoaderAPI.trace("Setting up view");
        m_Editing = true;
        m_View.requestFocus();
        InputMethodManager imm = (InputMethodManager)LoaderActivity.m_Activity.
            getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(m_View, InputMethodManager.SHOW_FORCED);
        
        return 0;
    }

    public int s3eIMEEndSession()
    {
        // Pops only when a session is open; the result is 0 either way.
        if(m_Editing == true)
        {
            m_Editing = false;
            LoaderAPI.popKeyListener();
            LoaderAPI.trace("Ending IME Session");
            InputMethodManager imm = (InputMethodManager)LoaderActivity.m_Activity.
                getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(m_View.getWindowToken(), 0);
        }

        return 0;
    }

    public native boolean onKeyEventNative(int keyCode, int event);

    // s3eIME public constants
    public static final int CURSOR_POS = 0;
    public static final int BUFFER_LEN = 1;
    public static final int SELECTION_END = 2;
    public static final int BYPASS_IME = 3;

    /**
     * True from a successful s3eIMEStartSession until s3eIMEEndSession; gates native key and
     * text-change callbacks.
     */
    private boolean m_Editing;
    private boolean m_Pausing;
    private boolean m_Bypass;

    public native void bufferChanged();

    private class s3eDummyView extends EditText
    {
        private Canvas dummy;
        public s3eDummyView()
        {
            super(LoaderActivity.m_Activity);
            dummy = new Canvas();

            LoaderAPI.trace("Created s3eDummyView");

            this.setFocusable(true);
            this.setWillNotDraw(true);                

            // Multi-line text, and IME_FLAG_NO_FULLSCREEN asks the keyboard not to use its
            // fullscreen editing mode.
            int input_type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
            
            this.setRawInputType(input_type);
            this.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);          
        }

        protected void onTextChanged(CharSequence text, int start, int before, int count)
        {
            LoaderAPI.trace("COMMITED TEXT: " + getText().toString());
            if(m_Editing)
                bufferChanged();
        }

        protected void onDraw(Canvas canvas)
        {
            LoaderAPI.trace("calling onDraw with dummy");
            // Draw into an offscreen canvas so nothing of the view shows on screen
            super.onDraw(dummy);
        }

        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            // Always report a fixed, non-zero size
            setMeasuredDimension(400, 400);
        }
    }

    private s3eDummyView m_View;

    public s3eIME()
    {
        m_View = new s3eDummyView();

        RelativeLayout layout = new RelativeLayout(LoaderActivity.m_Activity);
        RelativeLayout.LayoutParams params =
            new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        // Margins of -500 pixels stretch the view past both side edges inside a full-size layout
        // added over the activity content.
        params.setMargins(-500, 0, -500, 0);
        layout.addView(m_View, params);

        LoaderAPI.trace("Added view to view hierarchy");
        LoaderActivity.m_Activity.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));

        m_Bypass = false;
    }
}
