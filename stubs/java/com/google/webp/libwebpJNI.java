/*
 * Stand-in for libwebp's Java binding (com.google.webp.libwebpJNI, a native library that no
 * registry serves): the two members bfgWebp calls, handing the decoding on to the pure-Java WebP
 * reader of com.twelvemonkeys.imageio:imageio-webp.
 */
package com.google.webp;

import com.twelvemonkeys.imageio.plugins.webp.WebPImageReaderSpi;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

public class libwebpJNI
{
    /** Fills width[0] and height[0]; returns 0 when the data is no WebP image, else 1. */
    public int WebPGetInfo(byte[] data, long data_size, int[] width, int[] height)
    {
        // The whole image is decoded here only to read its size, whereas libwebp's WebPGetInfo
        // parses just the headers.
        BufferedImage image = decode(data, data_size);
        if (image == null)
            return 0;
        width[0] = image.getWidth();
        height[0] = image.getHeight();
        return 1;
    }

    /** The pixels as bytes A,R,G,B, row by row; null when the data is no WebP image. */
    public byte[] WebPDecodeARGB(byte[] data, long data_size, int[] width, int[] height)
    {
        BufferedImage image = decode(data, data_size);
        if (image == null)
            return null;
        width[0] = image.getWidth();
        height[0] = image.getHeight();
        int[] pixels = image.getRGB(0, 0, width[0], height[0], null, 0, width[0]);
        byte[] argb = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++)
        {
            argb[i * 4] = (byte) (pixels[i] >>> 24);
            argb[i * 4 + 1] = (byte) (pixels[i] >>> 16);
            argb[i * 4 + 2] = (byte) (pixels[i] >>> 8);
            argb[i * 4 + 3] = (byte) pixels[i];
        }
        return argb;
    }

    private static BufferedImage decode(byte[] data, long data_size)
    {
        try
        {
            ImageInputStream in = new MemoryCacheImageInputStream(new ByteArrayInputStream(data, 0, (int) data_size));
            ImageReader reader = new WebPImageReaderSpi().createReaderInstance(null);
            try
            {
                reader.setInput(in);
                return reader.read(0);
            }
            finally
            {
                reader.dispose();
            }
        }
        catch (IOException | RuntimeException e)
        {
            return null;
        }
    }
}
