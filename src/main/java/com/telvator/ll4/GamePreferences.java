/*
 * Game-wide settings shared by every flavor. Final getters fix values for all builds, while
 * non-final ones may be overridden in FlavorGamePreferences. The values here choose the loading
 * screen, the main activity, the crash-report app id and details of the main OBB file, and turn on
 * encrypted save files.
 */
package com.telvator.ll4;

import android.support.annotation.DrawableRes;

import com.ralverex.GamePreferencesBase;
import com.ralverex.longoperation.LongOperationUserInterface;

/**
 * Here is all common settings for game, depends on FlavorGamePreferences
 */
public abstract class GamePreferences extends GamePreferencesBase
{
   //-------------------------------------------------------------------------------------------
   public final @DrawableRes int GetImageBgResourceId()
   {
      return R.drawable.bg_download;
   }

   //-------------------------------------------------------------------------------------------
   public final LongOperationUserInterface CreateLongOperationUserInterface()
   {
      // A new loading interface is built on each call.
      return new LoadingUserInterface();
   }

   //-------------------------------------------------------------------------------------------
   public final Class<?> GetMainActivityClass()
   {
      // The activity class to launch as the game itself.
      return AppActivity.class;
   }

   //-------------------------------------------------------------------------------------------
   public final String GetHockeyAppId()
   {
      // HockeyAppController uses this same id for both native and Java crash registration.
      return "0123456789abcdef0123456789abcdef";
   }

   //-------------------------------------------------------------------------------------------
   public String GetPublicKey()
   {
      // Throws unless a subclass overrides it; FlavorGamePreferences does, so calls through it
      // return that flavor's key.
      throw new RuntimeException("Need to override in class FlavorGamePreferences! For google app");
   }

   //-------------------------------------------------------------------------------------------
   public final long GetObbMainSize()
   {
      // Final, so no flavor can change the expected size of the main OBB file.
      return 1172826443L;
   }

   //-------------------------------------------------------------------------------------------
   public final int GetObbMainVersionCode()
   {
      // Equals the version code 5 in BuildConfig.
      return 5;
   }

   //-------------------------------------------------------------------------------------------
   public boolean IsDebugDefined()
   {
      // Non-final, so a flavor may turn debug behaviour on; it is off for every flavor that does
      // not override it.
      return false;
   }

   //-------------------------------------------------------------------------------------------
   public boolean IsEnabledCryptedSavefiles()
   {
      return true;
   }

   //-------------------------------------------------------------------------------------------
   public int GetScriptPackingMode()
   {
      return 1;
   }
}
