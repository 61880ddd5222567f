package com.telvator.ll4;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, not a test: plays the device. Launches the manifest's launcher activity, runs the
 * main looper and the services that are started, follows each activity that is started, prints
 * the app's log and writes a PNG of each screen to target/screens/. Before the launch it copies
 * the folder -Dstart.files into the app's files directory and links -Dstart.obb where the main
 * OBB goes, as adb push would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
   // what the SDK's own screens post; the stand-in has none of them
   private static final String[] SDK_SCREEN_NOTIFICATIONS = {"BFGSPLASH_NOTIFICATION_COMPLETED",
      "BFGBRANDING_NOTIFICATION_COMPLETED", "BFGPROMODASHBOARD_NOTIFICATION_MAINMENU",
      "BFGRATING_NOTIFICATION_RATING_ALERT_OPENED", "BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED",
      "BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED", "BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED"};

   @Test
   public void start() throws Exception {
      // Sends the app's log to stdout as it runs.
      ShadowLog.stream = System.out;
      Application app = RuntimeEnvironment.getApplication();
      String files = System.getProperty("start.files");
      if (files != null) {
         Path from = Paths.get(files);
         try (Stream<Path> paths = Files.walk(from)) {
            // Files.walk lists each directory before its contents, so a directory is always made
            // before the files copied into it.
            for (Path path : (Iterable<Path>) paths::iterator) {
               Path to = app.getFilesDir().toPath().resolve(from.relativize(path).toString());
               if (Files.isDirectory(path)) to.toFile().mkdirs();
               else Files.copy(path, to);
            }
         }
      }
      String obb = System.getProperty("start.obb");
      if (obb != null) {
         ShadowEnvironment.addExternalDir("sdcard");
         app.getObbDir().mkdirs();
         // A link rather than a copy, named as the main expansion file for this version code and
         // package.
         Files.createSymbolicLink(new File(app.getObbDir(), "main." + BuildConfig.VERSION_CODE + "."
            + app.getPackageName() + ".obb").toPath(), Paths.get(obb).toAbsolutePath());
      }

      File screens = new File("target/screens");
      screens.mkdirs();
      Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
      // Ends when a screen starts no activity within 5 s; screen numbers the PNGs in the order
      // they were shown.
      for (int screen = 1; intent != null; screen++) {
         Class<? extends Activity> activityClass =
            Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
         System.out.println("START: " + activityClass.getSimpleName());
         Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
         intent = runDevice(app, 5000);
         // Posted only after the game screen has started nothing for 5 s; intent is then null, so
         // the loop ends once this screen's picture is taken.
         if (intent == null && activity instanceof AppActivity) {
            for (String name : SDK_SCREEN_NOTIFICATIONS)
               NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(name, null));
         }
         View decor = activity.getWindow().getDecorView();
         // The decor view's size after setup; a width or height of zero makes createBitmap throw.
         Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
         decor.draw(new Canvas(bitmap));
         File png = new File(screens, screen + "-" + activityClass.getSimpleName() + ".png");
         try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
         }
         System.out.println("SCREEN: " + png);
      }
   }

   // Runs the main looper and each started service until an activity is started, or for at most
   // timeoutMillis; returns that activity's intent.
   private static Intent runDevice(Application app, long timeoutMillis) throws Exception {
      // Wall-clock time, because the looper is idled rather than advanced; the sleep gives work on
      // other threads time to post results.
      long end = System.currentTimeMillis() + timeoutMillis;
      while (System.currentTimeMillis() < end) {
         shadowOf(Looper.getMainLooper()).idle();
         Intent service;
         // Robolectric does not run started services on its own. Each one is created and started
         // here, and doing so may start further services.
         while ((service = shadowOf(app).getNextStartedService()) != null) {
            System.out.println("SERVICE: " + service.getComponent().getClassName());
            Robolectric.buildService(Class.forName(service.getComponent().getClassName())
               .asSubclass(Service.class), service).create().startCommand(0, 1);
         }
         Intent activity = shadowOf(app).getNextStartedActivity();
         // Only the first started activity is taken; any later ones stay queued.
         if (activity != null)
            return activity;
         Thread.sleep(50);
      }
      return null;
   }
}
