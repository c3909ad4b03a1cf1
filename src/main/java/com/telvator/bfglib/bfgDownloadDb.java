/*
 * Keeps one row per download URL in a local SQLite table, holding the target file, a component
 * tag, a status code, the bytes downloaded so far and a stop-request flag. bfgDownloadService
 * writes rows and progress while it downloads and polls the stop flag between reads, while
 * bfgDownload reads status, filename and size and sets the stop flag. open() must run after
 * construction before any other call; until it succeeds m_db is null, so every read returns its
 * default and every write does nothing. Each database access runs under this instance's lock, so
 * calls from different threads do not interleave on one object.
 */
package com.telvator.bfglib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

// Download status records used by both bfgDownloadService and bfgDownload.

public class bfgDownloadDb
{

    /**
     * Builds the schema the first time "downloads_db" is opened, at version 1.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper( Context context )
        {
            super( context, "downloads_db", null, 1 );
        }
    
        @Override
        public void onCreate( SQLiteDatabase db )
        {
            try
            {
                // The url primary key allows one row per download; status holds a bfgDownload
                // status code, downloaded_size a byte count, and stop_request a 0 or nonzero flag.
                db.execSQL( "create table downloads ("
                            + "url text not null primary key, "
                            + "filename text not null, "
                            + "component text not null, "
                            + "status integer, "
                            + "downloaded_size integer, "
                            + "stop_request integer)" );
                Log.v( "bfgDownloadDb", "table created" );                
            }
            catch ( Exception e )
            {
                // A failure is only logged, so later queries on the missing table throw, are
                // caught, and fall back to their defaults.
                Log.v( "bfgDownloadDb", "exception creating database: " + e.toString() );
            }
        }
    
        @Override
        public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
        {
        }
    }

    private DatabaseHelper m_dbHelper = null;
    /**
     * Stays null until open() succeeds; every method checks it and becomes a no-op or returns its
     * default when it is null.
     */
    private SQLiteDatabase m_db = null;
    private Context m_context = null;
    
    protected bfgDownloadDb( Context context )
    {
        m_context = context;
        m_dbHelper = new DatabaseHelper( m_context );
    }

    protected void open()
    {
        try
        {
            // getWritableDatabase runs DatabaseHelper.onCreate on first use; any exception here,
            // such as unavailable storage, leaves m_db null.
            m_db = m_dbHelper.getWritableDatabase();
        }
        catch ( Exception e )
        {
            m_db = null;
        }
    }

    protected void close()
    {
        // bfgDownloadService calls this from its onDestroy, after its handler has finished with
        // the database.
        m_dbHelper.close();
    }

    protected void insertDownload( String url, String filename, String component )
    {
        // New rows start at status 0 (DOWNLOAD_STATUS_IN_PROGRESS), size 0 and no stop request.
        // Because url is the primary key, SQLiteDatabase.insert rejects a second row for the same
        // url and returns -1 instead of throwing, so an existing row keeps its old size and flag.
        ContentValues values = new ContentValues();

        values.put( "url", url );
        values.put( "filename", filename );
        values.put( "component", component );
        // Values are passed as text; the integer-typed columns store them as integers through
        // SQLite type affinity.
        values.put( "status", "0" );
        values.put( "downloaded_size", "0" );
        values.put( "stop_request", "0" );

        if ( m_db != null )
        {
            synchronized(this)
            {
                m_db.insert( "downloads", null, values );
            }
        }
    }

    protected void removeDownload( String url )
    {
        // A null url is skipped rather than bound to the url=? placeholder.
        if ( m_db != null && url != null )
        {
            synchronized(this)
            {
                m_db.delete( "downloads", "url=?", new String[] { url } );
            }
        }
    }

    protected ArrayList<String> getDownloads()
    {
        Cursor cursor;
        boolean next;
        ArrayList<String> downloadUrls = new ArrayList<String>();

        if ( m_db != null )
        {
            synchronized(this)
            {
                try
                {
                    cursor = m_db.rawQuery( "select url from downloads", null );
                }
                catch ( Exception e )
                {
                    Log.v( "bfgDownloadDb", "exception polling database: " + e.toString() );
                    cursor = null;
                }
        
                if ( cursor != null )
                {
                    // moveToFirst() is false on an empty table, so the loop never runs and an
                    // empty list is returned.
                    next = cursor.moveToFirst();
        
                    while ( next )
                    {
                        downloadUrls.add( cursor.getString( 0 ) );
                        next = cursor.moveToNext();
                    }
                    
                    // The cursor is closed while still holding the lock, so no other call on this
                    // object touches the database until the read is done.
                    cursor.close();
                }
            }
        }
        
        return downloadUrls;
    }

    protected String getDownloadComponent( String url )
    {
        Cursor cursor;
        // "" is returned when the database is unavailable, the query throws, or no row has this
        // url.
        String result = "";

        if ( m_db != null )
        {
            synchronized(this)
            {
                try
                {
                    // A distinct query on the primary key yields at most one row, so only the
                    // first row is read.
                    cursor = m_db.query( true, "downloads", new String[] { "component" }, "url=?",
                                    new String[] { url }, null, null, null, null );
                }
                catch ( Exception e )
                {
                    Log.v( "bfgDownloadDb", "exception polling database: " + e.toString() );
                    cursor = null;
                }

                if ( cursor != null )
                {
                    if ( cursor.moveToFirst() )
                        result = cursor.getString( 0 );
                    cursor.close();
                }
            }
        }
        
        return  result;
    }

