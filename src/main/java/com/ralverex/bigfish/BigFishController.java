/*
 * Connects an activity to the bfglib SDK. It subscribes to SDK notifications, forwards activity
 * lifecycle calls to an optional purchase controller, and turns SDK events into calls on
 * BigFishNativeBridge. onCreate must run before anything else: it registers the observers,
 * installs a log handler, and then initializes the SDK manager with the activity. Each selector
 * passed to AddObserver is the name of a public method below that takes an NSNotification. The
 * purchase controller exists only when the game is not the full version, so every lifecycle
 * forwarder checks it for null. onDestroy removes this object's observers before tearing down
 * purchases.
 */
package com.ralverex.bigfish;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.ralverex.FriendsApplication;
import com.ralverex.IActivityController;
import com.ralverex.log.FriendsLog;

import java.util.Hashtable;

/**
 * Common wrapper for default BF libs and BF purchase controller
 * for google and amazon versions of games.
 * Used as singleton _instance
 */
public class BigFishController implements IActivityController
{
   /**
    * Per-instance logger used by every callback below.
    */
   private final FriendsLog _log = FriendsLog.getLogger(BigFishController.class);
   private final Activity                  _activity;
   /**
    * Null in full-game builds, so callers of GetPurchaseController must handle null.
    */
   private final BigFishPurchaseController _purchaseController;

   /**
    * Holds the last constructed controller; GetInstance returns it.
    */
   private static BigFishController _instance;

   //-------------------------------------------------------------------------------------------
   public BigFishController(Activity activity)
   {
      _instance = this;
      _activity = activity;

      // When IsFullGame is true, as in FlavorGamePreferences, no purchase controller is created
      // and purchase lifecycle calls are skipped.
      _purchaseController = FriendsApplication.GetGamePreferences().IsFullGame()
         ? null : new BigFishPurchaseController();
   }

   //-------------------------------------------------------------------------------------------
   public static BigFishController GetInstance()
   {
      // Null until a controller is constructed; each later construction replaces the instance.
      return _instance;
   }

   //-------------------------------------------------------------------------------------------
   public BigFishPurchaseController GetPurchaseController()
   {
      return _purchaseController;
   }

   //-------------------------------------------------------------------------------------------
   public static boolean IsGoogle()
   {
      // Any store not reported as amazon counts as Google, including store names this class does
      // not know.
      return !IsAmazon();
   }

   //-------------------------------------------------------------------------------------------
   public static boolean IsAmazon()
   {
      // The match ignores case, so "Amazon" and "AMAZON" both count.
      return bfgPurchase.sharedInstance().getAppstoreName().equalsIgnoreCase("amazon");
   }

   //-------------------------------------------------------------------------------------------
   // ads
   //-------------------------------------------------------------------------------------------
   public void StartAds()
   {
      // nothing
   }

   //-------------------------------------------------------------------------------------------
   public void StopAds()
   {
      // nothing
   }

