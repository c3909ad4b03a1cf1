package com.telvator.bfglib;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

//  
// This is where the downloading of files into local storage is actually
// managed.  Each download request is handled in turn on a single handler
// thread.  Status for each download is maintained in the database.  The
// service stops itself once each request has been handled.
// 
public class
bfgDownloadService extends Service
{

    private DownloadHandler m_downloadHandler = null;
    private bfgDownloadDb m_downloadDb = null;
    
    @Override
    public void
    onCreate()
    {
        Log.v( "bfgDownloadService", "service created" );
        
        m_downloadDb = new bfgDownloadDb( this );
        m_downloadDb.open();
        
        // One worker thread handles requests one at a time in arrival order, so a long download
        // delays every later request.
        HandlerThread thread = new HandlerThread( "bfgDownloadService"  );
        thread.setPriority( Thread.MAX_PRIORITY );
        thread.start();

        // Binding the handler to the worker's looper makes handleMessage and downloadFile run off
        // the main thread.
        m_downloadHandler = new DownloadHandler( thread.getLooper() );        
    }
    
    @Override
    public void
    onDestroy()
    {
        m_downloadDb.close();
        m_downloadDb = null;
        m_downloadHandler.getLooper().quit();
        Log.v( "bfgDownloadService", "service destroyed" );
    }

    @Override
    public IBinder
    onBind( Intent intent )
    {
        return null;
    }
    
    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        if ( intent != null )
        {
            Message msg = m_downloadHandler.obtainMessage();
            // Carrying startId lets stopSelf(startId) stop the service only if no newer start
            // request has arrived.
            msg.arg1 = startId;
            msg.obj = intent;
            m_downloadHandler.sendMessage( msg );
        }
        
        // With START_STICKY the system may restart the service with a null intent, which the check
        // above skips.
        return START_STICKY;
    }
   
    private final class DownloadHandler extends Handler
    {
        public DownloadHandler( Looper looper )
        {
            super( looper );
        }
        
        @Override
        public void handleMessage( Message msg )
        {
            String url, filename, resume, component;
            boolean doResume;
            Bundle extras = ((Intent)msg.obj).getExtras();
            
            if ( extras != null )
            {
                url = extras.getString( "url" );
                filename = extras.getString( "filename" );
                component = extras.getString( "component" );
                resume = extras.getString( "resume" );
                // Only the exact string "yes" turns resuming on.
                doResume = ( resume != null && resume.equals( "yes" ) );
                
                if ( url != null && filename != null && component != null  )
                {
                    downloadFile( url, filename, doResume, component );
                }
            }

            // Called even when extras are missing, so every start id is released.
            bfgDownloadService.this.stopSelf( msg.arg1 );
        }
 
        public void downloadFile( String url, String filename, boolean resume, String component )
        {
            HttpClient httpClient;
            BasicHttpParams httpParams;
            HttpGet httpGet;
            HttpResponse response;
            FileOutputStream outputStream = null;
            BufferedInputStream inputStream = null;
            byte data[];
            File file;
            long position;
            int statusCode;
            int count;
            boolean success = false;
            boolean stopRequest = false;

            // For a url already in the table the insert fails and old values remain, so the status
            // is reset explicitly on the next line.
            m_downloadDb.insertDownload( url, filename, component );
            m_downloadDb.setDownloadStatus( url, bfgDownload.DOWNLOAD_STATUS_IN_PROGRESS );

            try
            {
                file = new File( filename );
                // Each read of up to 128 KB is followed by a database poll, a size update and a
                // broadcast, so the buffer size sets how often those happen.
                data = new byte[ 131072 ];
            
                Log.v( "bfgDownloadService", "begin downloading " + url + " to " + filename + ", resume: " + resume );
                
                // Make a connection to the given url and download whatever data they provide.  
                httpParams = new BasicHttpParams();
                // Connect timeout 3 s, read timeout 5 s; either timeout ends in the catch and an
                // error status.
                HttpConnectionParams.setConnectionTimeout( httpParams, 3000 );
                HttpConnectionParams.setSoTimeout( httpParams, 5000 );
                httpClient = new DefaultHttpClient( httpParams );
                
                httpGet = new HttpGet( new URI( url ) );
                
                // Start over unless resuming a partial download.
                if ( !resume )
                {
                    // Without resume the old file is deleted, so the stream below
                    // starts from an empty file.
                    file.delete();
                }
                else if ( file.exists() )
                {
                    position = file.length();
                    // Open-ended range from the current length: 1048576 bytes on disk gives
                    // "bytes=1048576-".
                    httpGet.addHeader( "Range", "bytes=" + position + "-" );
                    Log.v( "bfgDownloadService", "resume downloading " + url + " at position " + position );
                    m_downloadDb.setDownloadSize( url, (int)file.length()  );
                }
                
                // Start the download by invoking the server. Each time we get
                // response data, store it to the file in local storage.
                response = httpClient.execute( httpGet );
                statusCode = response.getStatusLine().getStatusCode();
                inputStream = new BufferedInputStream( response.getEntity().getContent() );
                // Append mode places resumed data (206) after the bytes already on disk; a whole
                // body (200, also when the server ignores the range) replaces them.
                outputStream = new FileOutputStream( file, statusCode != 200 );
                
                while ( true )
                {
                    count = inputStream.read( data );
                    
                    // read() returns -1 at end of stream; a 0 also ends the loop, and so does a
                    // status outside 2xx, whose body is no part of the file.
                    if ( count <= 0 || statusCode < 200 || statusCode > 299 )
                        break;
                    
                    // The stop flag is checked only after a chunk is written, so a stop takes
                    // effect after at most one more buffer.
                    outputStream.write( data, 0, count );
                                        
                    // Determine if we are to stop the download, which is requested
                    // by writing a nonzero value to the download's database
                    // record.
                    stopRequest = ( ( m_downloadDb.getDownloadStopRequest( url ) != 0 ) );
                    
                    // Update the file size in the database.
                    m_downloadDb.setDownloadSize( url, (int)file.length()  );

                    // Notify the game that data is downloading so any appropriate
                    // visual updates can occur.
                    bfgDownloadService.this.sendBroadcast( new Intent( "com.telvator.bfglib.bfgDownloadService.NOTIFY" ) );
                    
                    if ( stopRequest )
                    {
                        Log.v( "bfgDownloadService", "stop requested for " + url );
                        break;
                    }
                }

                // If a stop download request did occur, abort the connection so
                // we can cancel the download with the server. When resuming a
                // download we can recreate a new connection.
                if ( stopRequest && count != 0 )
                {
                    // Aborting drops the connection instead of reading the rest of the body; a
                    // resume later opens a new request.
                    httpGet.abort();
                }
                else
                {
                    // A resumed request normally returns 206 Partial Content, which falls in the
                    // 2xx range.
                    statusCode = response.getStatusLine().getStatusCode();
                    
                    // A 416 response means the requested range of a resumed
                    // download was already complete, so it counts as success.
                    if ( (statusCode >= 200 && statusCode <= 299) || statusCode == 416 )
                    {
                        success = true;
                        Log.v( "bfgDownloadService", "successfully downloaded " + url );
                    }
                    else if ( !stopRequest )
                    {
                        Log.v( "bfgDownloadService", "error downloading " + url + ", status code: " + statusCode );
                    }
                    else
                    {
                        httpGet.abort();
                    }
                }
            }
            catch ( Exception e )
            {
                // stopRequest reflects the last poll before the exception, which selects the log
                // message here.
                if ( stopRequest )
                {
                    Log.v( "bfgDownloadService", "download stopped for " + url );
                }
                else
                {
                    Log.v( "bfgDownloadService", "error dowloading " + url + ": " + e.toString() );
                }
            }
            finally
            {
                try
                {
                    if ( outputStream != null )
                        outputStream.close();
                    if ( inputStream != null )
                        inputStream.close();
                }
                catch ( Exception e )
                {
                }
            }

            // Indicate complete/interrupted downloads in the api database.
            if ( stopRequest )
            {
                // Clearing the flag keeps a later resume of the same url from stopping after its
                // first chunk.
                m_downloadDb.setDownloadStopRequest( url, 0 );
                m_downloadDb.setDownloadStatus( url, bfgDownload.DOWNLOAD_STATUS_INTERRUPTED_BY_USER );
            }
            else
            {
                // Without a stop the status becomes COMPLETED_SUCCESS (1) or
                // INTERRUPTED_WITH_ERROR (2), replacing the 0 set at the start.
                m_downloadDb.setDownloadStatus( url, success ? bfgDownload.DOWNLOAD_STATUS_COMPLETED_SUCCESS
                                : bfgDownload.DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR );
            }

            // Notify the game that a download is stopped or complete.
            bfgDownloadService.this.sendBroadcast( new Intent( "com.telvator.bfglib.bfgDownloadService.NOTIFY" ) );
        }        
    }
}
