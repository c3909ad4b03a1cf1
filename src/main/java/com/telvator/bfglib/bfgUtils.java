/*
 * Static helpers for screen class, assets and files, JSON tables kept in preferences, loosely
 * typed dictionary reads, paths, app identity, request URLs and image loading. The instance is
 * made lazily and dropped by destroy, and it serves only the screen type and the date formatter.
 * The Context is fetched again on every call, so the helpers start working as soon as bfgManager
 * has one. The screen type picks both the art suffix and the VAR_RESOLUTION value, so the images
 * requested and the images loaded are for the same size.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;

import com.google.webp.libwebpJNI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helpers shared by the library. The "bundle" is the app's assets, so bundle paths are asset
 * names. Everything that needs a Context uses bfgManager.getBaseContext() and gives its empty
 * answer while there is none.
 */
public class bfgUtils
{
	private static bfgUtils z_sharedInstance = null;

	// Dates sent by the server and local times sent to it.
	private static final String kDateFormat = "yyyy-MM-dd HH:mm:ss";
	// The shortest screen side in dp that starts each resolution type; also the type's name.
	private static final int[] kResolutionSizes = { 480, 600, 720, 800 };
	/**
	 * The single key under which each preferences file keeps its whole table as JSON text.
	 */
	private static final String PREFS_KEY = "json";

	public static void initialize()
	{
		if (z_sharedInstance == null)
		{
			z_sharedInstance = new bfgUtils();
		}
	}

	public static void destroy()
	{
		z_sharedInstance = null;
	}

	/**
	 * Calling initialize here lets the static helpers use the instance before initialize and after
	 * destroy.
	 */
	public static bfgUtils sharedInstance()
	{
		initialize();
		return z_sharedInstance;
	}

	/**
	 * Null until bfgManager has a base context, so every caller checks it.
	 */
	private static Context context()
	{
		return bfgManager.getBaseContext();
	}

	//********************************************************************************************
	// Device

	/**
	 * 0 for phones, then 1..3 for screens whose shortest side reaches 600, 720 or 800 dp.
	 */
	public int getScreenResolutionType()
	{
		Context context = context();
		int sw = (context == null) ? 0 : context.getResources().getConfiguration().smallestScreenWidthDp;
		int type = 0;
		// Counts how many thresholds after the first the width reaches. 700 dp passes 600 but not
		// 720 and gives 1, 1000 dp stops at 3, and anything under 600 dp, or no context, stays 0.
		while (type < kResolutionSizes.length - 1 && sw >= kResolutionSizes[type + 1])
			type++;
		return type;
	}

	public boolean isLandscape()
	{
		return getDeviceOrientation() == Configuration.ORIENTATION_LANDSCAPE;
	}

	public DateFormat getDateFormatterCurrentZone()
	{
		// A new formatter is made for each call, so no two threads share one. Locale.US keeps the
		// digits ASCII in any device language.
		SimpleDateFormat format = new SimpleDateFormat(kDateFormat, Locale.US);
		format.setTimeZone(TimeZone.getDefault());
		return format;
	}

	/**
	 * A Configuration.ORIENTATION_* value.
	 */
	public static int getDeviceOrientation()
	{
		Context context = context();
		// Portrait when there is no context, so isLandscape is then false.
		return (context == null) ? Configuration.ORIENTATION_PORTRAIT : context.getResources().getConfiguration().orientation;
	}

	public static boolean hasMinimumResolution(int resolutionType)
	{
		// Asking for type 1 on a 720 dp screen, which is type 2, returns true.
		return sharedInstance().getScreenResolutionType() >= resolutionType;
	}

	//********************************************************************************************
	// Files

	public static String fullPathFromBundle(String relativePath)
	{
		// Asset names are already relative to the asset root, so the path passes through
		// unchanged.
		return relativePath;
	}

	/**
	 * The whole asset, or null when it is missing.
	 */
	public static byte[] dataWithContentsOfFile(String path)
	{
		Context context = context();
		if (context == null || path == null)
			return null;
		// A missing asset makes open throw IOException and reads as null; the stream is closed
		// either way.
		try (InputStream is = context.getAssets().open(path))
		{
			return dataFromInputStream(is);
		}
		catch (IOException e)
		{
			return null;
		}
	}

	public static byte[] dataWithContentsOfExternalFile(String path)
	{
		// Takes a file-system path, not an asset name. A missing or unreadable file gives null.
		try (InputStream is = new FileInputStream(path))
		{
			return dataFromInputStream(is);
		}
		catch (IOException e)
		{
			return null;
		}
	}

