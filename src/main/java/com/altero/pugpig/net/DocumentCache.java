package com.altero.pugpig.net;

import com.altero.pugpig.util.DateUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.Log;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Base class for caches that store document resources and their response headers, keyed by URL.
 * <p>
 * Subclasses such as FileURLCache provide the actual storage.
 */
public abstract class DocumentCache
{
	public abstract Object initWithPath(String path);

	public abstract boolean removeURL(URL inURL);

	public abstract byte[] dataForURL(URL inURL);

	public abstract URL cacheURLForURL(URL inURL);

	public abstract String filePathForURL(URL inURL);

	public abstract void setLastModifiedDate(Date date, URL inURL);
	public abstract Date lastModifiedDateForURL(URL inURL);

	public abstract boolean isEmpty();

	public abstract Dictionary headerFieldsForURL(URL inURL);
	public abstract void setHeaderFields(Dictionary headers, URL inURL);

	public abstract boolean setData(byte[] data, URL inURL);
	public abstract boolean setDataFromFile(String inFilePath, URL inURL);
	public abstract boolean copyDataFromFile(String inFilePath, URL inURL);

	static File cacheWorkingFolder = null;

	/**
	 * Returns true when the cached copy should be fetched again: there are no headers, the file is
	 * gone, no-cache or no-store is present, or the computed age is zero or exceeds the freshness
	 * lifetime.
	 */
	public boolean isURLStale(URL inURL)
	{
		Dictionary headers = headerFieldsForURL(inURL);
		if (headers == null)
		{
			// No cached headers for this item
			return true;
		}
		if (!FileManager.fileExistsAtPath(filePathForURL(inURL)))
		{
			// The headers exist, but the cached file has been removed
			removeURL(inURL);
			return true;
		}
		int freshnessLifetime = 0, ageValue = 0;

		String theHeader = (String)headers.objectForCaseInsensitiveStringKey("Cache-Control");
		if (theHeader != null)
		{
			theHeader = theHeader.toLowerCase();
			ArrayList components = StringUtils.componentsSeparatedByString(theHeader, ",");
			for (int index = 0; index < components.size(); index++)
			{
				String component = (String)components.get(index);
				component = StringUtils.stringByTrimmingWhitespaceCharacters(component);
				if ("no-cache".equals(component) || "no-store".equals(component))
					return true;
				// "max-age=" is 8 characters, so "max-age=600" gives 600. If several appear, the
				// last one wins.
				if (component.startsWith("max-age="))
					freshnessLifetime = StringUtils.stringIntegerValue(component.substring(8));
			}
		}

		theHeader = (String)headers.objectForCaseInsensitiveStringKey("Age");
		if (theHeader != null)
		{
			ageValue = StringUtils.stringIntegerValue(theHeader);
			if (ageValue > 0)
			{
				// Account for time elapsed since file last updated
				Date modificationTimestamp = lastModifiedDateForURL(inURL);
				// Adds the seconds since the cached file was last modified: Age 30 with a file
				// modified 100 s ago gives 130. A zero or negative Age is reset to 0.
				float secondsAlive = -(modificationTimestamp.getTime() - new Date().getTime()) / 1000.0f;
				if (secondsAlive > 0)
					ageValue += (int)secondsAlive;
			}
			else
				ageValue = 0;
		}

		Date date = null;

		theHeader = (String)headers.objectForCaseInsensitiveStringKey("Date");
		if (theHeader != null)
		{
			date = DateUtils.dateWithHTTPDTFString(theHeader);
			if (date != null)
			{
				// The age is at least the time elapsed since the Date header. A Date in the future
				// counts as 0.
				float ageValueFloat = -(date.getTime() - new Date().getTime()) / 1000.0f;
				if (ageValueFloat < 0)
					ageValueFloat = 0;
				ageValue = Math.max(ageValue, (int)ageValueFloat);
			}
		}

		// Expires is used only when Date parsed and no max-age was found. The lifetime is Expires
		// minus Date, so one hour apart gives 3600.
		if ((date != null) && (freshnessLifetime == 0))
		{
			theHeader = (String)headers.objectForCaseInsensitiveStringKey("Expires");
			if (theHeader != null)
			{
				Date expirationDate = DateUtils.dateWithHTTPDTFString(theHeader);
				if (expirationDate != null)
				{
					float freshnessLifetimeFloat = (expirationDate.getTime() - date.getTime()) / 1000.0f;
					freshnessLifetime = (int)freshnessLifetimeFloat;
				}
			}
		}

		// An age of zero counts as stale. Entries with neither Age nor Date, or fetched within the
		// current second, are therefore always refetched.
		return ((ageValue == 0) || (ageValue > freshnessLifetime));

	}

