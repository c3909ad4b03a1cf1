package com.telvator.bfglib;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

// 
// This is the external interface for the bfgDownload module.  The
// bfgDownload module is used to download data from a server on the
// internet into local storage on the device.  When downloading data,
// request a file name (relative to the data url as specified in
// bfgconfig.json) and indicate whether or not to resume a partially
// downloaded version of the file.  The data URL setting is data_url.
// The package in that path may be explicitly provided in the
// data_url_package field.  If this field is left blank, the
// project's package is used by default.
// 
public class
bfgDownload
{
    // Download status values.
    public static final int DOWNLOAD_STATUS_UNLISTED              = -1;
    /**
     * These values are stored in the status column by bfgDownloadService. UNLISTED (-1) is also
     * what bfgDownloadDb returns when no row matches the url.
     */
    public static final int DOWNLOAD_STATUS_IN_PROGRESS           =  0;
    public static final int DOWNLOAD_STATUS_COMPLETED_SUCCESS     =  1;
    public static final int DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR=  2;
    public static final int DOWNLOAD_STATUS_INTERRUPTED_BY_USER   =  3;
    
    /**
     * Only one callback is kept: a new call replaces it, and null turns notification off.
     */
    private static Runnable m_downloadStatusChangeRunnable = null;
    
    // 
    // Generic access to the local storage path of the device.
    // 
    public static String
    getLocalStoragePath()
    {
        // The internal files directory is the fallback when external storage is not mounted or
        // cannot be read.
        String path = bfgManager.getParentViewController().getFilesDir().getAbsolutePath();
        
        // On API level 8 and up, prefer the app's directory on external
        // storage when it is mounted.
        // 
        if( Build.VERSION.SDK_INT >= 8 )
        {
            try
            {
                String extstate = Environment.getExternalStorageState();
            
                if ( Environment.MEDIA_MOUNTED.equals( extstate ) )
                    path = bfgManager.getParentViewController().getExternalFilesDir(null).getAbsolutePath();
            
            }
            catch ( Exception e )
            {
                // Any exception here leaves path at the internal directory.
                Log.v( "bfgDownload", "No permission to access external storage, missing android.permission.WRITE_EXTERNAL_STORAGE in manifest" );
            }
        }
        
        return path;
    }
    
    // 
    // Generic access to the local storage free space of the device.
    // 
    public static int
    getLocalStorageFreeMegabytes()
    {
        String lpath = getLocalStoragePath();
        
        // Measures the directory getLocalStoragePath returns, so the figure refers to the storage
        // where downloads go.
        StatFs lstat = new StatFs( lpath );
        
        // getAvailableBlocks() and getBlockSize() are deprecated but still used here.
        long lavailableBlocks = lstat.getAvailableBlocks();
        
        long lsizeOfBlock = lstat.getBlockSize();
        
        // The product is taken in long before dividing and narrowing. Integer division truncates:
        // 250000 blocks of 4096 bytes is 1,024,000,000 bytes, reported as 976.
        return (int)( lavailableBlocks * lsizeOfBlock / 1024 / 1024 );
    }
    
    // 
    // Instructs bfgManager to begin downloading a file.
    // 
    public static boolean 
    beginDownload( String inFilePath, String inPathLocalStorage, boolean inResume )
    {
        String dataUrl;
        boolean result = false;
        
        dataUrl = bfgSettings.getString( "data_url", null );
        
        if ( dataUrl != null && dataUrl.length() != 0 )
        {
            if ( !dataUrl.endsWith( "/" ) )
                dataUrl = dataUrl + "/";
            
            // Builds data_url + "/" + package + "/" + inFilePath. The same string is the database
            // key, so stopDownload and the getters must build it identically to find this
            // download's row.
            dataUrl = dataUrl + getGamePackageName() + "/" + inFilePath;
            
            Log.v( "bfgDownload", "game requests download of " + dataUrl );
            
            // False is returned without contacting bfgManager when data_url is empty.
            result = bfgManager.sharedInstance().beginDownload( dataUrl, inPathLocalStorage, inResume, "game" );
        }
        else
        {
            Log.v( "bfgDownload", "error, data_url not set in bfgconfig.json; download not started" );
        }
        
        return result;
    }

    // 
    // Instructs bfgManager to stop a download in progress.
    // 
    public static void 
    stopDownload( String inFilePath )
    {
        bfgDownloadDb downloadDb;
        String dataUrl;
        
        dataUrl = bfgSettings.getString( "data_url", null );
        
        if ( dataUrl != null && dataUrl.length() != 0 )
        {
            downloadDb = bfgManager.sharedInstance().getDownloadDb();
            
            if ( !dataUrl.endsWith( "/" ) )
                dataUrl = dataUrl + "/";

            dataUrl = dataUrl + getGamePackageName() + "/" + inFilePath;

            if ( downloadDb != null )
            {
                Log.v( "bfgDownload", "request stop of " + dataUrl );
                // This only sets a flag. The service checks it after each chunk it writes, so the
                // download ends after the current read and is marked interrupted by user.
                downloadDb.setDownloadStopRequest( dataUrl, 1 );
            }
        }
    }

    // 
    // Get filename for an in-progress or stopped download.
    // 
    public static String 
    getDownloadFilename( String inFilePath )
    {
        bfgDownloadDb downloadDb;
        // Stays empty when there is no database, no data_url, or no row for this url.
        String filename = "";
        String dataUrl;
        
        downloadDb = bfgManager.sharedInstance().getDownloadDb();
        
        if ( downloadDb != null )
        {
            dataUrl = bfgSettings.getString( "data_url", null );
            
            if ( dataUrl != null && dataUrl.length() != 0 )
            {
                if ( !dataUrl.endsWith( "/" ) )
                    dataUrl = dataUrl + "/";
            
                dataUrl = dataUrl + getGamePackageName() + "/" + inFilePath;
            
                filename = downloadDb.getDownloadFilename( dataUrl );
            }
        }
        
        return filename;
    }

    // 
    // Gets the status of an in-progress or stopped download.
    // 
    public static int 
    getDownloadStatus( String inFilePath )
    {
        bfgDownloadDb downloadDb;
        int status = DOWNLOAD_STATUS_UNLISTED;
        String dataUrl;
        
        downloadDb = bfgManager.sharedInstance().getDownloadDb();
        
        if ( downloadDb != null )
        {
            dataUrl = bfgSettings.getString( "data_url", null );
            
            if ( dataUrl != null && dataUrl.length() != 0 )
            {
                if ( !dataUrl.endsWith( "/" ) )
                    dataUrl = dataUrl + "/";
            
                dataUrl = dataUrl + getGamePackageName() + "/" + inFilePath;

                status = downloadDb.getDownloadStatus( dataUrl );
            }
        }
        
        return status;
    }

    // 
    // Get the size of the local copy of the downloaded file.
    // 
    public static int 
    getDownloadSize( String inFilePath )
    {
        bfgDownloadDb downloadDb;
        // Stays 0 when there is no database, no data_url, or no row for this url.
        int size = 0;
        String dataUrl;
        
        downloadDb = bfgManager.sharedInstance().getDownloadDb();
        
        if ( downloadDb != null )
        {
            dataUrl = bfgSettings.getString( "data_url", null );
            
            if ( dataUrl != null && dataUrl.length() != 0 )
            {
                if ( !dataUrl.endsWith( "/" ) )
                    dataUrl = dataUrl + "/";
            
                dataUrl = dataUrl + getGamePackageName() + "/" + inFilePath;
            
                size = downloadDb.getDownloadSize( dataUrl );
            }
        }
        
        return size;
    }
    
    // 
    // This optional function allows the user to provide a callback function
    // that is posted through bfgManager when the status of downloads changes.
    // 
    public static void 
    setDownloadStatusChangeCallback( Runnable inRunnable )
    {
        m_downloadStatusChangeRunnable = inRunnable;
    }
    
    // 
    // Triggers the download status change callback listed above, if it
    // has been set.
    //
    static void 
    downloadStatusChanged()
    {
        if ( m_downloadStatusChangeRunnable != null )
        {
            // The callback is handed to bfgManager to run rather than invoked in place.
            bfgManager.postRunnable( m_downloadStatusChangeRunnable );
        }
    }

    // Gets the package name of the game to download data for.
    private static String
    getGamePackageName()
    {
        String dlPackage;
        
        // check bfgconfig.json for explicit package
        dlPackage = bfgSettings.getString( "data_url_package", null );
        
        // if its not explicitly set, use the game package
        if ( dlPackage == null || dlPackage.length() == 0 )
            dlPackage = bfgManager.getParentViewController().getPackageName();

        return dlPackage;
    }
}
