// Stand-in for the Play APK expansion downloader library (not served): only what the game calls.
package com.google.android.vending.expansion.downloader;

/**
 * What a download screen hears from the downloader service.
 */
public interface IDownloaderClient
{
   int STATE_COMPLETED         = 5;
   int STATE_FAILED_UNLICENSED = 15;

   void onDownloadStateChanged(int newState);

   void onDownloadProgress(DownloadProgressInfo progress);
}
