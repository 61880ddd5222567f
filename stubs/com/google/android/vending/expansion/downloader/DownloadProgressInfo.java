// Stand-in for the Play APK expansion downloader library (not served): only what the game calls.
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo
{
   public long mOverallTotal;
   public long mOverallProgress;
}