	public static byte[] dataFromInputStream(InputStream is) throws IOException
	{
		// Reads to the end in 8 KB chunks. An empty stream gives an empty array, and closing the
		// stream is left to the caller.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = is.read(buffer)) != -1)
			out.write(buffer, 0, count);
		return out.toByteArray();
	}

	public static void writeDataToExternalFile(byte[] data, String path)
	{
		// Replaces any existing file; write failures are dropped without notice.
		try (FileOutputStream out = new FileOutputStream(path))
		{
			out.write(data);
		}
		catch (IOException e)
		{
		}
	}

	public static void deleteFile(String path)
	{
		new File(path).delete();
	}

	public static void deleteDirectory(File file)
	{
		// Children are deleted first, because File.delete refuses a directory that is not empty.
		// listFiles is null for a plain file, which is then simply deleted.
		File[] children = file.listFiles();
		if (children != null)
		{
			for (File child : children)
				deleteDirectory(child);
		}
		file.delete();
	}

	/**
	 * Root of the downloaded content, or null when there is no external cache.
	 */
	public static String getExternalCachePath()
	{
		Context context = context();
		// getExternalCacheDir is null while external storage is unavailable.
		File dir = (context == null) ? null : context.getExternalCacheDir();
		return (dir == null) ? null : dir.getAbsolutePath();
	}

	public static Hashtable<String, Object> loadJsonFile(String relativePath)
	{
		byte[] data = dataWithContentsOfFile(fullPathFromBundle(relativePath));
		// A missing asset gives null without any parsing.
		return (data == null) ? null : bfgSettings.readFromJSON(new String(data), null);
	}

	//********************************************************************************************
	// Preferences: each table is kept as JSON in the SharedPreferences file of its name.

	/**
	 * Stored entries are merged into current, which is returned as it is when nothing is stored.
	 */
	public static Hashtable<String, Object> readFromPrefs(Context context, String name, Hashtable<String, Object> current)
	{
		if (context == null)
			return current;
		String json = context.getSharedPreferences(name, Context.MODE_PRIVATE).getString(PREFS_KEY, null);
		return bfgSettings.readFromJSON(json, current);
	}

	public static void writeToPrefs(Context context, String name, Hashtable<String, Object> table)
	{
		if (context == null || table == null)
			return;
		SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
		editor.putString(PREFS_KEY, bfgSettings.writeToJSON(table));
		// commit writes to disk before it returns, so the table is stored once this method
		// returns.
		editor.commit();
	}

	public static Hashtable<String, Object> getPasteboardItem(String name)
	{
		return readFromPrefs(context(), name, new Hashtable<String, Object>());
	}

	public static void setPasteboardItem(String name, Hashtable<String, Object> item)
	{
		writeToPrefs(context(), name, item);
	}

	//********************************************************************************************
	// Dictionary readers: numbers may come as JSON numbers or as text.

	public static int readIntFromDictionary(Hashtable<String, Object> dict, String key, int defaultValue)
	{
		// "42" and 42 both give 42; "4x" gives the default.
		Integer value = getValueForKeyAsInt(dict, key);
		return (value == null) ? defaultValue : value.intValue();
	}

	/**
	 * 0 when the key is missing.
	 */
	public static Number readNumberFromDictionary(Hashtable<String, Object> dict, String key)
	{
		Object value = (dict == null) ? null : dict.get(key);
		// A stored Number comes back as it is, so a Double of 3.5 stays 3.5. Text goes through the
		// int reader.
		if (value instanceof Number)
			return (Number)value;
		return Integer.valueOf(readIntFromDictionary(dict, key, 0));
	}

	/**
	 * Null when the key is missing or does not hold a number.
	 */
	public static Integer getValueForKeyAsInt(Hashtable<String, Object> dict, String key)
	{
		Object value = (dict == null) ? null : dict.get(key);
		if (value instanceof Number)
			return Integer.valueOf(((Number)value).intValue());
		if (value instanceof String)
		{
			try
			{
				// The text is trimmed first, so " 12 " gives 12, while "1.5" throws and falls
				// through to null.
				return Integer.valueOf(((String)value).trim());
			}
			catch (NumberFormatException e)
			{
			}
		}
		return null;
	}

	public static boolean readBooleanFromDictionary(Hashtable<String, Object> dict, String key, boolean defaultValue)
	{
		Object value = (dict == null) ? null : dict.get(key);
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		if (value instanceof Number)
			return ((Number)value).intValue() != 0;
		if (value instanceof String)
			return stringToBoolean((String)value, defaultValue);
		return defaultValue;
	}

