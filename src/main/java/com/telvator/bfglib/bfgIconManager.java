/*
 * Manages the icon package as a consumer whose files live in a hidden ".icons" folder under the
 * base package path. It lists the icon files to keep and announces updates. initialize must run
 * first, because sharedInstance returns null until then, and destroy drops the instance. Active
 * files come from icons.json, read from disk or the default package, plus the weekly_specials
 * setting. An image missing from the package falls back to a default icon.
 */
package com.telvator.bfglib;

import android.graphics.Bitmap;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class bfgIconManager extends bfgPackageConsumer
{
    public static final String BFG_GAMEICONS_FILENAME = "icons.json";
    private static final String kIconsFolder = ".icons";
    public static final String BFG_NOTIFICATION_ICONS_UPDATED = "BFG_NOTIFICATION_ICONS_UPDATED";
    
    private static bfgIconManager instance = null;

    public static void initialize()
    {
        if (null == instance) {
            instance = new bfgIconManager();
        }
    }

    public static void destroy()
    {
        instance = null;
    }

    public static bfgIconManager sharedInstance()
    {
        return instance;
    }

    @Override
    public String getPackagePath()
    {
        // A null base path stays null rather than becoming a bare relative ".icons" path.
        String path = super.getPackagePath();
        if (null != path) {
            return new File(path, kIconsFolder).toString();
        }
        else {
            return null;
        }
    }

    @Override
    public void updated()
    {
        // Observers listen for BFG_NOTIFICATION_ICONS_UPDATED to reload icons after the package
        // changes.
        NSNotificationCenter.defaultCenter().postNotification(NSNotification
                              .notificationWithName(BFG_NOTIFICATION_ICONS_UPDATED, null), 0);
    }

    @Override
    public Vector<String> getActiveFiles()
    {
        Vector<String> vector = null;
        // icons.json is read as a table mapping each game to a list of entries, each with an
        // "icon" file name.
        Hashtable games = loadJSONUseDefaultOnException(BFG_GAMEICONS_FILENAME);
        if (games.size() > 0)
        {
            vector = new Vector<String>();
            // The JSON file itself is listed, so it is kept together with the icons it names.
            vector.add(BFG_GAMEICONS_FILENAME);
            Iterator it = games.keySet().iterator();
            while (it.hasNext())
            {
                Vector icons = (Vector) games.get(it.next());
                Iterator iter = icons.iterator();
                while (iter.hasNext())
                {
                    Hashtable entry = (Hashtable) iter.next();
                    vector.add((String) entry.get("icon"));
                }
            }
        }
        // weekly_specials maps keys to single entries that each carry an "icon" name; these are
        // added even when icons.json gave nothing.
        Hashtable specials = (Hashtable) bfgSettings.get("weekly_specials");
        if (specials.size() > 0)
        {
            if (null == vector) {
                vector = new Vector<String>();
            }
            Iterator it = specials.keySet().iterator();
            while (it.hasNext())
            {
                Hashtable entry = (Hashtable) specials.get(it.next());
                vector.add((String) entry.get("icon"));
            }
        }
        // Null when both sources are empty.
        return vector;
    }

    @Override
    public Bitmap loadImage(String filename)
    {
        Bitmap image = super.loadImage(filename);
        if (null == image)
        {
            // When the package has no such image, default_icon.png from the manager's zip is used
            // instead.
            image = bfgUtils.loadImageFromZipFile(bfgManager.sharedInstance().gdnZipFile(),
                                                    "default_icon.png");
        }
        return image;
    }
}
