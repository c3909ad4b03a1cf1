/*
 * Keeps the library's settings in one process-wide key/value table behind static accessors, and
 * converts between JSON text and nested Hashtable/Vector structures. initialize() must run first:
 * it builds the shared instance, restores saved values from Android shared preferences under
 * "bfglib_settings", and subscribes to the app pause and stop notifications, which write the table
 * back. Until then, and after destroy(), getters return their defaults or null and set() does
 * nothing. Bundled JSON defaults fill only keys that have no value yet, and each set() posts
 * NOTIFICATION_BFGSETTING_CHANGED.
 */
package com.telvator.bfglib;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class bfgSettings {

	private static final String TAG = "bfgSettings";
	private static final String BFGLIB_PREFERENCES = "bfglib_settings";
	private static bfgSettings sharedInstance = null;

	/**
	 * Posted by set() on every add, replace or clear, but not when loadDefaults() fills keys from
	 * a file.
	 */
	public static final String NOTIFICATION_BFGSETTING_CHANGED = "NOTIFICATION_BFGSETTING_CHANGED";

	public static final String BFG_SETTING_SERVER = "server_domain";
	public static final String BFG_SETTING_SESSION_STARTTIME = "session_starttime";
	public static final String BFG_SETTING_SESSION_PLAYTIME = "game_playtime";
	public static final String BFG_SETTING_MID = "MID";
	public static final String BFG_SETTING_DEFAULT_IAP_APPID = "iap_default_product_id";
	public static final String BFG_SETTING_WEEKLY_SPECIALS = "weekly_specials";
	public static final String BFG_SETTING_APP_STORE = "app_store";
	public static final String BFG_SETTING_SESSION_ID = "session_id";
	public static final String BFG_SETTING_STARTUP_PACKAGE_VER = "package_version";
	public static final String BFG_SETTING_REVIEW_URL = "review_url";
	public static final String BFG_SETTING_AD_URL = "ad_url";
	public static final String BFG_SETTING_ICON_URL = "icon_url";
	public static final String BFG_SETTING_RATING_URL = "rating_url";
    public static final String BFG_SETTING_BFGUDID = "bfgUDID";
    public static final String BFG_SETTING_APPLE_APP_ID = "app_id";
    public static final String BFG_SETTING_NOTIFICATION_PROMPTS = "prompts";

	// Promo Dashboard Settings here.
	public static final String BFGPROMODASHBOARD_SETTING_ENABLED = "dashboard_active";
	public static final String BFGPROMODASHBOARD_SETTING_TIMEOUT = "dashboard_timeout";
	public static final String BFGPROMODASHBOARD_SETTING_DISPLAY_TYPE = "dashboard_display_type";
	public static final String BFGPROMODASHBOARD_SETTING_SKINNED = "dashboard_skinned";
	public static final String BFGPROMODASHBOARD_SETTING_TRIGGER_COUNTDOWN = "dashboard_show_after_this_many_runs";
	public static final String BFGSETTING_AMZN_USERID = "iap_amzn_user_id";
	public static final String BFGSETTING_NEWSLETTER_SENT = "newsletter_subscribed";
	
	/**
	 * Runs on the "bfg_app_pause" and "bfg_app_stop" notifications registered in initialize(); it
	 * saves the shared instance rather than this one.
	 */
	public void notificationResignation(NSNotification notification)
	{
		if(sharedInstance != null)
		{
			sharedInstance.saveToPrefs();
		}
	}
	
	/**
	 * Values are the types produced by the JSON parsing below (strings, numbers, booleans,
	 * Hashtable for objects, Vector for arrays) or whatever set() stores. Hashtable cannot hold
	 * null values, which is why clearing a setting removes its key.
	 */
	private Hashtable<String, Object> _settings;

	/**
	 * Only the first call builds the instance. Later calls do nothing until destroy().
	 */
	public static void initialize()
	{
		if(sharedInstance == null)
		{
			sharedInstance = new bfgSettings();
			if(sharedInstance != null)
			{
				// The table must exist before loadFromPrefs(), which hands it to
				// bfgUtils.readFromPrefs and keeps what that returns.
				sharedInstance._settings = new Hashtable<String, Object>();

				// Restore any saved settings from SharedPreferences.
				sharedInstance.loadFromPrefs();
				// Saving on both pause and stop lets changes made through set() reach storage
				// without an explicit write().
				NSNotificationCenter.defaultCenter().addObserver(sharedInstance, "notificationResignation", "bfg_app_pause", null);
				NSNotificationCenter.defaultCenter().addObserver(sharedInstance, "notificationResignation", "bfg_app_stop", null);
			}
		}
	}

	/**
	 * Unregisters and drops the instance without saving, so changes since the last write() or
	 * pause/stop save are not kept; a later initialize() rebuilds from preferences.
	 */
	public static void destroy()
	{
		if(sharedInstance != null) {
			NSNotificationCenter.defaultCenter().removeObserver(sharedInstance);
			sharedInstance = null;
		}
	}

	private static bfgSettings getSharedInstance()
	{
		return sharedInstance;
	}

	/**
	 * Ignored before initialize(). Calling it again leaves keys that already have values as they
	 * are.
	 */
	public static void loadDefaultFile(String relativePath)
	{
		bfgSettings instance = getSharedInstance();
		if(instance != null)
		{
			instance.loadDefaults(relativePath);
		}
	}

	// Save settings to local storage
	public static void write() 
	{
		bfgSettings instance = getSharedInstance();
		if(instance != null)
		{
			instance.saveToPrefs();
		}
	}

	// The "set" method allows adding, replacing or clearing a setting.
	// Set the value to null to clear it out of the dictionary
	public static void set(String key, Object value)
	{
		// If you change the value, make sure to notify others through notification register/dispatch
		bfgSettings instance = getSharedInstance();
		if(instance != null)
		{
			// A null value becomes a removal because Hashtable rejects null.
			if(value != null)
			{
				instance._settings.put(key, value);
			}
			else
			{
				instance._settings.remove(key);
			}

			// Listeners receive the changed key under "key" and its new value under "value"; a
			// cleared setting has no "value" entry.
			Hashtable<String, Object> objHash = new Hashtable<String, Object>();
			objHash.put("key", key);
			if(value != null)
			{
				objHash.put("value", value);
			}

			NSNotification msg = NSNotification.notificationWithName(NOTIFICATION_BFGSETTING_CHANGED, objHash);
			if(NSNotificationCenter.defaultCenter() != null)
			{
				NSNotificationCenter.defaultCenter().postNotification(msg, 0L);
			}
		}
	}

	public static Object get(String key) 
	{
		Object obj = null;

		bfgSettings instance = getSharedInstance();
		if(instance != null)
		{
			obj = instance._settings.get(key);
		}

		return obj;
	}

	public static Object get(String key, Object defaultValue)
	{
		Object obj = null;

		bfgSettings instance = getSharedInstance();
		if(instance != null)
		{
			obj = instance._settings.get(key);
		}
		if(obj == null)
		{
			obj = defaultValue;
		}

		return obj;
	}

	/**
	 * Accepts text or any Number, so a stored "5" and 5 both give 5, and a Double 2.9 gives 2
	 * through intValue(). The default applies only when the key is missing or holds another type,
	 * such as a Boolean.
	 */
	public static int getInteger(String key, int defaultValue)
	{
		Object value = get(key);
		if(value instanceof String)
		{
			return Integer.valueOf((String)value);
		}
		else if(value instanceof Number)
		{
			return ((Number)value).intValue();
		}
		return defaultValue;
	}
	
	/**
	 * Same rules as getInteger(), widened to long: a stored "1500" gives 1500L.
	 */
	public static long getLong(String key, long defaultValue)
	{
		Object value = get(key);
		if(value instanceof String)
		{
			return Long.valueOf((String)value);
		}
		else if(value instanceof Number)
		{
			return ((Number)value).longValue();
		}
		return defaultValue;
	}
	
	public static String getString(String key, String defaultValue)
	{
		Object obj = get(key);
		if(obj != null)
		{
			return obj.toString();
		}
		else
		{
			return defaultValue;
		}
	}
	
	/**
	 * Unlike the other typed getters, this reads the raw table through
	 * bfgUtils.readBooleanFromDictionary, so how text values such as "true" are read depends on
	 * that helper.
	 */
	public static boolean getBoolean(String key, boolean defaultValue)
	{
		boolean flag = defaultValue;
		bfgSettings instance = getSharedInstance();
		if(instance != null)
		{
			flag = bfgUtils.readBooleanFromDictionary(instance._settings, key, defaultValue);
		}
		return flag;
	}
	
	/**
	 * Same rules as getInteger(), using Double.valueOf for text: "0.5" gives 0.5.
	 */
	public static double getDouble(String key, double defaultValue)
	{
		Object value = get(key);
		if(value instanceof String)
		{
			return Double.valueOf((String)value);
		}
		else if(value instanceof Number)
		{
			return ((Number)value).doubleValue();
		}
		return defaultValue;
	}
	
	/**
	 * Returns the stored Vector itself, so changing it changes the setting without any change
	 * notification. Only the container type is checked, not the element type.
	 */
	@SuppressWarnings("unchecked")
	public static Vector<String> getStringVector(String key, Vector<String> defaultValue)
	{
		Object obj = get(key);
		if(null != obj && obj instanceof Vector<?>)
		{
			return (Vector<String>)obj;
		}
		return defaultValue;
	}

	@SuppressWarnings("unchecked")
	public static Vector<Hashtable<String, Object>> getDictionaryArray(String key, Vector<Hashtable<String, Object>> defaultValue)
	{
		Object obj = get(key);
		if(null != obj && obj instanceof Vector<?>)
		{
			Vector<Hashtable<String, Object>> vec = (Vector<Hashtable<String, Object>>)obj;
			// An empty Vector cannot be typed and yields defaultValue. Otherwise only the first
			// element is checked.
			boolean isARRAY_OF_DICTIONARIES = (vec.size() > 0 && (vec.elementAt(0) instanceof Hashtable<?, ?>));
			if(isARRAY_OF_DICTIONARIES)
			{
				return vec;
			}
		}
		return defaultValue;
	}

	/**
	 * Adds the file's entries only under keys with no value yet, so values restored from
	 * preferences or set at runtime win over shipped defaults. Entries go straight into the table:
	 * no change notification is posted and nothing is saved until the next write. Read or parse
	 * errors leave the settings unchanged.
	 */
	private void loadDefaults(String relativePath)
	{
		String fullPath = bfgUtils.fullPathFromBundle(relativePath);
		try 
		{
			byte[] rawData = bfgUtils.dataWithContentsOfFile(fullPath);
			if(rawData != null)
			{
				Hashtable<String, Object> objHash = bfgSettings.readFromJSON(new String(rawData, "UTF-8"), null);
				if(objHash != null){
					if(_settings == null)
					{
						_settings = objHash;
					}
					else
					{
						// Only fill in defaults for keys that have no value yet
						Enumeration<String> keys = objHash.keys();
						while(keys != null && keys.hasMoreElements())
						{
							String key = keys.nextElement();
							Object obj = objHash.get(key);
							Object setting = _settings.get(key);
							if(setting == null)
							{
								_settings.put(key, obj);
							}
						}
					}
				}
			}
		} 
		catch (Exception e)
		{
		}
	}
	
	private void loadFromPrefs()
	{
		_settings = bfgUtils.readFromPrefs(bfgManager.getBaseContext(), BFGLIB_PREFERENCES, _settings);
	}
	
	private void saveToPrefs()
	{
		bfgUtils.writeToPrefs(bfgManager.getBaseContext(), BFGLIB_PREFERENCES, _settings);
	}
	
	/**
	 * Converts one JSON object into a Hashtable, recursing into nested objects. Each array becomes
	 * a Vector typed by its first element: a string-first array gives Vector<String> via
	 * toString(), an object-first array gives Vector<Hashtable>, and an empty or number-first
	 * array, e.g. [1,2], gives an empty Vector. Scalars are stored as org.json returned them. An
	 * exception ends the walk but keeps the entries already added. A non-null target is filled in
	 * place and returned.
	 */
	private static Hashtable<String, Object> parseJSONObject(JSONObject objItem, Hashtable<String, Object> target)
	{
		Hashtable<String, Object> hash = (target == null) ? (new Hashtable<String, Object>()) : target;
		if (hash != null)
		{
			try 
			{
				Iterator<?> itr = objItem.keys();
				while(itr != null && itr.hasNext())
				{
					Object key = itr.next();
					if(key instanceof String) 
					{
						String entryKey = (String)key;
						Object entryVal = objItem.get(entryKey);
						if(entryVal instanceof JSONArray)
						{
							JSONArray entryArrVal = (JSONArray)entryVal;
							int capacity = entryArrVal.length();
							Vector<Object> vec = new Vector<Object>();
							if(capacity > 0)
							{
								Object element = entryArrVal.get(0);
								if(element instanceof String)
								{
									for(int i = 0; i < capacity; i++)
									{
										Object obj = entryArrVal.get(i);
										vec.add(obj.toString());
									}
								}
								else if(element instanceof JSONObject)
								{
									for(int i = 0; i < capacity; i++)
									{
										Hashtable<String, Object> dict = 
												parseJSONObject((JSONObject)entryArrVal.get(i), null);
										vec.add(dict);
									}
								}
							}
							hash.put(entryKey, vec);
						}
						else if(entryVal instanceof JSONObject)
						{
							entryVal = parseJSONObject((JSONObject)entryVal, null);
							if(entryVal != null && entryVal instanceof Hashtable)
							{
								hash.put(entryKey, entryVal);
							}
						}
						else
						{
							hash.put(entryKey, entryVal);
						}
					}
				}
			}
			catch (Exception e)
			{
			}
		}
		return hash;
	}
	
	/**
	 * Tries a JSON object first. Only if that fails does it try a top-level array, stored under
	 * "unnamed-array": "[\"a\",\"b\"]" gives {"unnamed-array": ["a","b"]}. When content is null or
	 * neither parse works, target is returned as given, which may be null.
	 */
	public static Hashtable<String, Object> readFromJSON(String content, Hashtable<String, Object> target)
	{
		Hashtable<String, Object> hash = target;
		JSONObject objItem = null;
		if(content != null)
		{				
			try
			{
				objItem = new JSONObject(content);
				hash = parseJSONObject(objItem, target);
			}
			catch (Exception e) 
			{
			}
			
			// Not a JSON object; try parsing it as a top-level array instead
			if(objItem == null)
			{
				try
				{
					JSONArray arrItem = new JSONArray(content);
					objItem = new JSONObject();
					objItem.put("unnamed-array", arrItem);

					hash = parseJSONObject(objItem, hash);
				}
				catch (Exception e)
				{
				}
			}
		}
		return hash;
	}

	/**
	 * Inverse of parseJSONObject. Hashtables become objects, a Vector becomes an array typed by
	 * its first element (strings or Hashtables), and an empty Vector becomes []. A non-empty
	 * Vector starting with any other type is left out, and other values are put as they are. An
	 * exception returns the entries written so far.
	 */
	@SuppressWarnings("unchecked")
	private static JSONObject writeJSONObject(Hashtable<String, Object> target)
	{
		JSONObject objItem = new JSONObject();
		try
		{
			Enumeration<String> hashKeys = target.keys();

			if(hashKeys!=null && objItem != null)
			{
				while(hashKeys.hasMoreElements())
				{
					String thisKey = hashKeys.nextElement();
					Object thisObj = target.get(thisKey);
					if(thisObj instanceof Hashtable)
					{
						objItem.put(thisKey, writeJSONObject((Hashtable<String, Object>)thisObj));
					}
					else if(thisObj instanceof Vector)
					{
						Vector<?> thisVector = (Vector<?>)thisObj;
						int capacity = thisVector.size();
						if(capacity > 0)
						{
							Object element = thisVector.elementAt(0);
							if(element instanceof String)
							{
								Vector<String> thisStringArray = (Vector<String>)thisObj;
								JSONArray jArray = new JSONArray();
								for(int i = 0; i < thisStringArray.size(); i++)
								{
									jArray.put(thisStringArray.elementAt(i));
								}
								objItem.put(thisKey, jArray);
							}
							else if(element instanceof Hashtable)
							{
								Vector<Hashtable<String, Object>> thisDictArray = (Vector<Hashtable<String, Object>>)thisObj; 
								JSONArray jobjArray = new JSONArray();
								for(int i = 0; i < thisDictArray.size(); i++)
								{
									JSONObject jobjItem = writeJSONObject(thisDictArray.elementAt(i));
									jobjArray.put(jobjItem);
								}
								objItem.put(thisKey, jobjArray);
							}
						}
						else
						{
							objItem.put(thisKey, new JSONArray());
						}
					}
					else
					{
						objItem.put(thisKey, thisObj);
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		return objItem;
	}
	
	/**
	 * A table read from a bare array comes back as an object holding an "unnamed-array" key, not
	 * as the array itself.
	 */
	public static String writeToJSON(Hashtable<String, Object> target) 
	{
		return writeJSONObject(target).toString();
	}
}
