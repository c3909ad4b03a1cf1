/*
 * Keeps localized text in static nested tables: table name, then entry, then language code, then
 * text. Each string file is JSON parsed by bfgSettings.readFromJSON, has "[space]" markers turned
 * into spaces, and is stored under its file name up to the first dot, so "bfgsplash.bfgstrings"
 * serves keys like "bfgsplash/newsletter_emailtitle". Lookups try the user's language, a mapped
 * language, then English, and the one-argument form returns a visible "<string '...' not found>"
 * marker rather than null.
 */
package com.telvator.bfglib;

import android.util.Log;

import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.Iterator;

public class bfgStrings {
	
	private final static String TAG = "bfgStrings";
	private static Hashtable<String, Object> stringTables;
	private final static String VAR_PCT_OFF = "VAR_PCT_OFF";

	private static final String kStringNotFoundFormat = "<string '%s' not found>";
	
	public static void destroy()
	{
		if(stringTables != null)
		{
			releaseStringFiles();
			stringTables = null;
		}
	}
	
	/**
	 * The two-argument form already returns the marker for a missing table or entry, so the "en"
	 * retry only runs when the entry lacks the language or the key has no single slash. For
	 * example, "a/b/c" gives null twice and then the marker.
	 */
	public static String stringFromKey(String key)
	{
		String val = null;
		
		if(stringTables == null) 
		{
			val = String.format(kStringNotFoundFormat, key);
		}
		else 
		{
			String locTag = bfgUtils.userPreferredLanguage();
			val = stringFromKey(key, locTag);
			if(null == val) 
			{
				locTag = "en";
				val = stringFromKey(key, locTag);
			}

			if(null == val)
			{
				val = String.format(kStringNotFoundFormat, key);
			}
		}
		
		return val;
	}
	
	/**
	 * Returns null, not the marker, when the entry has no text for the requested or mapped
	 * language, or when the key does not split into exactly two parts.
	 */
	public static String stringFromKey(String key, String preferredLanguage)
	{
		String val = null;
		if(stringTables == null) 
		{
			val = String.format(kStringNotFoundFormat, key);
		}
		else 
		{
			// Keys have the form "table/entry"
			String[] subStrings = key.split("[/]");

			if (subStrings.length == 2) 
			{
				@SuppressWarnings("unchecked")
				Hashtable<String, Object> table1 = (Hashtable<String, Object>)stringTables.get(subStrings[0]);	
				if(table1 == null)
				{
					val = String.format(kStringNotFoundFormat, key);
				}
				else
				{
					@SuppressWarnings("unchecked")
					Hashtable<String, Object> table2 = (Hashtable<String, Object>)table1.get(subStrings[1]);
					if(table2 == null)
					{
						val = String.format(kStringNotFoundFormat, key);
					}
					else
					{
						val = (String)table2.get(preferredLanguage);
						if(null == val) 
						{
							preferredLanguage = bfgUtils.lookupMappedLanguage();
							if(null != preferredLanguage)
							{
								val = (String)table2.get(preferredLanguage);
							}
						}
					}
				}
			}
			else 
			{
				val = null;
			}
		}
		return val;
	}
	
	/**
	 * Tries the bundle-resolved path first, then the path as given; read or decode errors are
	 * logged and give false.
	 */
	public static boolean loadStringFile(String relativePath)
	{
		boolean flag = false;
		try
		{
			byte[] rawData = null;
			
			String fullPath = bfgUtils.fullPathFromBundle(relativePath);
			if(fullPath != null) {
				rawData = bfgUtils.dataWithContentsOfFile(fullPath);
			}
			if(rawData == null) {
				rawData = bfgUtils.dataWithContentsOfFile(relativePath);
			}

			if(rawData != null)
			{
				String content = new String(rawData, "UTF-8");
				flag = loadStringFile(relativePath, content);
			}
		} catch (Exception e) {
			Log.d(TAG, "loadStringFile: Exception encountered loading file from assets folder: " + relativePath);
		} 
		return flag;
	}
	
