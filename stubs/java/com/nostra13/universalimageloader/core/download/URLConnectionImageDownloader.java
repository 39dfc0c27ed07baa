/*
 * Stand-in for the image loader's URLConnectionImageDownloader, which the served 1.8.x versions
 * no longer hold: it reads each image URL through java.net.URLConnection.
 */
package com.nostra13.universalimageloader.core.download;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class URLConnectionImageDownloader implements ImageDownloader {

    @Override
    public InputStream getStream(String imageUri, Object extra) throws IOException {
        URLConnection conn = new URL(imageUri).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(20000);
        return new BufferedInputStream(conn.getInputStream());
    }
}
