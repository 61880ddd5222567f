package com.ralverex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralverex.log.FriendsLog;

/**
 * Launcher: shows the loading screen while crash reports of earlier runs are sent, then starts the
 * expansion file screen or the game and finishes.
 */
public class SplashActivity extends Activity
{
   private final FriendsLog _log = FriendsLog.getLogger(SplashActivity.class);

   private HockeyAppController _hockeyAppController;

   //-------------------------------------------------------------------------------------------
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      GamePreferencesBase preferences = FriendsApplication.GetGamePreferences();
      getWindow().setBackgroundDrawableResource(preferences.GetImageBgResourceId());
      // the loading screen stays until the splash is finished
      preferences.CreateLongOperationUserInterface().Show(this);

      // HockeyAppController calls this when the upload of earlier crash reports ends; only then is
      // the next screen started.
      _hockeyAppController = new HockeyAppController(this, new Runnable()
      {
         public void run()
         {
            OnUploadingProcessEnded();
         }
      });
      _hockeyAppController.onCreate(savedInstanceState);
   }

   //-------------------------------------------------------------------------------------------
   private void OnUploadingProcessEnded()
   {
      GamePreferencesBase preferences = FriendsApplication.GetGamePreferences();
      // With the OBB file in use, the expansion screen goes first and starts the main activity
      // itself once the file is there.
      Class<?> nextActivityClass = preferences.IsUseObbMainFile()
         ? FriendsApplication.GetExpansionDownloaderActivityClass() : preferences.GetMainActivityClass();
      _log.i("OnUploadingProcessEnded: starting " + nextActivityClass.getSimpleName());
      startActivity(new Intent(this, nextActivityClass));
      // Finishing means Back from the next screen does not return to the splash.
      finish();
   }
}
