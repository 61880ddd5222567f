// Stand-in for the Play APK expansion downloader library (not served): only what the game calls.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

/**
 * Downloads the expansion files once the licence server allows it. Its licence server stand-in
 * always refuses, so no file is downloaded and the clients hear the unlicensed state.
 */
public abstract class DownloaderService extends Service
{
   public abstract String getPublicKey();

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      Log.i("DownloaderService", "licence check with a key of " + getPublicKey().length() + " characters: refused");
      DownloaderClientMarshaller.notifyClients(IDownloaderClient.STATE_FAILED_UNLICENSED);
      stopSelf(startId);
      return START_NOT_STICKY;
   }

   @Override
   public IBinder onBind(Intent intent)
   {
      // The library returns its messenger's binder; binding to this service gives no connection.
      return null;
   }
}
