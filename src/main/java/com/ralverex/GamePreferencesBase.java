package com.ralverex;

import android.support.annotation.DrawableRes;

import com.ralverex.longoperation.LongOperationUserInterface;

/**
 * What the framework asks of a game's preferences; each game's GamePreferences and
 * FlavorGamePreferences answer it.
 */
public abstract class GamePreferencesBase
{
   public abstract @DrawableRes int GetImageBgResourceId();

   public abstract LongOperationUserInterface CreateLongOperationUserInterface();

   public abstract Class<?> GetMainActivityClass();

   public abstract String GetHockeyAppId();

   public abstract String GetPublicKey();

   public abstract long GetObbMainSize();

   public abstract int GetObbMainVersionCode();

   public abstract boolean IsUseObbMainFile();

   public abstract boolean IsFullGame();
}
