/*
 * Sends URLs as HTTP GET requests and keeps those that cannot be delivered in an app-private text
 * file, one URL per line, for a later retry when the service handles an intent. onHandleIntent
 * first merges the pending file and the running file into one pending file without duplicates,
 * then moves its contents into the running file and sends or re-caches each URL. All static
 * methods share these two files and lock on the CACHE_FILENAME string constant. When the pending
 * file would reach MAX_FILE_SIZE, lines containing HEARTBEAT_TAG are dropped from the top of the
 * file until enough bytes are freed.
 */
package com.telvator.bfglib.bfgreporting;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.telvator.bfglib.bfgReachability;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class bfgCachedQueueRunner extends IntentService {

	public static final String TAG = "cachedQueueRunner";
	private static final String CACHE_FILENAME = "queuedCache.txt";
	private static final String RUNNING_CACHE_FILENAME = "runningCache.txt";
	/**
	 * Keeps onHandleIntent from re-entering; IntentService delivers intents one at a time on its
	 * single worker thread.
	 */
	private static volatile boolean queueRunning = false;
	private static final int BUFFER_SIZE = 4096;
	/**
	 * Byte cap for the pending file, compared against File.length().
	 */
	private static final long MAX_FILE_SIZE = 1000000;
	/**
	 * Only lines containing this substring may be removed when trimming; every other line is
	 * always kept.
	 */
	private static final String HEARTBEAT_TAG = "/pgr/";

	public bfgCachedQueueRunner() {
		super("cachedQueueRunner");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!queueRunning) {
			queueRunning = true;
			// Merging first folds any running file still on disk back into the pending file, so
			// those URLs are retried. getCacheContents then empties the pending file, so URLs
			// re-cached inside the loop land in a fresh pending file.
			mergeCacheFiles(this);
			String fileString = getCacheContents(this);
			// split drops trailing empty strings, and the isEmpty check below skips blank lines in
			// the middle.
			String[] urls = fileString.split("\n");
			for (int i=0; i<urls.length; i++) {
				String url = urls[i];
				if (!TextUtils.isEmpty(url)) {
					// status 0 means no internet connection
					if (bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus() == 0) {
						cacheURL(url, this);
					} else {
						sendURLAndCacheOnFailure(url, this);					
					}
				}
			}
			// The running file is removed only after every URL has been either sent or re-cached.
			deleteFile(RUNNING_CACHE_FILENAME);
			queueRunning = false;
		}
	}

	/**
	 * Caches the URL when the device is offline, the response status is not 200, or an IOException
	 * occurs. Any other exception is only logged, so that URL is not cached. cacheURL runs after
	 * the lock is released and takes the lock itself.
	 */
	public static void sendURLAndCacheOnFailure(String url, Context context) {
		boolean cacheIt = false;
		synchronized (CACHE_FILENAME) {
			if (!TextUtils.isEmpty(url)) {
				if (bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus() != 0) {
					HttpClient httpClient = new DefaultHttpClient();
					try {
						HttpGet getRequest = new HttpGet(url);
						HttpResponse httpResponse = httpClient.execute(getRequest);
						if (httpResponse.getStatusLine().getStatusCode() != 200) {
							cacheIt = true;
						}
					} catch (IOException e) {
						Log.e(TAG, "Got exception performing get for url: "+url, e);
						cacheIt = true;
					} catch (Exception e) {
						Log.e(TAG, "", e);
					} finally {
						// A new DefaultHttpClient is built on each call, so its connections are
						// released here.
						httpClient.getConnectionManager().shutdown();
					}
				} else {
					cacheIt = true;
				}
			}
		}
		if (cacheIt) {
			cacheURL(url, context);
		}
	}

	/**
	 * Appends the URL plus a newline to the pending file. Example: a 999,990-byte file and a
	 * 20-character ASCII URL give urlSize 21; 999,990 + 21 = 1,000,011, which is at least
	 * 1,000,000, so heartbeats are trimmed until the file is at most 999,979 bytes before the
	 * append.
	 */
	private static void cacheURL(String url, Context context) {
		long currentFileSize = 0;
		synchronized (CACHE_FILENAME) {
			File file = new File(context.getFilesDir().getAbsolutePath()+'/'+CACHE_FILENAME);
			if (file.exists()) {
				currentFileSize = file.length();
			}
		}
		// Uses the default charset, the same encoding as the write below, so the size estimate
		// matches the bytes appended.
		long urlSize = (url+'\n').getBytes().length;
		if (currentFileSize + urlSize >= MAX_FILE_SIZE) {
			removeHeartbeatsFromCacheDownToLimit(context, MAX_FILE_SIZE - urlSize);
		}

		synchronized (CACHE_FILENAME) {
			FileOutputStream fos = null;
			try {
				fos = context.openFileOutput(CACHE_FILENAME, Context.MODE_APPEND);
				url = url + '\n';
				byte[] bytes = url.getBytes();
				fos.write(bytes, 0, bytes.length);
				fos.flush();
			} catch (FileNotFoundException e) {
				Log.e(TAG, "Failed to open cache file for writing", e);
			} catch (IOException e) {
				Log.e(TAG, "Failed writing to cache file", e);
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						Log.e(TAG, "Failed closing stream to cache file", e);
					}
				}
			}
		}
	}

	/**
	 * Reads the whole pending file in 4096-byte chunks, or returns "" if the file is missing or
	 * unreadable. When the result is non-empty, it copies it into the running file and deletes the
	 * pending file.
	 */
	private static String getCacheContents(Context context) {
		String fileString = "";
		synchronized (CACHE_FILENAME) {
			FileInputStream fis = null;
			try {
				fis = context.openFileInput(CACHE_FILENAME);
				byte[] buffer = new byte[BUFFER_SIZE];
				int bytesRead = fis.read(buffer, 0, BUFFER_SIZE);
				while (bytesRead > 0) {
					fileString = fileString + new String(buffer, 0, bytesRead);
					bytesRead = fis.read(buffer, 0, BUFFER_SIZE);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				fileString = "";
			} catch (IOException e) {
				e.printStackTrace();
				fileString = "";
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
			if (!TextUtils.isEmpty(fileString)) {
				FileOutputStream fos = null;
				try {
					fos = context.openFileOutput(RUNNING_CACHE_FILENAME, Context.MODE_PRIVATE);
					byte[] bytes = fileString.getBytes();
					fos.write(bytes, 0, bytes.length);
					// Deletion comes after the write, so if opening or writing the running file
					// throws, the pending file is kept.
					context.deleteFile(CACHE_FILENAME);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}					
				}
			}
		}
		return fileString;
	}
	
	/**
	 * Reads both files into a HashSet, so duplicate lines collapse and line order is lost. A
	 * missing file splits to a single empty string, which is written as a blank line that later
	 * readers skip.
	 */
	private static void mergeCacheFiles(Context context) {
		long currentFileSize = 0;
		synchronized (CACHE_FILENAME) {
			Set<String> urls = new HashSet<String>();
			FileInputStream fis = null;
			String fileString = "";
			try {
				fis = context.openFileInput(CACHE_FILENAME);
				byte[] buffer = new byte[BUFFER_SIZE];
				int bytesRead = fis.read(buffer, 0, BUFFER_SIZE);
				while (bytesRead > 0) {
					fileString = fileString + new String(buffer, 0, bytesRead);
					bytesRead = fis.read(buffer, 0, BUFFER_SIZE);
				}
			} catch (FileNotFoundException e) {
				Log.d(TAG, "FileNotFoundException because we deleted "+CACHE_FILENAME);
				fileString = "";
			} catch (IOException e) {
				e.printStackTrace();
				fileString = "";
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			String[] strings = fileString.split("\n");
			for (int i=0; i<strings.length; i++) {
				urls.add(strings[i]);
			}
			
			try {
				fileString = "";
				fis = context.openFileInput(RUNNING_CACHE_FILENAME);
				byte[] buffer = new byte[BUFFER_SIZE];
				int bytesRead = fis.read(buffer, 0, BUFFER_SIZE);
				while (bytesRead > 0) {
					fileString = fileString + new String(buffer, 0, bytesRead);
					bytesRead = fis.read(buffer, 0, BUFFER_SIZE);
				}
			} catch (FileNotFoundException e) {
				Log.d(TAG, "FileNotFoundException because we deleted "+RUNNING_CACHE_FILENAME);
				fileString = "";
			} catch (IOException e) {
				e.printStackTrace();
				fileString = "";
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			strings = fileString.split("\n");
			for (int i=0; i<strings.length; i++) {
				urls.add(strings[i]);
			}
			
			// Both files are deleted before rewriting, so no running file remains and the new
			// pending file holds the union.
			context.deleteFile(CACHE_FILENAME);
			context.deleteFile(RUNNING_CACHE_FILENAME);
			
			FileOutputStream fos = null;
			try {
				fos = context.openFileOutput(CACHE_FILENAME, Context.MODE_PRIVATE);
				for (String url : urls) {
					url = url + '\n';
					byte[] bytes = url.getBytes();
					fos.write(bytes, 0, bytes.length);
					fos.flush();
				}
			} catch (FileNotFoundException e) {
				Log.e(TAG, "Failed to open cache file for writing", e);
			} catch (IOException e) {
				Log.e(TAG, "Failed writing to cache file", e);
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						Log.e(TAG, "Failed closing stream to cache file", e);
					}
				}
			}
			File file = new File((context.getFilesDir().getAbsolutePath()+"/"+CACHE_FILENAME));
			if (file.exists()) {
				currentFileSize = file.length();
			}
		}
		
		// After a merge the file is trimmed down to exactly the cap, with no room reserved for a
		// new URL.
		if (currentFileSize > MAX_FILE_SIZE) {
			removeHeartbeatsFromCacheDownToLimit(context, MAX_FILE_SIZE);
		}
	}	
	
	/**
	 * amountToReduce is file size minus max. Heartbeat lines are skipped from the top, and their
	 * bytes (newline excluded) are summed until the sum reaches amountToReduce. Example: size
	 * 1,000,050 with max 1,000,000 needs 50; dropping two 30-byte heartbeats gives 60, so later
	 * heartbeats are kept. If there are too few heartbeats, the file stays above max. Blank lines
	 * are also removed.
	 */
	private static void removeHeartbeatsFromCacheDownToLimit(Context context, long max) {
		long currentFileSize = 0;
		long amountToReduce = 0;
		synchronized (CACHE_FILENAME) {
			File file = new File((context.getFilesDir().getAbsolutePath()+"/"+CACHE_FILENAME));
			if (file.exists()) {
				currentFileSize = file.length();
				amountToReduce = currentFileSize - max;
			}
			
			FileInputStream fis = null;
			FileOutputStream fos = null;
			long amountReduced = 0;
			String fileString = "";
			try {
				fis = context.openFileInput(CACHE_FILENAME);
				Scanner fileScanner = new Scanner(fis);
				while (fileScanner.hasNextLine()) {
					String currentLine = fileScanner.nextLine();
					if (amountReduced >= amountToReduce || !currentLine.contains(HEARTBEAT_TAG)) {
						if (!TextUtils.isEmpty(currentLine)) {
							fileString = fileString + '\n' + currentLine;
						}
					} else {
						amountReduced = amountReduced + currentLine.getBytes().length;
					}
				}
				long wrote = 0;
				// fileString starts with a newline, so the first element is empty and is written
				// as one leading blank line.
				String[] strings = fileString.split("\n");
				fos = context.openFileOutput(CACHE_FILENAME, Context.MODE_PRIVATE);
				for (String string : strings) {
					string = string + '\n';
					byte[] bytes = string.getBytes();
					wrote += bytes.length;
					fos.write(bytes, 0, bytes.length);
					fos.flush();
				}
				Log.d(TAG, "wrote bytes: "+wrote);
			} catch (FileNotFoundException e) {
				Log.e(TAG, "Failed to open cache file for writing", e);
			} catch (IOException e) {
				Log.e(TAG, "Failed writing to cache file", e);
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						Log.e(TAG, "Failed closing stream to cache file", e);
					}
				}
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						Log.e(TAG, "Failed closing stream to cache file", e);
					}
				}
			}
			// The file is measured again only for the debug log.
			file = new File((context.getFilesDir().getAbsolutePath()+"/"+CACHE_FILENAME));
			if (file.exists()) {
				currentFileSize = file.length();
				Log.d(TAG, "measured file size = "+currentFileSize);
			}
		}
	}
}
