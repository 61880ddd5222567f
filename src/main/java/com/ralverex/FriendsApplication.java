/*
 * Sets up process-wide state when the Android application is created: the absolute path of the
 * app's private files directory, and two classes named in the manifest's application meta-data,
 * one instantiated as the game's preferences and one kept as the expansion-download activity
 * class. The static getters hand these to the rest of the Java layer and return null until
 * onCreate has run. Missing or wrong meta-data stops the app at start with a RuntimeException.
 */
package com.ralverex;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The game's Application: hands out the writable directory and the flavor's preferences. The
 * game's classes are named by the manifest's application meta-data.
 */
public class FriendsApplication extends Application
{
   private static String              _writableDirectory;
   private static GamePreferencesBase _gamePreferences;
   private static Class<?>            _expansionDownloaderActivityClass;

   //-------------------------------------------------------------------------------------------
   @Override
   public void onCreate()
   {
      super.onCreate();
      // FriendsLog builds its LogJava.txt path from this value on every log call.
      _writableDirectory = getFilesDir().getAbsolutePath();
      try {
         Bundle metaData = getPackageManager()
            .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
         // The named class must extend GamePreferencesBase and have a no-argument constructor;
         // otherwise the cast or newInstance throws and the catch below turns it into a start-up
         // failure.
         _gamePreferences = (GamePreferencesBase) Class.forName(metaData.getString("GamePreferences"))
            .getDeclaredConstructor().newInstance();
         _expansionDownloaderActivityClass = Class.forName(metaData.getString("ExpansionDownloaderActivity"));
      }
      catch (Exception e) {
         throw new RuntimeException("Manifest meta-data must name the game's classes", e);
      }
   }

   //-------------------------------------------------------------------------------------------
   public static String GetWritableDirectory()
   {
      return _writableDirectory;
   }

   //-------------------------------------------------------------------------------------------
   public static GamePreferencesBase GetGamePreferences()
   {
      return _gamePreferences;
   }

   //-------------------------------------------------------------------------------------------
   public static Class<?> GetExpansionDownloaderActivityClass()
   {
      return _expansionDownloaderActivityClass;
   }
}
