// Stand-in for the publisher SDK's reporting (not served): only what the game calls. Reports go
// to the address in the setting reporting_url.
package com.telvator.bfglib.bfgreporting;

import android.content.Context;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;

public class bfgGameReporting
{
   private static final bfgGameReporting instance = new bfgGameReporting();

   public static bfgGameReporting sharedInstance()
   {
      return instance;
   }

   public void logIAPButtonTapped(int purchaseType)
   {
      final Context context = bfgManager.getParentViewController().getApplicationContext();
      final String url = bfgSettings.get("reporting_url") + "?event=iap_button_tapped&type=" + purchaseType;
      new Thread(new Runnable()
      {
         public void run()
         {
            bfgCachedQueueRunner.sendURLAndCacheOnFailure(url, context);
         }
      }).start();
   }
}
