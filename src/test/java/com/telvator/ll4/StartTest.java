/*
 * Starts AppSplashActivity as the launcher and waits for it to finish. Its own test expects the
 * expansion file screen to be started next, and CrashReportsTest reuses startSplash.
 */
package com.telvator.ll4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
   // the launcher as Robolectric starts it, once the sending of earlier crash reports has ended
   public static AppSplashActivity startSplash() throws InterruptedException {
      AppSplashActivity splash = Robolectric.buildActivity(AppSplashActivity.class).setup().get();
      // Polls up to 250 × 20 ms, about 5 seconds, idling the main looper each round so posted work
      // runs. It returns even if the splash has not finished, so callers check isFinishing
      // themselves.
      for (int i = 0; i < 250 && !splash.isFinishing(); i++) {
         Thread.sleep(20);
         shadowOf(Looper.getMainLooper()).idle();
      }
      return splash;
   }

   @Test
   public void launcherStartsTheExpansionFileScreenAfterTheCrashReports() throws Exception {
      AppSplashActivity splash = startSplash();
      assertTrue(splash.isFinishing());
      assertEquals(AppExpansionDownloaderActivity.class.getName(),
         shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
   }
}
