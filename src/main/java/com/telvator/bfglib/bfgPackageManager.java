/*
 * Downloads queued zip packages one at a time, unpacks each into the directory its
 * bfgPackageConsumer names, prunes files the consumer no longer lists and then calls the
 * consumer's updated(). The head of the packages vector is always the download in flight.
 * downloadOperation opens the head's file and starts a bfgURLConnection, which calls back into the
 * connection methods. Those callbacks write bytes to the head's stream, close it, and then unzip
 * and dequeue it or retry it. Each package gets at most three attempts, and the third asks the
 * server for the full package. Every next step is posted through a Handler rather than called
 * directly.
 */
package com.telvator.bfglib;

import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Vector;

public class bfgPackageManager implements bfgURLConnectionListener
{
	private static bfgPackageManager z_sharedInstance = null;
	private Vector<bfgPackage> packages = new Vector<bfgPackage>();
	private static final String TAG = "bfgPackageManager";
	/**
	 * Built with no arguments, so it binds to the Looper of the thread that first calls
	 * sharedInstance; that thread must have a Looper, and every download step runs on it.
	 */
	private Handler mHandler = new Handler();
	private static final int MAX_RETRY_COUNT = 3;
	
	public Vector<bfgPackage> getpackages()
	{
		return packages;
	}

	public static bfgPackageManager sharedInstance()
	{
		if (z_sharedInstance == null)
		{
			z_sharedInstance = new bfgPackageManager();
		}
		return z_sharedInstance;
	}



	// Queue a package to be downloaded
	public void addPackage(String URL, bfgPackageConsumer theConsumer)
	{
		bfgPackage newPackage = new bfgPackage(URL, theConsumer);
		addPackage(newPackage);
	}

	/**
	 * Only the transition from an empty queue to one package starts a download. Otherwise the
	 * running download's finish or error callback posts the next one, so two downloads never run
	 * at once.
	 */
	private void addPackage(bfgPackage thePackage)
	{
		packages.add(thePackage);
		if (packages.size() == 1)
		{
			downloadNextPackage();
		}
	}
	
	/**
	 * Appends the flag only if it is absent, so repeated retries and cleanup re-queues do not
	 * stack it.
	 */
	private void setPackageFull(bfgPackage thePackage)
	{
		if(thePackage.geturl().indexOf("&full_package=true") == -1)
		{
			thePackage.seturl(thePackage.geturl() + "&full_package=true");						
		}
	}	

	// Try to download files for the first package in the queue
	private void downloadNextPackage()
	{			
		mHandler.post(mDownloadInvoker);
	}

	//Avoid stack depth problems by using handler to execute recursive
	//calls which only do one download
	private Runnable mDownloadInvoker = new Runnable()
		{
    		public void run()
    		{
				downloadOperation();
    		}
    	};


	/**
	 * retryCount is incremented before the check, so calls 1 and 2 download normally, call 3 sets
	 * the full-package flag, and call 4 drops the package and moves on to the next one directly.
	 */
	private void downloadOperation()
	{			
		if (packages.size() > 0)
		{						
			bfgPackage aPackage = packages.get(0);
			
			aPackage.setretryCount(aPackage.getretryCount() + 1);
			if (aPackage.getretryCount() > MAX_RETRY_COUNT)
			{
				packages.remove(0);				
				downloadOperation();
			}
			else
			{
				// last attempt asks the server for the full package
				if (aPackage.getretryCount() == MAX_RETRY_COUNT)
				{
					setPackageFull(aPackage);					
				}
				String dirpath = bfgUtils.stringByDeletingLastPathComponent(aPackage.getfilename());
				File fPath = new File(dirpath);
				boolean exists = fPath.exists();
				if(!exists)
				{
				    exists = fPath.mkdirs();					
				}
				// If the target directory can neither be found nor created, the whole queue is
				// abandoned, not just this package.
				if (!exists)
				{
					packages.clear();
					return;
				}					

				if (aPackage.getoutputStream() == null)
				{
					try
					{
						aPackage.setoutputStream(new FileOutputStream(aPackage.getfilename()));
					}
					catch (Exception exception)
					{
						// counts as a failed attempt, so the queue moves on once the retries run out
						downloadNextPackage();
					}

				}

				if (aPackage.getoutputStream() != null)
				{
					String urlString = aPackage.geturl();
					// This manager is the listener, so progress comes back through the connection
					// callbacks, which always act on packages.get(0).
					bfgURLConnection bfgurlConnection = new bfgURLConnection(urlString,this);
					bfgurlConnection.start();
				}

			}// if retryCount > MAX
		}// if packages not empty


	}