   //-------------------------------------------------------------------------------------------
   // lifecycle
   //-------------------------------------------------------------------------------------------
   public void onCreate(Bundle savedInstanceState)
   {
      // Observers are registered before bfgManager is initialized at the end of this method, so
      // they are already in place when the SDK starts. Each first argument must exactly match a
      // public method name below, because the method is looked up by its string name.
      AddObserver("OnColdStart", "BFGPROMODASHBOARD_NOTIFICATION_CONTINUE");
      AddObserver("OnWarmStart", "BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED");
      AddObserver("OnMoreGamesClosed", "BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED");
      AddObserver("OnWebBrowserClosed","BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED");
      AddObserver("OnMainMenu", "BFGPROMODASHBOARD_NOTIFICATION_MAINMENU");
      AddObserver("OnBrandingCompleted", "BFGBRANDING_NOTIFICATION_COMPLETED");
      AddObserver("OnSplashNotificationCompleted", "BFGSPLASH_NOTIFICATION_COMPLETED");
      AddObserver("OnRatingAlertOpened", "BFGRATING_NOTIFICATION_RATING_ALERT_OPENED");
      AddObserver("OnRatingAlertClosed", "BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED");
      AddObserver("OnPlacementContentLoaded", "BFG_NOTIFICATION_PLACEMENT_CONTENT_LOADED");
      AddObserver("OnPlacementContentClosed", "BFG_NOTIFICATION_PLACEMENT_CONTENT_CLOSED");
      AddObserver("OnPlacementContentUnlockReward", "BFG_NOTIFICATION_PLACEMENT_CONTENT_UNLOCK_REWARD");

      // SDK pause and resume notifications are only logged; they are not forwarded to native code.
      AddObserver("OnBigFishPause", "bfg_app_pause");
      AddObserver("OnBigFishResume", "bfg_app_resume");
      // The log handler wraps each SDK message in a notification and calls OnBigFishLog directly,
      // without going through the notification center.
      bfgUtils.setBfgNotificationLogHandler(new bfgUtils.LogHandler()
      {
         public void post(String message){
            OnBigFishLog(NSNotification.notificationWithName("BFG_NOTIFICATION_LOG", message));
         }
      });

      // The manager is initialized with the activity and saved state first, then told the activity
      // was created.
      bfgManager.initializeWithActivity(_activity, savedInstanceState);
      bfgManager.activityCreated(_activity);

      // handle purchase controller
      if (_purchaseController != null)
         _purchaseController.onCreate(savedInstanceState);
   }

