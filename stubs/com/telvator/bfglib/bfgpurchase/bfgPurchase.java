// Stand-in for the publisher SDK's billing (not served): only what the game calls. The store
// answers unpaid: products are listed, a purchase fails and a restore finds nothing owned.
package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.content.Intent;

import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;

import java.util.Hashtable;

public class bfgPurchase
{
   private static final bfgPurchase instance = new bfgPurchase();

   private final Hashtable<String, Object> productInformation = new Hashtable<>();
   private boolean isSetUp;
   private boolean isUsingService;

   public static bfgPurchase sharedInstance()
   {
      return instance;
   }

   public String getAppstoreName()
   {
      return (String) bfgSettings.get("app_store");
   }

   public void setupService(Activity activity)
   {
      isSetUp = true;
      NSNotificationCenter.postOnMainThread("NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED", null);
   }

   public boolean startUsingService()
   {
      isUsingService = isSetUp;
      return isUsingService;
   }

   public void stopUsingService()
   {
      isUsingService = false;
   }

   public void resumeUsingService()
   {
      isUsingService = isSetUp;
   }

   public void cleanupService()
   {
      isSetUp = false;
      isUsingService = false;
      productInformation.clear();
   }

   // the stand-in opens no store screen, so no result is its own
   public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
   {
      return false;
   }

   public boolean acquireProductInformation(String productId)
   {
      if (!isUsingService)
         return false;
      productInformation.put(productId, productId);
      NSNotificationCenter.postOnMainThread("NOTIFICATION_PURCHASE_PRODUCTINFORMATION", productId);
      return true;
   }

   public Hashtable<String, Object> productInformation()
   {
      return productInformation;
   }

   public boolean canStartPurchase(String productId)
   {
      return isUsingService && productInformation.containsKey(productId);
   }

   public boolean beginPurchase(String productId)
   {
      if (!canStartPurchase(productId))
         return false;
      NSNotificationCenter.postOnMainThread("NOTIFICATION_PURCHASE_FAILED", productId);
      return true;
   }

   public void completePurchase(String productId)
   {
      NSNotificationCenter.postOnMainThread("NOTIFICATION_PURCHASE_FAILED", productId);
   }

   public void restorePurchase()
   {
      NSNotificationCenter.postOnMainThread("NOTIFICATION_RESTORE_COMPLETED", null);
   }
}
