/*
 * Settings for this flavor, a full-game Google build that reads its data from the main OBB file.
 */
package com.telvator.ll4;

public class FlavorGamePreferences extends GamePreferences
{
   //-------------------------------------------------------------------------------------------
   public boolean IsUseObbMainFile()
   {
      return true;
   }

   //-------------------------------------------------------------------------------------------
   public String GetPublicKey()
   {
      // google play public key to validate IAP
      return "YOUR_GOOGLE_PLAY_LICENSE_KEY";
   }

   //-------------------------------------------------------------------------------------------
   public boolean IsFullGame()
   {
      // Returning true here means BigFishController creates no purchase controller.
      return true;
   }
}