   //-------------------------------------------------------------------------------------------
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // Forwarded only when a purchase controller exists; the other lifecycle forwarders below
      // follow the same rule.
      if (_purchaseController != null)
         _purchaseController.onActivityResult(requestCode, resultCode, data);
   }

   //-------------------------------------------------------------------------------------------
   public void onStart()
   {
      if (_purchaseController != null)
         _purchaseController.onStart();
   }

   //-------------------------------------------------------------------------------------------
   public void onPause()
   {
      if (_purchaseController != null)
         _purchaseController.onPause();
   }

   //-------------------------------------------------------------------------------------------
   public void onResume()
   {
      if (_purchaseController != null)
         _purchaseController.onResume();
   }

   //-------------------------------------------------------------------------------------------
   public void onDestroy()
   {
      // Removes this object's observers from the default center, then tears down the purchase
      // controller.
      NSNotificationCenter.defaultCenter().removeObserver(this);
      if (_purchaseController != null)
         _purchaseController.onDestroy();
   }

   //-------------------------------------------------------------------------------------------
   // reactions on callbacks
   //-------------------------------------------------------------------------------------------
   public void OnColdStart(NSNotification notification)
   {
      _log.i("OnColdStart");
      // A cold start tells native code that the game app has started.
      BigFishNativeBridge.NativeGameAppStart();
   }

   //-------------------------------------------------------------------------------------------
   public void OnWarmStart(NSNotification notification)
   {
      _log.i("OnWarmStart");
      // A warm start restores focus with true; rating and placement closings below pass false
      // instead.
      BigFishNativeBridge.NativeFocusGain(true);
   }

   //-------------------------------------------------------------------------------------------
   public void OnMoreGamesClosed(NSNotification notification)
   {
      _log.i("OnMoreGamesClosed");
      // More Games closing restarts ads through StartAds.
      StartAds();
   }

   //-------------------------------------------------------------------------------------------
   public void OnWebBrowserClosed(NSNotification notification)
   {
      _log.i("OnWebBrowserClosed");
   }

   //-------------------------------------------------------------------------------------------
   public void OnMainMenu(NSNotification notification)
   {
      _log.i("OnMainMenu");
      // Forwards the SDK main-menu event to native code.
      BigFishNativeBridge.NativeOnGDNMainMenuPressed();
   }

   //-------------------------------------------------------------------------------------------
   public void OnBrandingCompleted(NSNotification notification)
   {
      _log.i("OnBrandingCompleted");
   }

   //-------------------------------------------------------------------------------------------
   public void OnSplashNotificationCompleted(NSNotification notification)
   {
      _log.i("OnSplashNotificationCompleted");
      // Tells native code that the splash subscription step has completed.
      BigFishNativeBridge.NativeOnISPlashSubscriptionCompleted();
   }

   //-------------------------------------------------------------------------------------------
   public void OnRatingAlertOpened(NSNotification notification)
   {
      _log.i("OnRatingAlertOpened");
      // Opening the rating alert takes focus from the game; closing it restores focus through
      // NativeFocusGain(false).
      BigFishNativeBridge.NativeFocusLost();
   }

   //-------------------------------------------------------------------------------------------
   public void OnRatingAlertClosed(NSNotification notification)
   {
      _log.i("OnRatingAlertClosed");
      BigFishNativeBridge.NativeFocusGain(false);
   }

   //-------------------------------------------------------------------------------------------
   private Hashtable<String, Object> getHashtableFromNotification(NSNotification notification)
   {
      // Returns null when the notification or its object is null, or when the object is not a
      // Hashtable; that case throws ClassCastException, which is caught. The generic types are not
      // checked at runtime.
      Hashtable<String, Object> ret = null;
      if(notification != null && notification.getObject() != null){
         try {
            ret = (Hashtable<String, Object>)notification.getObject();
         }
         catch (Exception ex){
            // nothing
         }
      }
      return ret;
   }

   //-------------------------------------------------------------------------------------------
   private String getValueFromNotification(NSNotification notification, String key)
   {
      // Never returns null. The result is empty when there is no table, the key is missing, or the
      // value is not a String. Example: {contentName: 5} gives "".
      Hashtable<String, Object> table = getHashtableFromNotification(notification);
      String ret = "";
      if(table == null){
         // ret = "" already
      }
      else {
         Object val = table.get(key);
         if (val != null && val instanceof String)
            ret = (String)val;
      }
      return ret;
   }

   //-------------------------------------------------------------------------------------------
   public void OnPlacementContentLoaded(NSNotification notification)
   {
      String contentName = getValueFromNotification(notification, "contentName");
      _log.i("OnPlacementContentLoaded: " + contentName);

      // Loaded placement content takes focus from the game; OnPlacementContentClosed gives it
      // back.
      BigFishNativeBridge.NativeFocusLost();
   }

   //-------------------------------------------------------------------------------------------
   public void OnPlacementContentClosed(NSNotification notification)
   {
      String contentName = getValueFromNotification(notification, "contentName");
      _log.i("OnPlacementContentClosed: " + contentName);

      // Closing placement content restores focus with false, the same as closing the rating alert.
      BigFishNativeBridge.NativeFocusGain(false);
   }

   //-------------------------------------------------------------------------------------------
   public void OnPlacementContentUnlockReward(NSNotification notification)
   {
      String contentName = getValueFromNotification(notification, "contentName");
      // The reward event is only logged; nothing is forwarded to native code.
      _log.i("OnPlacementContentUnlockReward: " + contentName);
   }

   //-------------------------------------------------------------------------------------------
   public void OnBigFishPause(NSNotification notification)
   {
      // A null notification object prints as "null"; the notification itself must not be null.
      _log.i("OnBigFishPause: " + notification.getObject());
   }

   //-------------------------------------------------------------------------------------------
   public void OnBigFishResume(NSNotification notification)
   {
      _log.i("OnBigFishResume: " + notification.getObject());
   }

   //-------------------------------------------------------------------------------------------
   public void OnBigFishLog(NSNotification notification)
   {
      // Only called from the log handler above, whose object is the SDK message String.
      _log.i("OnBigFishLog: " + (notification.getObject() != null ? notification.getObject() : ""));
   }

   //-------------------------------------------------------------------------------------------
   // utils
   //-------------------------------------------------------------------------------------------
   private void AddObserver(String notificationSelector, String notificationName)
   {
      // Runs once for every observer added, before the default center is used.
      NSNotificationCenter.initialize();
      NSNotificationCenter.defaultCenter().addObserver(this, notificationSelector, notificationName, null);
   }
}
