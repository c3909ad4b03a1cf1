/*
 * Carries the state of one package download: its URL, the consumer that owns the files, the target
 * file name, an output stream and a retry count, all exposed through plain getters and setters.
 */
package com.telvator.bfglib;

import java.io.OutputStream;

public class bfgPackage {
    private int retryCount;
    private String url;
    private bfgPackageConsumer consumer;
    private String filename;
    private OutputStream outputStream;

    public int getretryCount() {
        return retryCount;
    }

    public void setretryCount(int value) {
        retryCount = value;
    }

    public String geturl() {
        return url;
    }

    public void seturl(String value) {
        url = value;
    }

    public bfgPackageConsumer getconsumer() {
        return consumer;
    }

    public void setconsumer(bfgPackageConsumer value) {
        consumer = value;
    }

    public String getfilename() {
        return filename;
    }

    public void setfilename(String value) {
        filename = value;
    }

    public OutputStream getoutputStream() {
        return outputStream;
    }

    public void setoutputStream(OutputStream value) {
        outputStream = value;
    }

    public bfgPackage(String url, bfgPackageConsumer consumer) {
        // A new download starts with no retries counted.
        retryCount = 0;
        this.url = url;
        this.consumer = consumer;
        // The archive is named package.zip inside the consumer's package path, so the consumer
        // must be non-null; for the icon manager this gives <package path>/.icons/package.zip.
        this.filename = this.consumer.getPackagePath() + "/package.zip";
    }
}
