package com.telvator.bfglib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;

import java.util.Hashtable;
import java.util.Vector;

/**
 *  This class is the View Controller that animates the branding images.
 *
 */
public class
bfgBrandingViewController extends Activity
                          implements View.OnClickListener,
                                     Runnable,
                                     Animation.AnimationListener
{
    //
    //  Resources loaded from the branding zip file.
    //
    private ZipLoaderVM resources;

    //  miCurrentImage is the index of the current image.
    private int     miCurrentImage;


    // UI widgets.
    private ViewGroup.LayoutParams  defaultParams;
    private ImageView               currentImage;

    private ImageView               previousImage;
    private ImageView               nextImage;
    private Button                  killbutton;

    // All images are shown for the same amount of time.
    private static final int kTimePerImage = 500;

    // All animations take the same amount of time.
    static private final int kAnimTime = 1000;

    // Translate animations - used for sliding one pane off the
    // screen, while pulling a new pane onto the screen.
    private TranslateAnimation mAnimIn ;        //the new pane slides in.
    private TranslateAnimation mAnimOut;        //the old pane slides out.

    // Handler and runnable are used for timing the display of each
    // item in the animation sequence.
    private Handler mHandler;

    //Asset info needed for branding.
    private static final String     BFGBRANDING_BRANDING_RULES    = "branding.json";
    private static final String     BFGBRANDING_RESOURCE_FILENAME = "bfgbranding_resources.zip";
    private Vector<String>          brandinglist;

    //Saved state info.
    private static final String kSavedStateCurrentImage = "kSavedStateCurrentImage";

    // Notification posted when the branding activity is destroyed.
    static public final String  BFGBRANDING_NOTIFICATION_COMPLETED    = "BFGBRANDING_NOTIFICATION_COMPLETED";

    
    //
    //  onCreate()
    //


    @Override
    public void
    onCreate( Bundle savedInstanceState)
    {
        // Starts from the first image unless a saved index is restored below.
        super.onCreate( savedInstanceState);
        miCurrentImage   = 0;

        //Restore previous state if possible.
        if( savedInstanceState != null)
        {
            // getInt returns 0 when the key is absent, so a bundle without this key also starts at
            // the first image.
            miCurrentImage = savedInstanceState.getInt( kSavedStateCurrentImage);

            //Values must be non-negative.
            if( miCurrentImage<0)
                miCurrentImage=0;
        }



        // The handler is created on the UI thread and bound to its looper, so run() and
        // updateBitmap() execute there and may touch views directly.
        this.mHandler = new Handler();
        
        
        String resourceStr = bfgUtils.fullPathFromBundle( BFGBRANDING_RESOURCE_FILENAME);
        
         resources = ZipLoaderVM.initFromZipFile( resourceStr);
        // Each rule key in branding.json maps to a dictionary whose "images" entry lists zip entry
        // names, shown in list order.
        NSObjectPathWalker     rulejson = NSObjectPathWalker.initWithDictionary( resources==null ? null : resources.objectFromJSONFile( BFGBRANDING_BRANDING_RULES));

        // Only resolution types 0 through 3 have a rule key. Any other value leaves ruleKey null, so
        // brandinglist stays null and the activity finishes without showing anything.
        int deviceSize = bfgUtils.sharedInstance().getScreenResolutionType();
        String ruleKey = null;
        
        //Pick the branding rule that applies to the current device.
        if( deviceSize == 0)
        {
            ruleKey = "480";
        }
        else if( deviceSize == 1)
        {
            ruleKey = "600";
        }
        else if( deviceSize == 2)
        {
            ruleKey = "720";
        }
        else if( deviceSize == 3)
        {
            ruleKey = "800";
        }

        if(ruleKey!=null)
        {
            Hashtable device = (Hashtable) rulejson.objectFromPath( ruleKey);
            // The "images" entry is cast to a Vector of zip entry names; this cast is unchecked.
            brandinglist = device==null ? null : (Vector<String>) device.get( "images" );
        }

        // Was everything loaded OK?
        if( resources==null||brandinglist==null)
        {
            finish();
        }
        else
        {
            // Make sure starting image is not out-of-bounds.  Not sure why this
            // would happen, but this is a nice check to make sure.
            if( miCurrentImage>brandinglist.size()-1 )
            {
                // A restored index past the end shows the last image. With an empty list this
                // gives -1, which elementAt rejects, and the catch below finishes the activity.
                miCurrentImage  = brandinglist.size() - 1;
            }

            // Start with the current image filling the whole screen.
            defaultParams = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT,
                                                        ViewGroup.LayoutParams.FILL_PARENT );
            
            try
            {
                // A null entry ends the sequence before any view is added.
                if( brandinglist.elementAt( miCurrentImage ) == null )
                {
                    finish();
                    return;
                }
                else
                {
                    Bitmap currentBitmap = bfgUtils.loadImageFromZipFile( resources, brandinglist.get( miCurrentImage ) );
                    currentImage = new ImageView( this );
                    currentImage.               setScaleType( ImageView.ScaleType.CENTER );
                    currentImage.               setImageBitmap( currentBitmap );                
                    currentImage.invalidate();
                    // Views added later stack above this one, so the full-screen button added next
                    // sits on top of it.
                    addContentView(             currentImage,   defaultParams );
                }
            }
            //Array index out of range for ..elementAt() when this occurs.
            catch ( ArrayIndexOutOfBoundsException e )
            {
                finish();
                return;
            }

            
            // Background resource 0 removes the button's background, leaving an invisible
            // full-screen target that routes any tap to onClick.
            killbutton    = new Button(this);
            killbutton.        setBackgroundResource(0);
            killbutton.        setOnClickListener( this );
            addContentView(     killbutton,    defaultParams );



            // Kick off the animations.
            this.              mHandler.postDelayed( this, kTimePerImage );
            
            // Notify bfgManager that this activity started OK.
            bfgManager.activityCreated(this);
        }
    }





    //
    // Override onResume() to let bfgManager know we resumed.
    //
    @Override
    public void
    onResume()
    {
        super.          onResume();
        bfgManager.     resume( getClass() );
    }
    
    //
    // Override onPause() to let bfgManager know we paused.
    //
    @Override
    public void
    onPause()
    {
        super.          onPause();
        bfgManager.     pause( getClass() );


    }

    //
    // Save the current state of the branding activity.
    // 
    @Override
    public void
    onSaveInstanceState( Bundle outState)
    {
        super.          onSaveInstanceState( outState);

        // Saves the index of the image on screen, so a recreated activity resumes from it instead
        // of the first image.
        outState.       putInt( kSavedStateCurrentImage, this.miCurrentImage );
    }
    
    //
    // Called when we are being destroyed.  Shutdown timers and unload assets.
    //
    @Override
    public void
    onDestroy()
    {
        super.                  onDestroy();

        // Shutdown our animation handler & runnable
        if( this.mHandler    != null )
        {
            // Dropping pending callbacks keeps a queued run() from calling updateBitmap() after
            // destruction; onClick checks for the null handler and ignores later taps.
            this.               mHandler.removeCallbacks(this);
            this.               mHandler = null;
        }
        
        // Free the zip file loader.
        if( this.resources!=null)
        {
           this.resources.destroy();
           this.resources=null;
        }

        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();

        if( nc!=null && !isChangingConfigurations())
        {
            // Posted on every destroy but a configuration change, which recreates the activity to
            // go on, including the early finish() paths in onCreate, so listeners learn branding
            // is over even when no image was shown.
            nc.postNotification( NSNotification.notificationWithName( BFGBRANDING_NOTIFICATION_COMPLETED, null), 0L);
        }
    }

    
    //
    // Notify bfgManager when the user backs out.
    //
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        bfgManager.activityFinished( getClass() );
    }


    //
    // When a translate animation is over, quickly change the
    // next image into the current image.
    //
    @Override
    public void onAnimationEnd( Animation a )
    {        
        // Only mAnimIn has this activity as listener, so this runs once per transition even though
        // two animations ran.
        mAnimIn. reset();
        mAnimOut.reset();
        
        this.    nextImage.setAnimation( null);
        this.    currentImage.setAnimation( null);
        // The outgoing view stays attached until the next updateBitmap() removes it, so it remains
        // in the layout until then.
        this.    previousImage = currentImage;
        this.    currentImage  = nextImage;
        this.    nextImage     = null;


        // Call updateBitmap() when appropriate.
        mHandler.postDelayed( this, kTimePerImage );
    }

    @Override
    public void onAnimationRepeat( Animation a )
    {
        // Do nothing.
    }

    @Override
    public void onAnimationStart( Animation a )
    {
        // Do nothing.
    }

    
    //
    // When a new pane is to be loaded, load it as a new image view and
    // start two translate animations - one to slide in the new view
    // onto the screen, the other to slide the old view out.
    //
    public void
    updateBitmap()
    {
        //Advance to the next image.
        miCurrentImage++;

        // Nothing left to show?  Shutdown this activity.
        if( miCurrentImage>=brandinglist.size() )
        {
            // Reached after the last image, and also when onClick forces the index to the list
            // size.
            complete();
        }
        else
        {
            //get rid of the prior pane.
            if( previousImage != null )
            {
                ((ViewGroup)previousImage.getParent()).removeView(previousImage);
                // Clearing the bitmap after detaching lets its memory be released along with the
                // view.
                previousImage.setImageBitmap(null);
                previousImage = null;
            }
        
            //Load in the next pane
            Bitmap nextBitmap = bfgUtils.loadImageFromZipFile( resources, brandinglist.get( miCurrentImage ) );
            nextImage = new ImageView( this );
            this.       nextImage.setScaleType( ImageView.ScaleType.CENTER );
            this.       nextImage.setImageBitmap( nextBitmap );
            this.       addContentView(nextImage, defaultParams);
        
            //because the nextView now appears BEFORE our killbutton in the view hierarchy we move the button up so it will again be above nextImage...
            ViewGroup thisparent = (ViewGroup)killbutton.getParent();
            thisparent.removeView(killbutton);
            addContentView(killbutton, defaultParams);
        
            //Slide the new pane onto the screen.
            int viewWidth   = getWindowManager().getDefaultDisplay().getWidth();
            // The incoming pane starts one display width to the right and ends in place; the
            // outgoing pane moves the same width left over the same time, so both slide together.
            this.mAnimIn        = new TranslateAnimation( viewWidth, 0, 0, 0 );
            this.mAnimIn.       setDuration( kAnimTime );
            this.mAnimIn.       setAnimationListener(this);
            this.mAnimIn.       setRepeatCount( 0 );
            this.mAnimOut       = new TranslateAnimation( 0, -viewWidth, 0, 0 );
            this.mAnimOut.      setDuration( kAnimTime );
            this.mAnimOut.      setRepeatCount( 0 );
        
            this.nextImage.     startAnimation( mAnimIn );
            this.currentImage.  startAnimation( mAnimOut );
        }
    }


    // 
    // Finishes with a fade transition and notifies bfgManager.
    // 
    public void
    complete()
    {
        // overridePendingTransition must follow finish() directly to apply the fade to this exit.
        finish();
        overridePendingTransition( android.R.anim.fade_in, 
                                   android.R.anim.fade_out );
        
        bfgManager.activityFinished( getClass() );

    }

    //If alloted time has expired, then update the pane.
    @Override
    public void
    run()
    {
        updateBitmap();
    }

    //
    // Called on any button press / screen touch.  If pressed,
    // skip to the end of the animation sequence.
    //
    @Override
    public void
    onClick( View v )
    {
        if( this.mHandler != null )
        {
            this.   mHandler.removeCallbacks(this);
            // Setting the index to the size makes the next updateBitmap() step past the end and
            // call complete(); post() runs it at once instead of after kTimePerImage.
            miCurrentImage = brandinglist.size();
            this.   mHandler.post( this );
        }
    }

}