	public static boolean loadStringFile(String relativePath, ZipLoaderVM zipLoader)
	{
		boolean flag = false;
		if(zipLoader != null)
		{
			String content = zipLoader.fileAsText(relativePath);
			if(content != null)
			{
				flag = loadStringFile(relativePath, content);
			}
			else
			{
				Log.d(TAG, "loadStringFile: Failed to load string file from ZipLoaderVM");
			}
		}
		return flag;
	}
	

	/**
	 * A table already loaded under the same name is kept, and the call still returns true, so
	 * reloading a changed file needs releaseStringFile() first. Returns false only when the
	 * content parses as neither a JSON object nor an array.
	 */
	public static boolean loadStringFile(String relativePath, String content)
	{
		boolean rVal = false;
		String tableName = relativePath.split("[.]")[0];
		Hashtable<String, Object> recordTable = bfgSettings.readFromJSON(content, null);
		if(recordTable != null)
		{
			recordTable = replaceConstSymbols(recordTable);
		}
		if(recordTable != null) 
		{
			rVal = true;
			if(null == stringTables)
			{
				stringTables = new Hashtable<String, Object>(100);
			}
			synchronized(stringTables) 
			{
				if(stringTables.get(tableName) == null)
				{
					stringTables.put(tableName, recordTable);
				}
			}
		}

		return rVal;
	}
	
	/**
	 * Expects every top-level value to be a table of strings. Only the outer table is copied; the
	 * inner tables are edited in place, so "Buy[space]now" becomes "Buy now" in the parsed input
	 * too.
	 */
	@SuppressWarnings("unchecked")
	private static Hashtable<String, Object> replaceConstSymbols(Hashtable<String, Object> table)
	{
		Hashtable<String, Object> constSymbols = new Hashtable<String, Object>();
		constSymbols.putAll(table);
		
		Iterator<String> iter = constSymbols.keySet().iterator();
		
		while(iter.hasNext())
		{
			Object key = iter.next();
			Hashtable<String, Object> val = (Hashtable<String, Object>)constSymbols.get(key);
			Iterator<String> iterVal = val.keySet().iterator();
			while(iterVal.hasNext())
			{
				String key2 = iterVal.next();
				Object val2 = val.get(key2);
				int tagIndx = ((String)val2).indexOf("[space]");
				if(tagIndx != -1)
				{
					String newVal = ((String)val2).replace("[space]", " ");
					val.put(key2, newVal);
				}
			}
		}
		
		return constSymbols;
	}
	
	public static void releaseStringFiles()
	{
		if(stringTables != null) 
		{
			synchronized(stringTables) 
			{
				stringTables.clear();
			}
		}
	}
	
	public static void releaseStringFile(String tableName)
	{
		synchronized(stringTables) 
		{
			if(stringTables.get(tableName) != null) {
				stringTables.remove(tableName);
			}
		}
	}

	/**
	 * 0 and values above 100 give "", 100 uses its own string, and other values fill VAR_PCT_OFF.
	 * For Chinese the badge shows the price left in tenths: 30 off gives 70, then 7.0, formatted
	 * by "#.#" as "7"; 25 off gives "7.5". Other languages get the number itself, e.g. "30".
	 */
	public static String getPercentOffLocalized(int percent) 
	{
		String s = "";
		DecimalFormat tenthsFormat = new DecimalFormat("#.#");
		
		if (percent == 0) 
		{
			s = "";
		}
		else if (percent < 100) 
		{
			String locTag = bfgUtils.userPreferredLanguage().toLowerCase();
			
			s = stringFromKey("bfgpromodashboard/sale_icon_x");

			// Chinese shows the remaining price in tenths instead of the percent off
			if (locTag.contains("zh")) 
			{
				int val = (100 - percent);
				float newV = val / 10f;
				s = s.replace(VAR_PCT_OFF, tenthsFormat.format(newV).replace("^0", ""));
			}
			else 
			{
				s = s.replaceFirst(VAR_PCT_OFF, String.valueOf(percent));
			}
		}
		else if (percent == 100) 
		{
			s = stringFromKey("bfgpromodashboard/sale_icon_100");
		}
		return s;
	}
}
