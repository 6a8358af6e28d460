/*
 * Reads a whole local file or URL into a byte array, and hashes data with MD5. Both readers return
 * null rather than throwing when the source is missing or unreadable, and both drain their stream
 * through the shared readAll loop. URLs under the app's asset folder are opened through the asset
 * manager instead of as URLs.
 */
package com.altero.pugpig.util;

import com.altero.pugpig.app.Application;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Reading whole files and URLs into byte arrays, and digests.
 */
public class DataUtils
{
    private static final String kAssetPath = "/android_asset/";

    public static byte[] MD5Digest(byte[] data)
    {
        try
        {
            return MessageDigest.getInstance("MD5").digest(data);
        }
        catch (NoSuchAlgorithmException e)
        {
            // Every Java platform is required to provide MD5, so this is not expected to happen;
            // it is rethrown unchecked so callers need no catch.
            throw new IllegalStateException(e);
        }
    }

    // The file's bytes, or null when it cannot be read.
    public static byte[] dataWithContentsOfFile(String path)
    {
        if (path == null)
        {
            return null;
        }
        try (InputStream in = new FileInputStream(path))
        {
            return readAll(in);
        }
        catch (IOException e)
        {
            return null;
        }
    }

    // The URL's contents (file or network; file:///android_asset/ is the app's assets), or null
    // when they cannot be read.
    public static byte[] dataWithContentsOfURL(URL url)
    {
        if (url == null)
        {
            return null;
        }
        boolean asset = "file".equals(url.getProtocol()) && url.getPath().startsWith(kAssetPath);
        try (InputStream in = asset ? Application.assets().open(url.getPath().substring(kAssetPath.length())) : url.openStream())
        {
            return readAll(in);
        }
        catch (IOException e)
        {
            PPLog.Log("DataUtils: could not read %s: %s", url, e);
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int n;
        // Reads up to 16 KB at a time and appends each chunk until read returns -1 at the end of
        // the stream.
        while ((n = in.read(buffer)) > 0)
        {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