	/**
	 * true/yes/1 and false/no/0 in any case; anything else, null too, gives the default.
	 */
	public static boolean stringToBoolean(String value, boolean defaultValue)
	{
		if (value == null)
			return defaultValue;
		// Locale.US makes the lower-casing independent of the device language.
		String s = value.trim().toLowerCase(Locale.US);
		if (s.equals("true") || s.equals("yes") || s.equals("1"))
			return true;
		if (s.equals("false") || s.equals("no") || s.equals("0"))
			return false;
		return defaultValue;
	}

	//********************************************************************************************
	// Strings and paths

	public static String lastPathComponent(String path)
	{
		// With no slash, lastIndexOf is -1 and the whole path comes back. "a/b/c.png" gives
		// "c.png", and "dir/" gives an empty string.
		return (path == null) ? null : path.substring(path.lastIndexOf('/') + 1);
	}

	public static String stringByDeletingLastPathComponent(String path)
	{
		int slash = path.lastIndexOf('/');
		// "a/b/c" gives "a/b"; a name with no slash gives an empty string.
		return (slash < 0) ? "" : path.substring(0, slash);
	}

	/**
	 * "a/b.png" with "webp" gives "a/b.webp"; a name with no extension gets one.
	 */
	public static String changeExtension(String path, String extension)
	{
		int dot = path.lastIndexOf('.');
		// A dot before the last slash belongs to a directory, so "dir.v2/file" becomes
		// "dir.v2/file.webp".
		if (dot <= path.lastIndexOf('/'))
			dot = path.length();
		return path.substring(0, dot) + "." + extension;
	}

