/*
 * Exercises the file-backed URL cache against the local content server, which is started once for
 * the class. One test follows one URL through a download, a conditional download answered 304,
 * freshness judged from a rewritten Date header, loss of the cached file, a refused status and a
 * failed connection. The other downloads the issue's zip enclosure and unpacks it into the cache
 * while listening for notifications. It then checks that an entry whose path climbs out of its
 * target folder stops the unpacking, both into the cache and into a plain folder.
 */
package com.altero.pugpig.net;

import com.altero.pugpig.AppHost;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.RunnableWith;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DocumentCacheTest
{
    static final String ISSUE = "http://localhost:8340/issues/pw-2024-03/";

    @BeforeClass
    public static void server()
    {
        AppHost.startContentServer();
    }

    static PPFileURLCache cache(String name)
    {
        // Each name gives a separate folder under the app's cache directory, so the two tests
        // never see each other's files.
        return new PPFileURLCache().initWithPath(new File(RuntimeEnvironment.getApplication().getCacheDir(), name).getPath());
    }

    static boolean download(DocumentCache cache, URL url) throws InterruptedException
    {
        final CountDownLatch done = new CountDownLatch(1);
        // The callback runs inside an anonymous class, which can only capture effectively final
        // locals; the one-element array carries the Boolean out, and the latch blocks until the
        // callback has run.
        final boolean[] result = new boolean[1];
        cache.downloadURL(url, new RunnableWith<Boolean>()
        {
            @Override
            public void run(Boolean ok)
            {
                result[0] = ok;
                done.countDown();
            }
        });
        // await returns false if no answer comes within 30 seconds, which fails the test and names
        // the URL.
        assertTrue("no answer for " + url, done.await(30, TimeUnit.SECONDS));
        return result[0];
    }

    static byte[] served(String path) throws Exception
    {
        // The file as it lies in the issue folder on disk; the tests compare it with what the
        // cache stored for the matching ISSUE URL.
        return Files.readAllBytes(new File("stubs/content/issues/pw-2024-03/" + path).toPath());
    }

    // Stands for time passing: the cached copy's Date header set back by the minutes given
    static void fetchedMinutesAgo(DocumentCache cache, URL url, int minutes)
    {
        Dictionary headers = cache.headerFieldsForURL(url);
        // Every key spelled "Date" in any case is removed first, so the new value cannot sit
        // beside an older one under a different case.
        for (String key : headers.allKeys())
        {
            if (key.equalsIgnoreCase("Date"))
            {
                headers.removeObjectForKey(key);
            }
        }
        // HTTP date format in GMT; the US locale keeps day and month names in English.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        // For 120 minutes the date is now minus 120 × 60000 = 7,200,000 ms.
        headers.setObject(format.format(new Date(System.currentTimeMillis() - minutes * 60000L)), "Date");
        // Writing the headers back is what makes isURLStale see the new date.
        cache.setHeaderFields(headers, url);
    }

    @Test
    public void conditionalDownloadKeepsTheCopyOnNotModifiedAndJudgesFreshnessByCacheControl() throws Exception
    {
        PPFileURLCache cache = cache("Conditional");
        URL css = new URL(ISSUE + "style.css");

        assertTrue(download(cache, css));
        assertArrayEquals(served("style.css"), cache.dataForURL(css));
        // The ETag is the validator the next request sends, so it must be stored with the copy.
        assertNotNull(cache.headerFieldsForURL(css).objectForCaseInsensitiveStringKey("ETag"));

        // The validators go with the next request: the server answers 304 and the copy stays
        cache.setData("kept".getBytes(), css);
        assertTrue(download(cache, css));
        assertEquals("kept", new String(cache.dataForURL(css)));

        // An asset lives an hour (max-age=3600), a feed a minute (max-age=60)
        fetchedMinutesAgo(cache, css, 10);
        // Ten minutes is under the hour of max-age=3600, so fresh; 120 minutes is over it, so
        // stale. The feed is already stale at ten minutes, past its 60 seconds.
        assertFalse(cache.isURLStale(css));
        fetchedMinutesAgo(cache, css, 120);
        assertTrue(cache.isURLStale(css));
        URL feed = new URL(ISSUE + "feed.xml");
        assertTrue(download(cache, feed));
        fetchedMinutesAgo(cache, feed, 10);
        assertTrue(cache.isURLStale(feed));

        // A copy whose file is gone is stale, and its headers go with it
        fetchedMinutesAgo(cache, css, 10);
        // The copy was made fresh again just above, so the staleness found next can only come from
        // the missing file.
        new File(cache.filePathForURL(css)).delete();
        assertTrue(cache.isURLStale(css));
        assertNull(cache.headerFieldsForURL(css));
        // A URL with no stored headers at all also counts as stale.
        assertTrue(cache.isURLStale(new URL(ISSUE + "never-fetched.css")));

        // A status the server refuses with stores nothing; only a failed connection is an error
        URL missing = new URL(ISSUE + "missing.css");
        // The request got an answer, so the download reports true even though the server refused
        // it.
        assertTrue(download(cache, missing));
        assertNull(cache.dataForURL(missing));
        assertNull(cache.headerFieldsForURL(missing));
        assertFalse(download(cache, new URL("http://localhost:1/issues/style.css")));
    }

    // A zip of the given entries, each holding its name
    static void zip(File file, String... names) throws Exception
    {
        // The cache path of a URL never downloaded may have no folder yet.
        file.getParentFile().mkdirs();
        try (ZipOutputStream entries = new ZipOutputStream(new FileOutputStream(file)))
        {
            for (String name : names)
            {
                // Each entry holds its own name as its bytes, so any extracted file shows which
                // entry it came from.
                entries.putNextEntry(new ZipEntry(name));
                entries.write(name.getBytes());
                entries.closeEntry();
            }
        }
    }

    @Test
    public void unpacksTheEnclosureBesideItAndRefusesPathsOutsideTheFolder() throws Exception
    {
        PPFileURLCache cache = cache("Unpack");
        URL zip = new URL(ISSUE + "content.zip");
        assertTrue(download(cache, zip));

        final ArrayList<Notification> heard = new ArrayList<>();
        Object listener = new Object()
        {
            void heard(Notification notification)
            {
                heard.add(notification);
            }
        };
        // The observer is called through its method named "heard"; a null object means
        // notifications from any sender.
        NotificationCenter.addObserver(listener, "heard", Document.PageUpdatedNotification, null);
        NotificationCenter.addObserver(listener, "heard", Document.UnpackCompletedNotification, null);
        Document document = new Document().initWithEntry(Dictionary.withObject("pw-2024-03", "id"));

        assertTrue(cache.unzipURL(zip, document));
        // Running what is queued on the main looper delivers the posted notifications before the
        // list is counted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertArrayEquals(served("images/feature.png"), cache.dataForURL(new URL(ISSUE + "images/feature.png")));
        assertArrayEquals(served("style.css"), cache.dataForURL(new URL(ISSUE + "style.css")));
        // Five notifications in all: the first carries the URL of style.css in its userInfo, and
        // the fifth comes from the document with "completed" set to true.
        assertEquals(5, heard.size());
        assertEquals(new URL(ISSUE + "style.css"), heard.get(0).userInfo().objectForKey("url"));
        assertSame(document, heard.get(4).object());
        assertTrue(heard.get(4).userInfo().boolForKey("completed"));
        // Null name and object remove the listener from every notification, so later unpacking in
        // this test adds nothing to the list.
        NotificationCenter.removeObserver(listener, null, null);

        // Into the cache: an entry that climbs out of the archive's folder stops the unpacking
        URL escaping = new URL(ISSUE + "escaping.zip");
        // The archive is written straight to the cache path of escaping.zip, so unzipURL finds it
        // without any download.
        zip(new File(cache.filePathForURL(escaping)), "../escaped.css");
        assertFalse(cache.unzipURL(escaping, document));
        // The URL that "../escaped.css" would resolve to, one folder above the issue.
        assertNull(cache.dataForURL(new URL("http://localhost:8340/issues/escaped.css")));

        // Into a folder: likewise
        URL bundle = new URL("http://localhost:8340/publish/bundle.zip");
        zip(new File(cache.filePathForURL(bundle)), "res/values/strings.xml", "../escaped.txt");
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Bundle/unpacked");
        // The safe entry comes first and is already written when the escaping one stops the
        // unpacking, which is why strings.xml is found below while escaped.txt is not.
        assertFalse(cache.unzipURL(bundle, folder.getPath()));
        assertTrue(new File(folder, "res/values/strings.xml").isFile());
        assertFalse(new File(folder.getParentFile(), "escaped.txt").exists());
    }
}
