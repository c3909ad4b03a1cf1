/*
 * Indexes the entries of a zip file in the app's assets by name and size, then reads an entry's
 * bytes only when first asked for them and keeps them in that entry's record. initFromZipFile
 * builds the index. It is the only way to get a loader with a map and a zip name, so it must run
 * first. fileAddress is the one path to entry data: it maps the requested name to a device
 * variant, then, if the bytes are not yet cached, reopens the asset and scans forward to the
 * entry. The text, JSON and bitmap helpers all build on fileAddress, and destroy drops both the
 * cached bytes and the index.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipLoaderVM
{
	private Hashtable<String, CachedZipFile> filenames;
	private int entryCount;
	private String zipFilename;
	
	/**
	 * Returns null when there is no base context or when any exception occurs while opening or
	 * scanning. Callers must null-check. Every entry is visited once so that its size is known
	 * before any data is read.
	 */
	public static ZipLoaderVM initFromZipFile(String zipFilename)
	{
		try {
			Context context = bfgManager.getBaseContext();
			
			if (context != null) {
				InputStream is = context.getAssets().open(zipFilename);
				ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
				
				ZipLoaderVM vm = new ZipLoaderVM();
				vm.zipFilename = zipFilename;
				vm.filenames = new Hashtable<String, CachedZipFile>();
				vm.entryCount = 0;
				try {
	                ZipEntry entry;
	                while ((entry = zis.getNextEntry()) != null) {
	                    // Reading through the entry fills in a size that its header left unknown (-1).
	                    zis.closeEntry();
	                    // An entry whose name repeats replaces the earlier record in the map, yet
	                    // entryCount still counts both, so getNumFiles can exceed the number of
	                    // distinct names.
	                    vm.filenames.put(entry.getName(), vm.new CachedZipFile(entry.getSize()));
	                    vm.entryCount++;
	                }
	            } finally {
	            	zis.close();
	            }
	
				return vm;
			}
		} catch (Exception e) {}		
	
		return null;
	}
	
	public int getNumFiles()
	{
		return entryCount;
	}
	
	/**
	 * Splits at the last dot and passes the stem and extension as the two arguments to each device
	 * format, returning the first result present in the index. The order of the formats sets the
	 * priority. A name with no dot uses the whole name as the stem and "" as the extension. If
	 * nothing matches, the input comes back unchanged.
	 */
	public String findDeviceAppropriateName(String filename)
	{
		String leadingPart = null;
		String extension = "";
		int loc = filename.lastIndexOf('.');
		if (loc != -1) {
			leadingPart = filename.substring(0, loc);
			extension = filename.substring(loc + 1);
		}
		if (leadingPart == null)
			leadingPart = filename;
		
		String[] formats = bfgUtils.deviceAppropriateFormats();
		
		if (formats != null) {
			for (String format : formats) {
				String candidate = String.format(format, leadingPart, extension);
				if (filenames.get(candidate) != null) {
					return candidate;
				}
			}
		}
		return filename;
	}
	
	public byte[] fileAddress(String filename)
	{
		filename = findDeviceAppropriateName(filename);
		
		// A name missing from the index returns null without opening the asset.
		CachedZipFile zipFile = filenames.get(filename);
		if (zipFile == null)
			return null;
		
		if (zipFile.data != null)
			return zipFile.data;
		
		try {
			Context context = bfgManager.getBaseContext();
			
			if (context != null) {
				InputStream is = context.getAssets().open(zipFilename);
				ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));

				try {
					ZipEntry entry;
					while ((entry = zis.getNextEntry()) != null) {
						if (entry.getName().equals(filename)) {
							// The buffer is sized from the index, so an entry recorded with size 0
							// yields an empty array.
							byte[] data = new byte[zipFile.size];
							
							int position = 0;
							int numRead = 0;
							// Keeps reading until the buffer is full or read returns -1. For size
							// 10: the first pass adds 0 and reads 6; the second sets position to 6
							// and reads 4; then 6+4 is not below 10, so the loop stops.
							while (numRead >= 0 && position + numRead < zipFile.size) {
								position += numRead;
								numRead = zis.read(data, position, zipFile.size - position);
							};
							// Cached only once read whole, so a read error leaves nothing cached.
							zipFile.data = data;
							
							break;
						}
	                }
		        } finally {
		        	zis.close();
		        }
			}
		} catch (Exception e) {}
		
		// Null if the entry was not met in the stream or an exception came before the bytes were
		// cached.
		return zipFile.data;
	}
	
    public Hashtable<String,Object> objectFromJSONFile(String filename)
    {
    	String contents = fileAsText(filename);
    	return bfgSettings.readFromJSON(contents, null);
    }

	/**
	 * Decodes the bytes with the platform's default charset.
	 */
	public String fileAsText(String filename)
	{
		byte[] data = fileAddress(filename);
		
		if (data == null)
			return null;
		else
			return new String(data);
	}
	
	/**
	 * Ignores the given extension and tries the stem with png, then jpg. Each try goes through
	 * fileAddress, so device variants apply and the winner is cached. If neither exists it returns
	 * null. BitmapFactory also returns null for bytes it cannot decode.
	 */
	public Bitmap fileAsImage(String filename)
	{
		String[] kImageExtensions = new String[] { "png", "jpg" };
		
		String leadingPart = null;
		int loc = filename.lastIndexOf('.');
		if (loc != -1)
			leadingPart = filename.substring(0, loc);
		if (leadingPart == null)
			leadingPart = filename;
		
		int i;
		String imageName = null;
		for (i = 0; i < kImageExtensions.length; i++) {
			imageName = leadingPart + "." + kImageExtensions[i];
			if (fileAddress(imageName) != null) {
				break;
			}
		}
		if (i >= kImageExtensions.length)
			return null;
		
		// This second lookup is served from the cache filled by the loop above.
		byte[] data = fileAddress(imageName);
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}
	
	public byte[] fileAsSoundData(String filename)
	{
		return null;
	}
	
	/**
	 * After this, fileAddress returns null for every name, while getNumFiles still reports the old
	 * count.
	 */
	public void destroy()
	{
		if (filenames != null)
		{
			for (String key : filenames.keySet()) {
				filenames.get(key).data = null;
			}
			filenames.clear();
		}
	}
	
	/**
	 * Size from the entry header, or from the data descriptor when the header leaves it unknown,
	 * narrowed to int.
	 */
	private class CachedZipFile
	{
		public int size;
		public byte[] data;
		
	    public CachedZipFile(long s) {
	    	size = (int)s;
	    	data = null;
	    }
	}
}
