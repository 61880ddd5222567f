// Stand-in for the Play APK expansion downloader library (not served): only what the game calls.
package com.google.android.vending.expansion.downloader;

import android.content.Context;

import java.io.File;

public class Helpers
{
   public static String getExpansionAPKFileName(Context context, boolean isMain, int versionCode)
   {
      return (isMain ? "main." : "patch.") + versionCode + "." + context.getPackageName() + ".obb";
   }

   // Expansion files live in the app's OBB directory; the game never asks to delete a mismatch.
   public static boolean doesFileExist(Context context, String fileName, long fileSize, boolean deleteFileOnMismatch)
   {
      File file = new File(context.getObbDir(), fileName);
      return file.exists() && file.length() == fileSize;
   }

   public static int getDownloaderStringResourceIDFromState(int state)
   {
      switch (state) {
         case IDownloaderClient.STATE_COMPLETED:
            return R.string.state_completed;
         case IDownloaderClient.STATE_FAILED_UNLICENSED:
            return R.string.state_failed_unlicensed;
         default:
            // Every state other than these two gives state_unknown here; the library has text for
            // each state.
            return R.string.state_unknown;
      }
   }
}
