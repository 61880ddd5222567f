// Stand-in for the Play APK expansion downloader library (not served): only what the game calls.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts the downloader service and joins clients to it; here the service and its clients share
 * one process, so a connected client is kept in a list that the service tells.
 */
public class DownloaderClientMarshaller
{
   public static final int NO_DOWNLOAD_REQUIRED = 0;
   public static final int DOWNLOAD_REQUIRED    = 2;

   private static final List<IDownloaderClient> connectedClients = new CopyOnWriteArrayList<>();

   // The stand-in keeps no record of finished downloads, so it always starts the service.
   public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
      Class<?> serviceClass)
   {
      context.startService(new Intent(context, serviceClass));
      return DOWNLOAD_REQUIRED;
   }

   public static IStub CreateStub(final IDownloaderClient client, Class<?> serviceClass)
   {
      return new IStub()
      {
         public void connect(Context context)
         {
            // The library's stub binds to the service here; this one only joins the list.
            connectedClients.add(client);
         }

         public void disconnect(Context context)
         {
            connectedClients.remove(client);
         }
      };
   }

   public static void notifyClients(int newState)
   {
      for (IDownloaderClient client : connectedClients)
         client.onDownloadStateChanged(newState);
   }
}