	/**
	 * A zip that fails to open or unpack re-appends the same object to the queue. Its retryCount
	 * carries over, and the caller's remove(0) then drops only the head copy.
	 */
	private void unzipFile(bfgPackage aPackage)
	{
		bfgZip zipFile = new bfgZip();
		boolean unzippedCorrectly = false;
		if (zipFile.zipOpenFile(aPackage.getfilename()) == true)
		{
			String unzippedFilePath = aPackage.getconsumer().getPackagePath();


			if (unzippedFilePath != null)
			{
				unzippedCorrectly = zipFile.unzipFileTo(unzippedFilePath, true);
				if (unzippedCorrectly == false)
				{
					addPackage(aPackage);
				}
			}

			zipFile.zipCloseFile();

		}// if zipfile successfully opened
		else
		{
			// bad zip file-- retry download
			unzippedCorrectly = false;
			addPackage(aPackage);
		}

		if (unzippedCorrectly == true)
		{
			bfgUtils.deleteFile(aPackage.getfilename());
			cleanupCache(aPackage);				
			aPackage.getconsumer().updated();
		}
	}

	// Deletes files in the package directory that are no longer active.
	// If an active file is missing, the full package is queued again.
	private boolean cleanupCache(bfgPackage aPackage)
	{
		// An active file counts as present under its own name or under the webp name from
		// bfgUtils.changeExtension. For example, with active {a.png} and a directory holding
		// {a.webp, old.png}, both a names are struck and old.png is deleted. The first active file
		// that is missing re-queues the full package and returns before anything is deleted.
		boolean returnValue = true;
		Vector<String> activeFiles = aPackage.getconsumer().getActiveFiles();
		if(activeFiles != null)
		{
			//Grab a list of all the files in data directory
			File[] dataFiles;
			dataFiles = new File(aPackage.getconsumer().getPackagePath()).listFiles();
			
			HashSet<String> fileList = new HashSet<String>();
			HashSet<String> activeList = new HashSet<String>();

			for (int i = 0; i < dataFiles.length; i++) {
				fileList.add(dataFiles[i].getName());
			}
			
			for (int i = 0; i < activeFiles.size(); i++) {
				activeList.add(activeFiles.get(i));
			}	
	
			Object[] files = activeList.toArray();
			String theFile;
			int i;

			for(i=0; i<files.length; i++)
			{					
				theFile = files[i].toString();
				
				if( fileList.contains(theFile) == false && fileList.contains(bfgUtils.changeExtension(theFile, "webp")) == false)
				{
					setPackageFull(aPackage);
					addPackage(aPackage);
					returnValue = false;
					return returnValue;
				}
				else
				{
					fileList.remove(theFile);
					fileList.remove(bfgUtils.changeExtension(theFile, "webp"));
				}
			}
			
			//If we get out then delete unused files from cache
			files = fileList.toArray();
			
			for(i=0; i<files.length; i++)
			{
				bfgUtils.deleteFile(aPackage.getconsumer().getPackagePath()+"/"+files[i].toString());					
			}
		}
		return returnValue;
	}

	public void connection(bfgURLConnectionInterface connection, int statusCode)
	{
		if (statusCode != HTTP_OK)
		{
			Log.d(TAG, "connection didReceiveResponse bad status Code = " + statusCode);
		}
	}

	/**
	 * Each chunk is appended and flushed to the head's stream, and write errors are silently
	 * dropped. A bad status code is only logged, so its body is still written.
	 */
	public void connection(bfgURLConnectionInterface connection, byte[] data)
	{
		try
		{
			if (packages != null && packages.size() > 0)
			{
				bfgPackage aPackage = packages.get(0);
				if(aPackage.getoutputStream() != null)
				{
				    aPackage.getoutputStream().write(data);
				    aPackage.getoutputStream().flush();
				}

			}
		}
		catch (Exception exception)
		{
		}
	}

	public void connection(bfgURLConnectionInterface connection, String error)
	{
		// close the failed attempt's file, so the retry starts a new one
		if (packages.size() > 0 && packages.get(0).getoutputStream() != null)
		{
			try
			{
				packages.get(0).getoutputStream().close();
			}
			catch (Exception exception)
			{
			}
			packages.get(0).setoutputStream(null);
		}
		downloadNextPackage();
	}

	/**
	 * The stream is closed before unzipping so the zip reads a complete file. The head is removed
	 * after unzipFile, which may have appended a retry copy to the end.
	 */
	public void connectionDidFinishLoading(bfgURLConnectionInterface connection)
	{
		if (packages != null && packages.size() > 0)
		{
			bfgPackage aPackage = packages.get(0);
			if(aPackage.getoutputStream() != null)
			{
				try
				{
					aPackage.getoutputStream().close();
					aPackage.setoutputStream(null);
				}
				catch (Exception exception)
				{
				}
			}

			unzipFile(aPackage);
			packages.remove(0);
		}

		downloadNextPackage();
	}

	private static final int HTTP_OK = 200;
}
