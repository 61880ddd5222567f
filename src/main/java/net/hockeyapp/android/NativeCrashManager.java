/*
 * handleDumpFiles lists the dump files in a directory and hands them to a background thread. For
 * each dump, the thread writes a text log beside it, posts both files in one multipart request and
 * deletes them whatever the outcome. When the loop ends, the thread runs the given callback on the
 * activity's UI thread, so the caller learns the pass is over even when no dumps existed or every
 * upload failed. writeLog fills the log from the library's Constants and from the listener's user
 * id, contact and description.
 */
package net.hockeyapp.android;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Sends the Breakpad dumps (*.dmp) that earlier runs left in a directory to HockeyApp's crash
 * upload API, each with a text log, and removes them.
 */
public class NativeCrashManager
{
   private static final String TAG = "NativeCrashManager";

   private final Activity             _activity;
   private final String               _appId;
   private final CrashManagerListener _listener;
   private final String               _dumpsDirectory;
   private final Runnable             _onUploadingProcessEnded;

   //-------------------------------------------------------------------------------------------
   public NativeCrashManager(Activity activity, String appId, CrashManagerListener listener,
      String dumpsDirectory, Runnable onUploadingProcessEnded)
   {
      _activity = activity;
      _appId = appId;
      _listener = listener;
      _dumpsDirectory = dumpsDirectory;
      _onUploadingProcessEnded = onUploadingProcessEnded;
   }

   //-------------------------------------------------------------------------------------------
   // Sends and removes the dumps off the UI thread, then runs onUploadingProcessEnded on the UI
   // thread; returns how many dumps were found.
   public int handleDumpFiles()
   {
      final File[] dumps = new File(_dumpsDirectory).listFiles(new FilenameFilter()
      {
         public boolean accept(File dir, String name)
         {
            return name.endsWith(".dmp");
         }
      });
      // listFiles gives null when the directory is missing or unreadable; that counts as zero, so
      // the thread still runs and the callback still fires.
      final int count = (dumps == null) ? 0 : dumps.length;

      new Thread(new Runnable()
      {
         public void run()
         {
            for (int i = 0; i < count; i++) {
               // The log is named after its dump: crash1.dmp pairs with crash1.log.
               File log = new File(_dumpsDirectory, dumps[i].getName().replace(".dmp", ".log"));
               try {
                  // A failed log write skips the upload for that dump; either failure is only
                  // logged, and the loop goes on to the next dump.
                  writeLog(log);
                  uploadDumpAndLog(dumps[i], log);
               }
               catch (IOException e) {
                  Log.e(TAG, "Can't send " + dumps[i], e);
               }
               finally {
                  // Deletion follows success and failure alike, so a dump whose upload failed is
                  // removed rather than kept for a later run.
                  dumps[i].delete();
                  log.delete();
               }
            }
            // Runs only after every listed dump has been handled.
            _activity.runOnUiThread(_onUploadingProcessEnded);
         }
      }).start();
      // Returned at once, before any upload finishes; the callback, not this value, marks the end.
      return count;
   }

   //-------------------------------------------------------------------------------------------
   private void writeLog(File log) throws IOException
   {
      try (FileWriter writer = new FileWriter(log)) {
         // Header lines, a blank line, then the listener's free-text description.
         writer.write("Package: " + Constants.APP_PACKAGE + "\n"
            + "Version: " + Constants.APP_VERSION + "\n"
            + "Android: " + Constants.ANDROID_VERSION + "\n"
            + "Manufacturer: " + Constants.PHONE_MANUFACTURER + "\n"
            + "Model: " + Constants.PHONE_MODEL + "\n"
            + "Date: " + new Date() + "\n"
            + "UserID: " + _listener.getUserID() + "\n"
            + "Contact: " + _listener.getContact() + "\n\n"
            + _listener.getDescription());
      }
   }

   //-------------------------------------------------------------------------------------------
   void uploadDumpAndLog(File dump, File log) throws IOException
   {
      // The per-app crash upload endpoint, with the app id in the path.
      HttpPost post = new HttpPost("https://rink.hockeyapp.net/api/2/apps/" + _appId + "/crashes/upload");
      // Part names attachment0 and log carry the dump and its text log in one request.
      post.setEntity(MultipartEntityBuilder.create()
         .addBinaryBody("attachment0", dump)
         .addBinaryBody("log", log)
         .build());
      DefaultHttpClient client = new DefaultHttpClient();
      try {
         // Any HTTP status counts as done and is only logged; only an IOException reaches the
         // caller's catch.
         HttpResponse response = client.execute(post);
         Log.i(TAG, "Sent " + dump.getName() + ": " + response.getStatusLine());
      } finally {
         // Releases this per-upload client's connections whether or not execute threw.
         client.getConnectionManager().shutdown();
      }
   }
}
