/*
 * Gates the start of the game on the main expansion file: onCreate either starts the main activity
 * at once, or asks the downloader service to fetch the file and creates a client stub. The stub is
 * connected in onStart and disconnected in onStop. While it is connected, the service reports back
 * through onDownloadStateChanged and onDownloadProgress, which update the status text and progress
 * bar. A completed download, like an already present file, leads to StartMainActivity, which
 * starts the game's main activity and finishes this one.
 */
package com.ralverex.expansion;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IStub;
import com.ralverex.FriendsApplication;
import com.ralverex.GamePreferencesBase;
import com.ralverex.log.FriendsLog;

import org.cocos2dx.lib.R;

/**
 * Starts the game once the main expansion (OBB) file is present; else downloads it through the
 * Play downloader library, showing its state and progress.
 */
public class ExpansionDownloaderActivity extends Activity implements IDownloaderClient
{
   private final FriendsLog _log = FriendsLog.getLogger(ExpansionDownloaderActivity.class);

   /**
    * Null when no download was started; onStart and onStop test it, so the early-return paths
    * never connect.
    */
   private IStub       _downloaderClientStub;
   private TextView    _statusText;
   private ProgressBar _progressBar;

   //-------------------------------------------------------------------------------------------
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      GamePreferencesBase preferences = FriendsApplication.GetGamePreferences();
      getWindow().setBackgroundDrawableResource(preferences.GetImageBgResourceId());
      setContentView(R.layout.expansion_downloader);
      _statusText = (TextView) findViewById(R.id.statusText);
      _progressBar = (ProgressBar) findViewById(R.id.progressBar);

      // The true argument asks for the main expansion file name rather than the patch file name,
      // for the version code the preferences give.
      String obbMainFileName = Helpers.getExpansionAPKFileName(this, true, preferences.GetObbMainVersionCode());
      // The download is skipped when this flavor uses no expansion file, or when a file of exactly
      // the expected size is already present; the false argument leaves a file of the wrong size
      // in place while still counting it as absent.
      if (!preferences.IsUseObbMainFile()
         || Helpers.doesFileExist(this, obbMainFileName, preferences.GetObbMainSize(), false)) {
         StartMainActivity();
         return;
      }

      _log.i("onCreate: no " + obbMainFileName + ", starting the download");
      // The intent reopens this activity from the download notification; FLAG_UPDATE_CURRENT
      // reuses an existing PendingIntent and FLAG_IMMUTABLE fixes its contents.
      PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()),
         PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      int result = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent,
         ExpansionDownloaderService.class);
      // The library can still report that nothing needs downloading; then no stub is made and the
      // game starts at once.
      if (result == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
         StartMainActivity();
         return;
      }
      // Created only after a download has started, so the stub exists exactly when progress
      // callbacks are expected.
      _downloaderClientStub = DownloaderClientMarshaller.CreateStub(this, ExpansionDownloaderService.class);
   }

   //-------------------------------------------------------------------------------------------
   @Override
   protected void onStart()
   {
      super.onStart();
      if (_downloaderClientStub != null)
         _downloaderClientStub.connect(this);
   }

   //-------------------------------------------------------------------------------------------
   @Override
   protected void onStop()
   {
      // Disconnecting before super.onStop, as connect follows super.onStart, means the service
      // calls back only while the activity is started.
      if (_downloaderClientStub != null)
         _downloaderClientStub.disconnect(this);
      super.onStop();
   }

   //-------------------------------------------------------------------------------------------
   public void onDownloadStateChanged(int newState)
   {
      _log.i("onDownloadStateChanged: " + newState);
      // The library maps each downloader state to a string resource.
      _statusText.setText(Helpers.getDownloaderStringResourceIDFromState(newState));
      // Any other state, failures included, only changes the status text and keeps this screen
      // open.
      if (newState == STATE_COMPLETED)
         StartMainActivity();
   }

   //-------------------------------------------------------------------------------------------
   public void onDownloadProgress(DownloadProgressInfo progress)
   {
      // Scales the byte counts to the bar's range, multiplying before dividing in long arithmetic:
      // with 300 of 1200 bytes done and a max of 100, 300 * 100 / 1200 gives 25.
      _progressBar.setProgress((int) (progress.mOverallProgress * _progressBar.getMax() / progress.mOverallTotal));
   }

   //-------------------------------------------------------------------------------------------
   private void StartMainActivity()
   {
      // Finishing removes this screen, so back from the game doesn't return to it.
      startActivity(new Intent(this, FriendsApplication.GetGamePreferences().GetMainActivityClass()));
      finish();
   }
}
