package com.altero.pugpig.net;

import com.altero.pugpig.util.Dictionary;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;

/**
 * A document cache in a folder on disk. The resource of a URL whose (decoded) path is /P is the
 * file ROOT/P, whatever the URL's host, query or fragment; its response headers are stored beside
 * it as ROOT/P.plist. So cacheURLForURL(http:///rel) is the file URL of ROOT/rel.
 */
public class FileURLCache extends DocumentCache
{
    protected String _rootPath;

    @Override
    public Object initWithPath(String path)
    {
        File root = new File(path);
        try
        {
            root = root.getCanonicalFile();
        }
        catch (IOException e)
        {
            root = root.getAbsoluteFile();
        }
        _rootPath = root.getPath();
        return this;
    }

    @Override
    public String filePathForURL(URL inURL)
    {
        String path;
        try
        {
            path = inURL.toURI().getPath();
        }
        catch (URISyntaxException e)
        {
            path = inURL.getPath();
        }
        if (path == null || !path.startsWith("/"))
        {
            path = "/" + (path == null ? "" : path);
        }
        return _rootPath + path;
    }

    // A file URL whose string holds the plain (unescaped) path
    @Override
    public URL cacheURLForURL(URL inURL)
    {
        try
        {
            return new URL("file", "", filePathForURL(inURL));
        }
        catch (MalformedURLException e)
        {
            return null;
        }
    }

    @Override
    public byte[] dataForURL(URL inURL)
    {
        try
        {
            return Files.readAllBytes(new File(filePathForURL(inURL)).toPath());
        }
        catch (IOException e)
        {
            return null;
        }
    }

    @Override
    public boolean setData(byte[] data, URL inURL)
    {
        File file = new File(filePathForURL(inURL));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file))
        {
            out.write(data);
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    // Moves the file into the cache
    @Override
    public boolean setDataFromFile(String inFilePath, URL inURL)
    {
        File file = new File(filePathForURL(inURL));
        file.getParentFile().mkdirs();
        try
        {
            Files.move(new File(inFilePath).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    @Override
    public boolean copyDataFromFile(String inFilePath, URL inURL)
    {
        File file = new File(filePathForURL(inURL));
        file.getParentFile().mkdirs();
        try
        {
            Files.copy(new File(inFilePath).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    // Removes the file and its headers; true when the file was there and is gone
    @Override
    public boolean removeURL(URL inURL)
    {
        String path = filePathForURL(inURL);
        new File(path + ".plist").delete();
        return new File(path).delete();
    }

    @Override
    public Dictionary headerFieldsForURL(URL inURL)
    {
        return Dictionary.withContentsOfFile(filePathForURL(inURL) + ".plist");
    }

    // Null headers remove the stored ones
    @Override
    public void setHeaderFields(Dictionary headers, URL inURL)
    {
        File headersFile = new File(filePathForURL(inURL) + ".plist");
        if (headers == null)
        {
            headersFile.delete();
        }
        else
        {
            headersFile.getParentFile().mkdirs();
            headers.writeToFile(headersFile.getPath());
        }
    }

    @Override
    public Date lastModifiedDateForURL(URL inURL)
    {
        File file = new File(filePathForURL(inURL));
        return file.exists() ? new Date(file.lastModified()) : null;
    }

    @Override
    public void setLastModifiedDate(Date date, URL inURL)
    {
        new File(filePathForURL(inURL)).setLastModified(date.getTime());
    }

    // True when no file is stored under the root
    @Override
    public boolean isEmpty()
    {
        return !containsFile(new File(_rootPath));
    }

    private static boolean containsFile(File folder)
    {
        File[] children = folder.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                if (child.isFile() || containsFile(child))
                {
                    return true;
                }
            }
        }
        return false;
    }
}