	/**
	 * Lower-case hex MD5 of the UTF-8 text.
	 */
	public static String calculateMD5(String text)
	{
		try
		{
			// The 16-byte digest gives 32 hex characters. & 0xFF makes a negative byte such as -1
			// print as ff.
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
				hex.append(String.format("%02x", b & 0xFF));
			return hex.toString();
		}
		catch (Exception e)
		{
			// Java requires MD5 and UTF-8 on every platform, so this only turns the checked
			// exceptions into an unchecked one.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Name patterns (base name, extension) tried before the plain name: the art made for this
	 * screen's resolution type, e.g. "icon_600.png".
	 */
	public static String[] deviceAppropriateFormats()
	{
		// A 720 dp screen gives "%s_720.%s", which formats to "icon_720.png". Type 0 uses the 480
		// suffix.
		return new String[] { "%s_" + kResolutionSizes[sharedInstance().getScreenResolutionType()] + ".%s" };
	}

	public static String getAppIdentifier()
	{
		Context context = context();
		return (context == null) ? "" : context.getPackageName();
	}

	public static String lastPartOfBundleIdentifier()
	{
		String id = getAppIdentifier();
		// Returns the text after the last dot: "a.b.game" gives "game", and an id with no dot
		// comes back whole.
		return id.substring(id.lastIndexOf('.') + 1);
	}

	public static String getAppVersion()
	{
		String version = null;
		Context context = context();
		try
		{
			// A null context or an unknown package lands in the catch and gives an empty string.
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (Exception e)
		{
		}
		return (version == null) ? "" : version;
	}

	public static String getAppDisplayName()
	{
		Context context = context();
		return (context == null) ? "" : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	/**
	 * The user's language code, e.g. "en", the key of the string tables.
	 */
	public static String userPreferredLanguage()
	{
		String language = Locale.getDefault().getLanguage();
		// The root locale has an empty language code, which falls back to English.
		return (language.length() == 0) ? "en" : language;
	}

	/**
	 * The whole language tag, e.g. "pt-BR", tried when the language code has no text; it also
	 * gives the current codes of languages that Java may name by old ones ("he" for "iw").
	 */
	public static String lookupMappedLanguage()
	{
		return Locale.getDefault().toLanguageTag();
	}

	public static String standardizedLocalTime()
	{
		return sharedInstance().getDateFormatterCurrentZone().format(new Date());
	}

	/**
	 * The id made by bfgUDIDManager, or "" before it exists.
	 */
	public static String bfgUDID()
	{
		return bfgSettings.getString(bfgSettings.BFG_SETTING_BFGUDID, "");
	}

	//********************************************************************************************
	// Images

	public static Bitmap loadImageFromZipFile(ZipLoaderVM zipFile, String filename)
	{
		return (zipFile == null) ? null : zipFile.fileAsImage(filename);
	}

	/**
	 * A downloaded file in path, PNG or WebP, wins over the bundled zip; the image is scaled by
	 * scale.
	 */
	public static Bitmap loadImageFromZipFile(ZipLoaderVM zipFile, String filename, float scale, String path)
	{
		Bitmap bitmap = null;
		if (path != null)
		{
			bitmap = loadImageFromPath(path + "/" + filename);
			// A package may hold the image as WebP instead.
			if (bitmap == null && webpSupported())
				bitmap = bfgWebp.decodeWebPFromFile(path + "/" + changeExtension(filename, "webp"));
		}
		// The zip is the last source, used when path is null or holds neither file.
		if (bitmap == null)
			bitmap = loadImageFromZipFile(zipFile, filename);
		// A scale of 1 keeps the decoded bitmap. Otherwise the sizes are rounded, so 100x50 at 1.5
		// becomes 150x75 and 3x3 at 0.5 becomes 2x2, with filtering on.
		if (bitmap != null && scale != 1.0f)
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
		return bitmap;
	}

	public static Bitmap loadImageFromPath(String path)
	{
		// A missing file gives null without decoding; decodeFile also returns null for data it
		// cannot decode.
		return new File(path).exists() ? BitmapFactory.decodeFile(path) : null;
	}

	/**
	 * A NinePatchDrawable when the image carries a compiled nine-patch chunk, else a plain
	 * BitmapDrawable. Null when the zip has no such image.
	 */
	public static Drawable loadNinePatchFromZip(ZipLoaderVM zipFile, String filename)
	{
		Bitmap bitmap = loadImageFromZipFile(zipFile, filename);
		if (bitmap == null)
			return null;
		Context context = context();
		Resources resources = (context == null) ? null : context.getResources();
		byte[] chunk = bitmap.getNinePatchChunk();
		// The chunk is checked to be a valid nine-patch before use. The empty Rect gives the
		// drawable zero padding.
		if (chunk != null && NinePatch.isNinePatchChunk(chunk))
			return new NinePatchDrawable(resources, bitmap, chunk, new Rect(), null);
		return new BitmapDrawable(resources, bitmap);
	}

	//********************************************************************************************
	// URLs

	/**
	 * Fills the VAR_ tokens that every request carries. VAR_SERVER comes from the server_domain
	 * setting and has no trailing slash; the other values are URL-encoded.
	 */
	public static String replaceURLKeywords(String url)
	{
		if (url == null)
			return null;
		// The version packs one byte per part, so 0x05010200 prints as 5.1.2.0. Using >>> keeps
		// the top byte from going negative.
		int v = bfgLibPrefix.BFGLIB_VERSION_CURRENT;
		SimpleDateFormat pst = new SimpleDateFormat(kDateFormat, Locale.US);
		// The zone follows US Pacific daylight saving, so the offset is -8 or -7 depending on the
		// season.
		pst.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
		// String.replace swaps every occurrence. The server, version, resolution and webp flag go
		// in unencoded; the rest are percent-encoded, so the timestamp's space and colons become
		// %20 and %3A.
		return url.replace("VAR_SERVER", bfgSettings.getString(bfgSettings.BFG_SETTING_SERVER, ""))
			.replace("VAR_BFG_VER", String.format(Locale.US, "%d.%d.%d.%d", v >>> 24, (v >> 16) & 0xFF, (v >> 8) & 0xFF, v & 0xFF))
			.replace("VAR_TIMESTAMP_PST", Uri.encode(pst.format(new Date())))
			.replace("VAR_LANGUAGE", Uri.encode(userPreferredLanguage()))
			.replace("VAR_BUNDLE_ID", Uri.encode(getAppIdentifier()))
			.replace("VAR_UDID", Uri.encode(bfgUDID()))
			.replace("VAR_RESOLUTION", Integer.toString(kResolutionSizes[sharedInstance().getScreenResolutionType()]))
			.replace("VAR_APP_STORE", Uri.encode(bfgSettings.getString(bfgSettings.BFG_SETTING_APP_STORE, "google")))
			.replace("VAR_BFG_USEWEBP", webpSupported() ? "yes" : "no");
	}

	/**
	 * WebP images need libwebp's native binding; without it packages are asked for in PNG.
	 */
	private static boolean webpSupported()
	{
		try
		{
			// Creating the binding throws a LinkageError, such as UnsatisfiedLinkError or
			// NoClassDefFoundError, when its class or native code cannot load. The check runs
			// again on every call.
			new libwebpJNI();
			return true;
		}
		catch (LinkageError e)
		{
			return false;
		}
	}

	/**
	 * Tags a link with the UI it was opened from ("web", or one of no/fs/pm/mg/ad).
	 */
	public static String replace_U1LINK_Keywords(String url, String uiType)
	{
		// A null uiType is written as the text "null".
		return (url == null) ? null : url.replace("VAR_U1LINK", String.valueOf(uiType));
	}
}
