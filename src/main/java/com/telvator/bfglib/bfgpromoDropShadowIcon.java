/*
 * Promo icon button that renders a bitmap into rounded-rectangle normal and pressed images,
 * optionally with a drop shadow. initializeWithData fills the title, link, identifier, order and
 * bitmap from an ad record and rejects unreleased games and the running app. The setters that
 * change the bitmap, size or corner radius call setup, which rebuilds both images and installs
 * them as a state list. Shadow, corner and pad settings are read only inside setup, so changing
 * them takes effect on the next rebuild.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.Log;
import android.widget.ImageButton;

import java.util.Date;
import java.util.Hashtable;

class bfgpromoDropShadowIcon extends ImageButton
{
	private int mOrder;
	private String mTitle;
	private String mUrl;
	private String mIdentifier;

	private int mWidth;
	private int mHeight;
	private Bitmap mDownSrc;
	private Bitmap mBitmap;
	private Bitmap mNormalBitmap;
	private Bitmap mDownBitmap;

	/**
	 * Pad modes choose which axes get extra space on the side opposite the shadow offset, so the
	 * image sits centred; PAD_WIDTH is the default.
	 */
	private static final int PAD_NONE = 0;
	private static final int PAD_WIDTH = 1;
	private static final int PAD_HEIGHT = 2;
	static final int PAD_BOTH = 3;
	private int mPadMode = PAD_WIDTH;

	private float mBlurRadius = 4.0f;
	private float mBlurDeltaX = 2.0f;
	private float mBlurDeltaY = 2.0f;
	private int mBlurColor = 0x7f000000;
	private float mCornerRadius = 8.0f;
	private boolean mHasDropShadow;
	private boolean mHasDownState;

	/**
	 * Shadow and pressed image start on, and the button background and padding are removed so only
	 * the drawn images show.
	 */
	bfgpromoDropShadowIcon(int width, int height, Context context, Bitmap src)
	{
		super(context);
		mWidth = width;
		mHeight = height;
		mBitmap = src;
		mHasDropShadow = true;
		mHasDownState = true;
		setBackgroundResource(0);
		setPadding(0, 0, 0, 0);
	}

	public bfgpromoDropShadowIcon(Context ctx)
	{
		super(ctx);
		mHasDropShadow = true;
		mHasDownState = true;
		setBackgroundResource(0);
		setPadding(0, 0, 0, 0);
	}

	public bfgpromoDropShadowIcon(Context context, int width, int height)
	{
		this(width, height, context, null);
	}

	public void setPadMode(int mode)
	{
		mPadMode = mode;
	}

	/**
	 * Returns null when the release date is in the future or the identifier matches the running
	 * app. A release date that fails to parse counts as released.
	 */
	public bfgpromoDropShadowIcon initializeWithData(Hashtable<String, Object> adData)
	{
		mBitmap = null;
		if (adData.get("released_datetime") != null)
		{
			Date releaseDate = null;
			Date checkDate = null;
			String checkDateString = (String)adData.get("released_datetime");
			if (checkDateString != null )
			{
				try
				{
					releaseDate = bfgUtils.sharedInstance().getDateFormatterCurrentZone().parse(checkDateString);
				}
				catch (Exception e)
				{
				}
			}

			// not released yet
			checkDate = new Date();
			if ((releaseDate != null) && ((checkDate.compareTo(releaseDate)) < 0))
			{
				return null;
			}
		}

		// load the object's bitmap
		mBitmap = bfgIconManager.sharedInstance().loadImage((String)adData.get("icon"));

		Object order_id = adData.get("order");
		// The order value may be any object, but its text must parse as an integer, otherwise
		// Integer.valueOf throws.
		if (order_id != null)
			mOrder = Integer.valueOf(order_id.toString()).intValue();

		mTitle = (String)adData.get("name");
		mUrl = (String)adData.get("appstore_url");
		mIdentifier = (String)adData.get("identifier");
		String curId = bfgUtils.getAppIdentifier();

		// this is the current game, so it is not shown
		if (getIdentifier().compareTo(curId) == 0)
		{
			return null;
		}

		// A size of 0 falls back to the bitmap's own size.
		if (mWidth == 0)
			mWidth = mBitmap.getWidth();
		if (mHeight == 0)
			mHeight = mBitmap.getHeight();

		setImageBitmap(mBitmap, mWidth, mHeight);
		return this;
	}

	public void setDropShadowParams(float blurRadius, float blurDeltaX, float blurDeltaY, int blurColor)
	{
		mHasDropShadow = true;
		mBlurRadius = blurRadius;
		mBlurDeltaX = blurDeltaX;
		mBlurDeltaY = blurDeltaY;
		mBlurColor = blurColor;
	}

	/**
	 * Passing true keeps the shadow params. For false, setDropShadowParams sets the flag back to
	 * true, so false only takes effect through the zero radius, offsets and colour.
	 */
	public void setHasDropShadow(boolean shouldHaveDropShadow)
	{
		mHasDropShadow = shouldHaveDropShadow;
		if (!shouldHaveDropShadow)
			setDropShadowParams(0,0,0,0);
	}

	public void setCornerRadius(float radius)
	{
		mCornerRadius = radius;
	}

	public void disableDownState()
	{
		mHasDownState = false;
	}

	public void setImageBitmap(Bitmap bitmap, int width, int height)
	{
		mBitmap = bitmap;
		mWidth = width;
		mHeight = height;
		setup();
	}

	public void resizeBitmap(int width, int height)
	{
		mWidth = width;
		mHeight = height;
		// Without a bitmap, only the size is stored for a later setup.
		if (mBitmap != null)
			setup();
	}

	public void setImageBitmap(Bitmap src, Bitmap down, int width, int height)
	{
		mBitmap = src;
		mDownSrc = down;
		mWidth = width;
		mHeight = height;
		setup();
	}

	@Override public void setImageBitmap(Bitmap src)
	{
		// Only rebuild when the bitmap changes
		if (src != mBitmap)
		{
			mBitmap = src;
			setup();
		}
	}

	public void setup()
	{
		// Safety-check: Make sure we got a valid bitmap
		if (mBitmap == null)
		{
			Log.d("bfgpromoDropShadowIcon", "Bitmap is null, cannot continue drawing.");
			return;
		}

		Paint paint = new Paint();
		// Canvas for direct drawing
		Canvas canvas;
		// Canvas for mDownState drawing (may be unused if mHasDownState is false)
		Canvas downCanvas = null;
		// Calculate the size of the canvas we'll need
		int canvasWidth = (int)(mWidth + (mBlurRadius * 2) + Math.max(0, Math.abs(mBlurDeltaX) - mBlurRadius));
		int canvasHeight = (int)(mHeight + (mBlurRadius * 2) + Math.max(0, Math.abs(mBlurDeltaY) - mBlurRadius));
		// Example with width 100, blur radius 4 and offset 2: canvas width 108, xPadA 2 (space
		// left of the shape), xPadOffset 6 (space right), xPadB 4. In PAD_WIDTH the bitmap is 112
		// wide and the shape moves to x 6, leaving 6 on each side.
		float xPadA = Math.max(0, mBlurRadius - mBlurDeltaX);
		float yPadA = Math.max(0, mBlurRadius - mBlurDeltaY);
		float xPadOffset = (canvasWidth - (mWidth + xPadA));
		float xPadB = Math.abs(xPadA - xPadOffset);
		// Axes not chosen by the pad mode get no extra space.
		if ((mPadMode == PAD_NONE) || (mPadMode == PAD_HEIGHT))
			xPadB = 0;
		float yPadOffset = (canvasHeight - (mHeight + yPadA));
		float yPadB = Math.abs(yPadA - yPadOffset);
		if ((mPadMode == PAD_NONE) || (mPadMode == PAD_WIDTH))
			yPadB = 0;
		mNormalBitmap = Bitmap.createBitmap((int)(canvasWidth + xPadB), (int)(canvasHeight + yPadB), Bitmap.Config.ARGB_8888);

		// Draw the drop-shadow into the normal mState bitmap
		canvas = new Canvas(mNormalBitmap);
		float translateX = xPadA;
		float translateY = yPadA;
		// Extra space goes on the left only when the right side was larger, which moves the shape
		// toward the centre.
		if ((xPadOffset > xPadA) && ((mPadMode == PAD_BOTH) || (mPadMode == PAD_WIDTH)))
			translateX += xPadB;
		if ((yPadOffset > yPadA) && ((mPadMode == PAD_BOTH) || (mPadMode == PAD_HEIGHT)))
			translateY += yPadB;
		canvas.translate(translateX, translateY);

		if (mHasDownState)
		{
			// Draw the drop-shadow into the mDownState bitmap
			mDownBitmap = Bitmap.createBitmap((int)(canvasWidth + xPadB), (int)(canvasHeight + yPadB), Bitmap.Config.ARGB_8888);
			downCanvas = new Canvas(mDownBitmap);
			downCanvas.translate(translateX, translateY);
		}

		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		paint.setStrokeWidth(0);
		paint.setColor(0x00ffffff);

		float cr = mCornerRadius;
		RoundRectShape rr = new RoundRectShape(new float[]{cr, cr, cr, cr, cr, cr, cr, cr}, null, null);
		// These factors map the source bitmap onto mWidth by mHeight; a 200-pixel-wide source
		// drawn at width 100 gives 0.5.
		float scaleWidth = (float)mWidth / (float)mBitmap.getWidth();
		float scaleHeight = (float)mHeight / (float)mBitmap.getHeight();

		if (mHasDropShadow)
		{
			paint.setShadowLayer(mBlurRadius, mBlurDeltaX, mBlurDeltaY, mBlurColor);

			rr.resize(mWidth, mHeight);
			rr.draw(canvas, paint);
			if (mHasDownState)
				rr.draw(downCanvas, paint);
		}

		// Resetting drops the shadow layer, so the icon itself is drawn without one.
		paint.reset();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);

		// Draw the normal state
		canvas.scale(scaleWidth, scaleHeight);
		canvas.drawBitmap(mBitmap, 0, 0, paint);

		// Use a StateListDrawable so we can click on the icon and have it look clicked
		StateListDrawable backgroundDrawable = new StateListDrawable();
		BitmapDrawable down = null;
		if (mHasDownState)
		{
			// Draw the mDownState state
			downCanvas.scale(scaleWidth, scaleHeight);
			if (mDownSrc == null)
			{
				// Without a separate down image, darken the normal one
				paint.setColorFilter(new LightingColorFilter(0xFF7F7F7F, 0));
				// The lighting filter multiplies each colour channel by 0x7F out of 0xFF, roughly
				// halving its brightness.
				downCanvas.drawBitmap(mBitmap, 0, 0, paint);
			}
			else
				downCanvas.drawBitmap(mDownSrc, 0, 0, paint);

			// And update drawable
			down = new BitmapDrawable(getContext().getResources(), mDownBitmap);
			backgroundDrawable.addState(new int[]{android.R.attr.state_pressed}, down);
		}

		BitmapDrawable normal = new BitmapDrawable(getContext().getResources(), mNormalBitmap);
		// A state list uses the first entry whose states all match, so a pressed view takes the
		// pressed entry above and any other enabled view takes the normal image. down is null when
		// the pressed image is off.
		backgroundDrawable.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_focused}, down);
		backgroundDrawable.addState(new int[]{android.R.attr.state_enabled}, normal);
		setImageDrawable(backgroundDrawable);
	}

	public String getTitle()
	{
		return mTitle;
	}

	public String getUrl()
	{
		return mUrl;
	}

	public void setUrl(String url)
	{
		mUrl = url;
	}

	public String getIdentifier()
	{
		return mIdentifier;
	}

	public int getOrder()
	{
		return mOrder;
	}

	public void setDimensions(int width, int height)
	{
		// Rebuilds only when the size changes or no normal image exists yet, so repeated calls
		// with the same size skip the bitmap work.
		if ((width != mWidth) || (height != mHeight) || (mNormalBitmap == null))
		{
			mWidth = width;
			mHeight = height;
			setup();
		}
	}

	public void setDimensions(int width, int height, float cornerRadius)
	{
		if ((width != mWidth) || (height != mHeight) || (cornerRadius != mCornerRadius) || (mNormalBitmap == null))
		{
			mCornerRadius = cornerRadius;
			mWidth = width;
			mHeight = height;
			setup();
		}
	}

}