	/**
	 * Asynchronously download the URL 'sourceURL' and place the resulting data in the cache
	 * @param sourceURL URL to download
	 * @param completionBlock Callback run once the download has completed; receives false if
	 *  the download reported an error, true otherwise
	 */
	public void downloadURL(URL sourceURL, final RunnableWith<Boolean> completionBlock)
	{
		URLRequest request = new URLRequest(sourceURL);
		// Include any version-dependent headers in the request
		request.setAllHTTPHeaderFields(requestHeadersForURL(sourceURL));
		DocumentManager.sharedManager().willSendRequest(request);

		createWorkingFolder();

		final URL	finalSourceURL = sourceURL;
		final String finalTempPath;

		try
		{
			// The body goes to a temp file in the shared working folder and enters the cache only
			// through setDataFromFile.
			File tempSaveFile = File.createTempFile("KGURL.", ".tmp", cacheWorkingFolder);
			finalTempPath = tempSaveFile.getCanonicalPath();
			OutputStream	saveOutput = new BufferedOutputStream(new FileOutputStream(tempSaveFile), 4096);

			new AsynchronousDownloader().initWithRequest(request, saveOutput, new AsynchronousDownloadCompletionHandler()
			{
				@Override
				public void run(URLResponse response, byte[] data, Exception error)
				{
					if (error != null)
					{
						Helper.Log("Internal %s: %s", finalSourceURL.toString(), error);
					}
					else
					{
						Dictionary responseHeaders = null;
						int statusCode = 200;
						if (URLResponse.class.isAssignableFrom(response.getClass()))
						{
							responseHeaders = response.allHeaderFields();
							statusCode = response.statusCode();
						}

						// Only 2xx responses are stored. A 304 leaves the existing cached data and
						// headers untouched.
						boolean okResponse = ((statusCode / 100) == 2);
						if (okResponse && setDataFromFile(finalTempPath, finalSourceURL))
						{
							// Headers are written only after the data was accepted, so no headers
							// are stored for data that failed to save.
							setHeaderFields(responseHeaders, finalSourceURL);
						}
					}

					// Reports only whether the download raised an error. A non-2xx status or a
					// failed store still passes true.
					completionBlock.run(!(error != null));
				}
			});
		}
		catch (IOException e)
		{
			// The temporary file could not be created or opened for writing
			Helper.Log("Internal %s: %s", sourceURL.toString(), e);
			completionBlock.run(false);
		}
	}

	/*
	 * Returns request headers for caching purposes from the cached headers of the resource at url
	 */
	Dictionary requestHeadersForURL(URL url)
	{
		// Cached ETag and Last-Modified become If-None-Match and If-Modified-Since so the server
		// can reply 304. Empty values are skipped, and no cached headers gives an empty
		// dictionary.
		Dictionary responseHeaders = headerFieldsForURL(url);

		Dictionary requestHeaders = new Dictionary();
		if (responseHeaders != null)
		{
			String ifNoneMatch = (String)responseHeaders.objectForCaseInsensitiveStringKey("Etag");
			if (ifNoneMatch != null && ifNoneMatch.length() != 0)
				requestHeaders.setObject(ifNoneMatch, "If-None-Match");

			String ifModifiedSince = (String)responseHeaders.objectForCaseInsensitiveStringKey("Last-Modified");
			if (ifModifiedSince != null && ifModifiedSince.length() != 0)
				requestHeaders.setObject(ifModifiedSince, "If-Modified-Since");
		}

		return requestHeaders;
	}


