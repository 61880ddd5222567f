// Stand-in for the publisher SDK (not served): only what the game calls.
package com.telvator.bfglib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class bfgReachability
{
   public static bfgReachability reachabilityForInternetConnection()
   {
      return new bfgReachability();
   }

   // 0 when the device has no connected network
   public int currentReachabilityStatus()
   {
      ConnectivityManager manager = (ConnectivityManager) bfgManager.getParentViewController()
         .getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo network = manager.getActiveNetworkInfo();
      return (network != null && network.isConnected()) ? 1 : 0;
   }
}
