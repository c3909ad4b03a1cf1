package com.telvator.bfglib;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class bfgZip {
	private final static String TAG = "bfgZip";
	private ZipFile zipFile;
	
	/**
	 * A failed open is swallowed and leaves zipFile as it was. The result only says whether
	 * zipFile is set.
	 */
	public boolean zipOpenFile(String zipFilePath) {
		try {
			zipFile = new ZipFile(zipFilePath);
		} catch (Exception e) {
		}
		return (zipFile != null);
	}

	public boolean zipCloseFile()
	{
		if (zipFile != null) {
			zipFile.getName();
			try {
				zipFile.close();
			} catch (Exception e) {
			}
		}
		return true;
	}
	
	/**
	 * Requires a prior successful zipOpenFile, otherwise entries() throws and the method returns
	 * false. Any exception stops extraction partway and leaves files already written in place.
	 */
	public boolean unzipFileTo(String path, boolean createNoMedia) {
		final int kBufferSize = 4096;
		byte[] data = new byte[kBufferSize];
		InputStream in;
		boolean retval = false;
		OutputStream out = null;
		int numBytesRead;

		//Ensure the location we want to unzip to is valid and available on this device
		String state = Environment.getExternalStorageState();
		// Mounted external storage is required even when path points elsewhere.
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			return retval;
		}
		
		try {
			new File(path).mkdirs();
			// The trailing separator keeps a sibling such as /data/out2 from passing the prefix
			// check for /data/out.
			String canonicalRoot = new File(path).getCanonicalPath() + File.separator;
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements() ) {
				ZipEntry ze = entries.nextElement();
				String fileToUnzip = ze.getName();
				
				// Skip entries that would land outside the target directory
				if (!new File(path + "/" + fileToUnzip).getCanonicalPath().startsWith(canonicalRoot)) {
					continue;
				}
				
				if (ze.isDirectory()) {
					//Create the directory if it doesn't exist
					File unzipDirectory = new File(path + "/" + fileToUnzip);
					unzipDirectory.mkdirs();
				}
				else {
					//Open the input stream and create the output file
					in = zipFile.getInputStream(ze);
					String unzipFile = path + "/" + fileToUnzip;
					
					// An entry may sit in a folder that has no entry of its own.
					new File(unzipFile).getParentFile().mkdirs();
					out = new FileOutputStream(unzipFile);
					
					do {
						numBytesRead = in.read(data,0,data.length);
						if (numBytesRead > 0) {
							out.write(data, 0, numBytesRead);
						}
					} while (numBytesRead >= 0);
					
					out.flush();
					out.close();
					in.close();
				}
			}
			retval = true;
		} catch (Exception e) {
			// The entry's input stream closes with zipFile in zipCloseFile.
			try {
				if (out != null)
					out.close();
			} catch (Exception e2) {
			}
		}
		
		return retval;
	}
}
