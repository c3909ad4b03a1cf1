/*
 * Decodes WebP bytes, read from a file or passed in directly, into an ARGB_8888 Bitmap through the
 * libwebp JNI binding; each failure path returns null.
 */
package com.telvator.bfglib;

import android.graphics.Bitmap;

import com.google.webp.libwebpJNI;

import java.nio.ByteBuffer;

public class bfgWebp {
	private final static String TAG = "bfgWebp";
	
	public static Bitmap decodeWebPFromFile(String filePath) {
		byte[] webPImage = bfgUtils.dataWithContentsOfExternalFile(filePath);
		
		if (webPImage != null) {
			return decodeWebPFromData(webPImage, 1.0f);
		}
		return null;
	}

	public static Bitmap decodeWebPFromData(byte[] webPImage, float scale) {
		int[] widthArray = new int[1];
		int[] heightArray = new int[1];
		libwebpJNI webp = new libwebpJNI();
		byte[] argbArray;
		Bitmap retval = null;
		
		try {
			if (webp.WebPGetInfo(webPImage, webPImage.length, widthArray, heightArray) != 0) {
				argbArray = webp.WebPDecodeARGB(webPImage, webPImage.length, widthArray, heightArray);
				if (argbArray != null) {
					// Pack the decoded ARGB bytes into ints for createBitmap
					int[] colorArray = new int[argbArray.length/4];
					// ByteBuffer is big-endian by default, so the bytes FF 10 20 30 become the
					// color int 0xFF102030, the layout createBitmap expects.
					ByteBuffer.wrap(argbArray).asIntBuffer().get(colorArray);
					
					if (widthArray[0] > 0 && heightArray[0] > 0) {
						retval = Bitmap.createBitmap(colorArray, widthArray[0], heightArray[0], Bitmap.Config.ARGB_8888);
					}
				}
			}
		} catch (Exception e) {
			return null;
		}

		return retval;
	}
}
