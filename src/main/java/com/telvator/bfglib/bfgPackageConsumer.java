/*
 * Base class for consumers of downloaded packages. It supplies the package folder, a hook for
 * updates, the list of files to keep, and loaders for images and JSON. Each JSON loader tries the
 * downloaded file under getPackagePath first. If that fails, it falls back to
 * bfgads_bundlepackage.zip from the app bundle, which is opened once in the constructor.
 * Subclasses such as the icon manager override the path, the hook, the file list and the image
 * loader.
 */
package com.telvator.bfglib;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

public class bfgPackageConsumer
{
    public static final String BFG_DEFAULT_AD_PACKAGE = "bfgads_bundlepackage.zip";
    public static final String kIconsHiddenFolder = ".icons";
    private static final String TAG = "bfgPackageConsumer";

    /**
     * Opened from the app bundle; the fallback source for the loaders below.
     */
    protected ZipLoaderVM defaultPackage_zipFile;

    public bfgPackageConsumer()
    {
        defaultPackage_zipFile = ZipLoaderVM.initFromZipFile(bfgUtils.fullPathFromBundle(BFG_DEFAULT_AD_PACKAGE));
        if(null == defaultPackage_zipFile) {
        }
    }

    public String getPackagePath()
    {
        return bfgUtils.getExternalCachePath();
    }
    public void updated()
    {
    }
    /**
     * Null means the base consumer names no files to keep.
     */
    public Vector<String> getActiveFiles()
    {
        return null;
    }

    public Bitmap loadImage(String imageFilename)
    {
        return bfgUtils.loadImageFromZipFile(defaultPackage_zipFile, imageFilename, 1.0f, getPackagePath());
    } 

    public Hashtable<String, Object> loadJSONUseDefaultIfKeyNonexistentOrEmpty(String filename, String key)
    {
        Hashtable<String, Object> settings = loadJSON(filename);
        if (null != settings)
        {
            boolean keyExists = settings.keySet().contains(key);
            Object settingslist = settings.get(key);
            boolean isList = settingslist instanceof Vector;
            // Falls back when the key is absent, its value is not a Vector, or the Vector is
            // empty; for example, {"prompts": []} with key "prompts" loads the default package
            // copy instead.
            boolean isEmpty = isList && (null != settingslist) && ((Vector)settingslist).isEmpty();
            if (!keyExists || !isList || isEmpty)
            {
                // Default to second package for specific types of data
                settings = loadFileAsTextFromDefaultPackage(filename);
            }
        }
        else
        {
            // Default to second package for specific types of data
            settings = loadFileAsTextFromDefaultPackage(filename);
        }
        return settings;
    }

    public Hashtable<String, Object> loadJSONUseDefaultOnException(String filename)
    {
        Hashtable<String, Object> result = null;
        result = loadJSON(filename);
        // Only a null result triggers the fallback; a parsed file with empty or missing contents
        // is returned as is.
        if (null == result)
        {
            result = loadFileAsTextFromDefaultPackage(filename);
        }
        return result;
    }

    private Hashtable<String, Object> loadJSON(String filename)
    {
        Hashtable<String, Object> result = null;
        File configPath = new File(getPackagePath(), filename);
        // Any read, encoding or parse exception leaves the result null, which the public loaders
        // take as the cue to use the default package.
        try (FileInputStream fin = new FileInputStream(configPath))
        {
            byte[] bytes = bfgUtils.dataFromInputStream(fin);
            String jsonstring = new String(bytes, "UTF-8");
            result = bfgSettings.readFromJSON(jsonstring, null);
        } catch (FileNotFoundException e) {
        } catch (UnsupportedEncodingException e) {
        } catch (Exception e) {
        }

        return result;
    }

    private Hashtable<String, Object> loadFileAsTextFromDefaultPackage(String filename)
    {
        String jsonstring = defaultPackage_zipFile.fileAsText(filename);
        return bfgSettings.readFromJSON(jsonstring, null);
    }
}
