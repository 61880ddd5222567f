// Stand-in for the publisher SDK (not served): only what the game calls.
package com.telvator.bfglib.bfgutils;

import android.app.Activity;

import com.telvator.bfglib.bfgManager;

public class bfgUtils
{
   public interface LogHandler
   {
      void post(String message);
   }

   private static LogHandler logHandler;

   public static void setBfgNotificationLogHandler(LogHandler handler)
   {
      logHandler = handler;
   }

   // the SDK's own log lines
   public static void log(String message)
   {
      if (logHandler != null)
         logHandler.post(message);
   }

   // a string of the game's resources, by its name
   public static String getStringFromRes(String name)
   {
      Activity activity = bfgManager.getParentViewController();
      return activity.getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName()));
   }
}
