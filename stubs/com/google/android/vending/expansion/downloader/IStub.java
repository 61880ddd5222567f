// Stand-in for the Play APK expansion downloader library (not served): only what the game calls.
package com.google.android.vending.expansion.downloader;

import android.content.Context;

/**
 * A client's connection to the downloader service.
 */
public interface IStub
{
   void connect(Context context);

   void disconnect(Context context);
}
