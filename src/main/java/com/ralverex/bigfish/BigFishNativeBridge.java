/*
 * Links the Java layer and the native game: the native methods reach into the game's native code,
 * while the two static methods show and hide a loading screen over the activity that
 * bfgManager.getParentViewController() reports. Both static methods post their work to that
 * activity's UI thread and share one static loading screen. As a result, at most one screen is up
 * at a time, and a hide followed by a show builds a fresh one.
 */
package com.ralverex.bigfish;

import android.app.Activity;

import com.ralverex.FriendsApplication;
import com.ralverex.log.FriendsLog;
import com.ralverex.longoperation.LongOperationUserInterface;
import com.telvator.bfglib.bfgManager;

/**
 * Calls between the publisher SDK's Java side and the native game.
 */
public class BigFishNativeBridge
{
   private static final FriendsLog _log = FriendsLog.getLogger(BigFishNativeBridge.class);

   /**
    * Touched only inside runnables posted to the UI thread; null means no loading screen is up,
    * and that is how Show and Hide pair up.
    */
   private static LongOperationUserInterface _longOperationUserInterface;

   //-------------------------------------------------------------------------------------------
   // into the native game
   //-------------------------------------------------------------------------------------------
   public static native void NativeGameAppStart();

   public static native void NativeFocusGain(boolean isWarmStart);

   public static native void NativeFocusLost();

   public static native void NativeOnGDNMainMenuPressed();

   public static native void NativeOnISPlashSubscriptionCompleted();

   public static native void NativeOnPurchaseFailed();

   public static native void NativeOnPurchaseCompleted();

   public static native boolean nativeIsPurchased();

   //-------------------------------------------------------------------------------------------
   // loading screen over the game while a long operation runs
   //-------------------------------------------------------------------------------------------
   public static void ShowLongOperationUI(final boolean isLongOperationRunning)
   {
      // Looked up on the calling thread at call time, so the screen goes onto whichever activity
      // the SDK reports then.
      final Activity activity = bfgManager.getParentViewController();
      activity.runOnUiThread(new Runnable()
      {
         public void run()
         {
            _log.i("ShowLongOperationUI: " + isLongOperationRunning);
            // A second show while one is up does nothing, so repeated calls never stack screens;
            // the flag argument is only logged.
            if (_longOperationUserInterface == null) {
               _longOperationUserInterface = FriendsApplication.GetGamePreferences().CreateLongOperationUserInterface();
               _longOperationUserInterface.Show(activity);
            }
         }
      });
   }

   //-------------------------------------------------------------------------------------------
   public static void HideLongOperationUI(final boolean isLongOperationRunning)
   {
      bfgManager.getParentViewController().runOnUiThread(new Runnable()
      {
         public void run()
         {
            _log.i("HideLongOperationUI: " + isLongOperationRunning);
            // Clearing the field lets the next ShowLongOperationUI create a new screen, possibly
            // on another activity; the flag argument here is likewise only logged.
            if (_longOperationUserInterface != null) {
               _longOperationUserInterface.Hide();
               _longOperationUserInterface = null;
            }
         }
      });
   }
}