	protected void createWorkingFolder()
	{
		// Does its work only while the static field is null. The folder is deleted and recreated
		// on that first call, discarding temp files from earlier runs.
		if (cacheWorkingFolder == null)
		{
			String unzipWorkingFolderPath = StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(),
					"KGWorkingCache");
			// Empty the folder before use
			FileManager.removeItemAtPath(unzipWorkingFolderPath);
			FileManager.createDirectoryAtPath(unzipWorkingFolderPath, true);
			cacheWorkingFolder = new File(unzipWorkingFolderPath);
		}
	}


	/**
	 * Unzips the contents of the zip file referenced by 'sourceURL' and adds each file extracted in this way to the cache
	 * @param sourceURL URL of the local zip file
	 * @param document Document notified of each extracted file and of completion
	 * @return true if file unzipped successfully
	 */
	public boolean unzipURL(final URL sourceURL, final Document document)
	{
		createWorkingFolder();
		ZipFile		zipFile;
		boolean			result = false;
		String			strPath = "";

		String 			sourcePath = filePathForURL(sourceURL);

		try
		{
			zipFile = new ZipFile(sourcePath);
			Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
			// An archive with no entries returns false.
			if (zipEntries.hasMoreElements())
			{
				byte[]	buffer = new byte[4096];
				int		bytesRead;
				// No header fields are written for entries extracted into a FileURLCache.
				boolean shouldWriteHeaders = !(this instanceof FileURLCache);
				String archiveFolder = URLUtils.URLWithString(".", sourceURL).toString();
				result = true;
				do
				{
					ZipEntry zipEntry = zipEntries.nextElement();
					InputStream zipStream = zipFile.getInputStream(zipEntry);
					// Extraction stops at the first entry whose stream cannot be opened.
					if (zipStream == null)
						result = false;
					else
					{
						strPath = zipEntry.getName();
						strPath = strPath.replace("\\", "/"); // Used for Windows formatted zip files

						// Directory entries (trailing "/") are skipped.
						if (!strPath.endsWith("/"))
						{
							// Unzip small entries into memory and larger ones into a temporary file, then add the data to the cache

							int entrySize = (int)zipEntry.getSize();
							// Entries under 4 MiB (4,194,304 bytes) are buffered in memory. Larger
							// ones go through a temp file in the working folder, which is deleted
							// after setDataFromFile.
							boolean unzipInMemory = (cacheWorkingFolder != null && entrySize < 4 * 1024 * 1024);

							OutputStream outStream;
							String unzipWorkingFile = null;
							if (unzipInMemory)
								outStream = new ByteArrayOutputStream(entrySize);
							else
							{
								File workingTempFile = File.createTempFile("KGunzipping.", ".tmp", cacheWorkingFolder);
								unzipWorkingFile = workingTempFile.getCanonicalPath();
								outStream = new FileOutputStream(workingTempFile);
							}

							do
							{
								bytesRead = zipStream.read(buffer, 0, buffer.length);
								if (bytesRead > 0)
									outStream.write(buffer, 0, bytesRead);
							}
							while (bytesRead > 0);

							Dictionary headers = null;
							String contentType = null;
							if (shouldWriteHeaders)
							{
								StringUtils.stringPathExtension(strPath);
								if (contentType != null)
									headers = Dictionary.withObject(contentType, "Content-Type");
							}
							// The entry path is resolved against the zip's URL, so "images/a.jpg"
							// sits beside the archive.
							URL fileURL = URLUtils.URLWithString(strPath, sourceURL);
							// An entry whose path leads out of the archive's folder is refused, and
							// the loop ends at it.
							result = fileURL.toString().startsWith(archiveFolder);
							boolean indexedFile;
							if (unzipInMemory)
								indexedFile = result && setData(((ByteArrayOutputStream)outStream).toByteArray(), fileURL);
							else
							{
								outStream.close();
								indexedFile = result && setDataFromFile(unzipWorkingFile, fileURL);
								FileManager.removeItemAtPath(unzipWorkingFile);
							}
							if (indexedFile)
							{
								if (shouldWriteHeaders)
									setHeaderFields(headers, fileURL);

								// Only entries the cache accepted are announced. A rejected entry
								// does not stop the loop.
								Dispatch.performSelectorOnMainThread(document, "sendPageUpdateNotificationForURL", fileURL);
							}
						}
						zipStream.close();
					}
				}
				while (result && zipEntries.hasMoreElements());
			}
			zipFile.close();
		}
		catch (IOException | OutOfMemoryError | ArrayIndexOutOfBoundsException e)
		{
			result = false;
			Log.log("Exception unzipping %s: %s", strPath, e);
		}

		Dictionary info = new Dictionary();
		info.setBool(result, "completed");
		info.setURLString(sourceURL, "url");

		// The completion notification is posted on the main queue whether or not unzipping
		// succeeded.
		Dispatch.mainQueue().post(new Runnable()
		{
			@Override
			public void run()
			{
				NotificationCenter.postNotification(Document.UnpackCompletedNotification, document, info);
			}
		});

		return result;
	}

	/**
	 * Unzips the contents of the zip file referenced by 'sourceURL' and extracts the contents to destinationFolderPath.
	 * @param sourceURL URL of the local zip file
	 * @param destinationFolderPath Folder to unzip contents to
	 * @return true if file unzipped successfully
	 */
	public boolean unzipURL(URL sourceURL, String destinationFolderPath)
	{
		// Returns false at the first entry that fails. Files already moved into the destination
		// stay there.
		createWorkingFolder();
		ZipFile		zipFile;
		boolean			result = false;
		String			strPath = "";

		String 			sourcePath = filePathForURL(sourceURL);

		try
		{
			zipFile = new ZipFile(sourcePath);
			Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
			if (zipEntries.hasMoreElements())
			{
				byte[]	buffer = new byte[4096];
				int		bytesRead;
				result = true;
				do
				{
					ZipEntry zipEntry = zipEntries.nextElement();
					InputStream zipStream = zipFile.getInputStream(zipEntry);
					if (zipStream == null)
						result = false;
					else
					{
						strPath = zipEntry.getName();
						strPath = strPath.replace("\\", "/"); // Used for Windows formatted zip files

						if (!strPath.endsWith("/"))
						{
							// First unzip into a temporary file, and move the file to the destination once unzipping is complete

							String unzipWorkingFile = StringUtils.stringByAppendingPathComponent(
									cacheWorkingFolder.getCanonicalPath(), UUID.randomUUID().toString());
							// A UUID name keeps concurrent extractions from colliding in the
							// shared working folder.
							OutputStream outStream = new FileOutputStream(unzipWorkingFile);

							do
							{
								bytesRead = zipStream.read(buffer, 0, buffer.length);
								if (bytesRead > 0)
									outStream.write(buffer, 0, bytesRead);
							}
							while (bytesRead > 0);

							outStream.flush();
							outStream.close();

							String targetFile = StringUtils.stringByAppendingPathComponent(destinationFolderPath, strPath);
							// Refuse entries whose path would place them outside the destination folder
							boolean insideDestination = new File(targetFile).getCanonicalPath()
									.startsWith(new File(destinationFolderPath).getCanonicalPath() + File.separator);
							if (!insideDestination)
							{
								// The temp file is removed, and the loop ends at this entry.
								FileManager.removeItemAtPath(unzipWorkingFile);
								result = false;
							}
							else
							{
								String targetFolder = StringUtils.stringByDeletingLastPathComponent(targetFile);
								// Parent folders are created here because directory entries are
								// skipped.
								result = FileManager.createDirectoryAtPath(targetFolder, true);

								if (result)
									result = FileManager.moveItemAtPath(unzipWorkingFile, targetFile);
							}
						}
						zipStream.close();
					}
				}
				while (result && zipEntries.hasMoreElements());
			}
			zipFile.close();
		}
		catch (IOException | OutOfMemoryError | ArrayIndexOutOfBoundsException e)
		{
			result = false;
			Log.log("Exception unzipping %s: %s", strPath, e);
		}

		if (!result)
			Log.log("Unzip failed: %s", sourceURL);

		return result;
	}
}
