// Stand-in for the publisher SDK (not served): only what the game calls. It shows no promo
// dashboard, so it posts what the SDK posts when none is shown.
package com.telvator.bfglib;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.telvator.bfglib.bfgreporting.bfgCachedQueueRunner;
import com.telvator.bfglib.bfgutils.bfgUtils;

public class bfgManager
{
   private static final bfgManager instance = new bfgManager();
   private static Activity parentViewController;

   public static bfgManager sharedInstance()
   {
      return instance;
   }

   public static void initializeWithActivity(final Activity activity, Bundle savedInstanceState)
   {
      parentViewController = activity;
      // replays the reports queued while offline
      activity.startService(new Intent(activity, bfgCachedQueueRunner.class));
      activity.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
      {
         private boolean isPaused;

         public void onActivityPaused(Activity a)
         {
            isPaused = true;
            NSNotificationCenter.postOnMainThread("bfg_app_pause", a);
         }

         public void onActivityResumed(Activity a)
         {
            if (isPaused) {
               isPaused = false;
               NSNotificationCenter.postOnMainThread("bfg_app_resume", a);
               NSNotificationCenter.postOnMainThread("BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED", a);
            }
         }

         public void onActivityCreated(Activity a, Bundle state) {}
         public void onActivityStarted(Activity a) {}
         public void onActivityStopped(Activity a) {}
         public void onActivitySaveInstanceState(Activity a, Bundle state) {}
         public void onActivityDestroyed(Activity a) {}
      });
      bfgUtils.log("initializeWithActivity " + activity.getClass().getSimpleName());
   }

   // cold start: no dashboard is shown, so the game goes on at once
   public static void activityCreated(Activity activity)
   {
      NSNotificationCenter.postOnMainThread("BFGPROMODASHBOARD_NOTIFICATION_CONTINUE", activity);
   }

   public static Activity getParentViewController()
   {
      return parentViewController;
   }

   public boolean checkForInternetConnection(boolean showAlert)
   {
      return bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus() != 0;
   }
}