    protected String getDownloadFilename( String url )
    {
        Cursor cursor;
        // Same lookup as getDownloadComponent on the filename column, with the same "" default.
        String result = "";

        if ( m_db != null )
        {
            synchronized(this)
            {
                try
                {
                    cursor = m_db.query( true, "downloads", new String[] { "filename" }, "url=?",
                                    new String[] { url }, null, null, null, null );
                }
                catch ( Exception e )
                {
                    Log.v( "bfgDownloadDb", "exception polling database: " + e.toString() );
                    cursor = null;
                }

                if ( cursor != null )
                {
                    if ( cursor.moveToFirst() )
                        result = cursor.getString( 0 );
                    cursor.close();
                }
            }
        }
        
        return  result;
    }
    
    protected int getDownloadStatus( String url )
    {
        Cursor cursor;
        // DOWNLOAD_STATUS_UNLISTED when no row matches.
        int result = bfgDownload.DOWNLOAD_STATUS_UNLISTED;

        if ( m_db != null )
        {
            synchronized(this)
            {
                try
                {
                    cursor = m_db.query( true, "downloads", new String[] { "status" }, "url=?",
                                    new String[] { url }, null, null, null, null );
                }
                catch ( Exception e )
                {
                    Log.v( "bfgDownloadDb", "exception polling database: " + e.toString() );
                    cursor = null;
                }

                if ( cursor != null )
                {
                    // Otherwise the result keeps the UNLISTED default of -1, which callers read as
                    // an unknown download.
                    if ( cursor.moveToFirst() )
                        result = cursor.getInt( 0 );
                    cursor.close();
                }
            }
        }
        
        return result;
    }

    /**
     * Updates only the row whose url matches; with no such row nothing changes and no error is
     * raised. Exceptions are logged and swallowed, so callers cannot tell that a write failed.
     */
    protected void setDownloadStatus( String url, int value )
    {
        ContentValues values = new ContentValues();

        // The int is stored as its decimal text, for example 3 becomes "3", and read back as an
        // integer.
        values.put( "status", ((Integer)value).toString() );

        try
        {
            if ( m_db != null )
            {
                synchronized(this)
                {
                    m_db.update( "downloads", values, "url=?", new String[] { url } );
                }
            }
        }
        catch ( Exception e )
        {
            Log.v( "bfgDownloadDb", "exception updating database: " + e.toString() );
        }
    }

    /**
     * Returns the stored byte count, or 0 when there is no row or the database is unavailable.
     */
    protected int getDownloadSize( String url )
    {
        Cursor cursor;
        int result = 0;

        if ( m_db != null )
        {
            synchronized(this)
            {
                try
                {
                    cursor = m_db.query( true, "downloads", new String[] { "downloaded_size" }, "url=?",
                                    new String[] { url }, null, null, null, null );
                }
                catch ( Exception e )
                {
                    Log.v( "bfgDownloadDb", "exception polling database: " + e.toString() );
                    cursor = null;
                }

                if ( cursor != null )
                {
                    if ( cursor.moveToFirst() )
                        result = cursor.getInt( 0 );
                    cursor.close();
                }
            }
        }
                
        return result;
    }
    
    protected void setDownloadSize( String url, int value )
    {
        ContentValues values = new ContentValues();

        values.put( "downloaded_size", ((Integer)value).toString() );

        try
        {
            if ( m_db != null )
            {
                synchronized(this)
                {
                    m_db.update( "downloads", values, "url=?", new String[] { url } );
                }
            }
        }
        catch ( Exception e )
        {
            Log.v( "bfgDownloadDb", "exception updating database: " + e.toString() );
        }
    }
    
    protected int getDownloadStopRequest( String url )
    {
        Cursor cursor;
        // -1 when there is no row, the query fails or the database is unavailable;
        // bfgDownloadService treats any nonzero value as a stop, so those cases also end its read
        // loop.
        int result = -1;

        if ( m_db != null )
        {
            synchronized(this)
            {
                try
                {
                    cursor = m_db.query( true, "downloads", new String[] { "stop_request" }, "url=?",
                                    new String[] { url }, null, null, null, null );
                }
                catch ( Exception e )
                {
                    Log.v( "bfgDownloadDb", "exception polling database: " + e.toString() );
                    cursor = null;
                }

                if ( cursor != null )
                {
                    if ( cursor.moveToFirst() )
                        result = cursor.getInt( 0 );
                    cursor.close();
                }
            }
        }
        
        return result;
    }
    
    /**
     * bfgDownload.stopDownload writes 1 here to ask for a stop; bfgDownloadService writes 0 back
     * after it stops, before it records DOWNLOAD_STATUS_INTERRUPTED_BY_USER.
     */
    protected void setDownloadStopRequest( String url, int value )
    {
        ContentValues values = new ContentValues();

        values.put( "stop_request", ((Integer)value).toString() );

        try
        {
            if ( m_db != null )
            {
                synchronized(this)
                {
                    m_db.update( "downloads", values, "url=?", new String[] { url } );
                }
            }
        }
        catch ( Exception e )
        {
            Log.v( "bfgDownloadDb", "exception updating database: " + e.toString() );
        }
    }
}
