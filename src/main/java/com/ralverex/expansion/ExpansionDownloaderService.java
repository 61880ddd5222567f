package com.ralverex.expansion;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.ralverex.FriendsApplication;

/**
 * The downloader library's service for this game: its licence key comes from the preferences.
 */
public class ExpansionDownloaderService extends DownloaderService
{
   //-------------------------------------------------------------------------------------------
   @Override
   public String getPublicKey()
   {
      // The library checks the licensing response, which carries the expansion file's location,
      // against this key.
      return FriendsApplication.GetGamePreferences().GetPublicKey();
   }
}
