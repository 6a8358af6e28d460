package com.altero.pugpig.net;

import java.io.File;

/**
 * The app's file cache, one per document and one for the configuration bundle. Besides its own
 * folder it tidies the download working folder that every cache shares, where downloads that got
 * no storable answer (a 304, an error status, a failure) leave their temporary files.
 */
public class PPFileURLCache extends FileURLCache
{
    // Longer than a download can go without writing before its read times out
    static final long WorkingFileLifetime = 5 * 60 * 1000;

    @Override
    public PPFileURLCache initWithPath(String path)
    {
        super.initWithPath(path);
        return this;
    }

    // Deletes the shared working folder's files that no download or unzip is still writing
    public void gcSharedCache()
    {
        File folder = cacheWorkingFolder;
        File[] files = (folder != null) ? folder.listFiles() : null;
        if (files != null)
        {
            long now = System.currentTimeMillis();
            for (File file : files)
            {
                if (file.isFile() && now - file.lastModified() > WorkingFileLifetime)
                {
                    file.delete();
                }
            }
        }
    }
}
