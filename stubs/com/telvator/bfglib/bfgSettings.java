// Stand-in for the publisher SDK (not served): only what the game calls.
package com.telvator.bfglib;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's settings, read from the assets file bfg_settings.json.
 */
public class bfgSettings
{
   private static JSONObject settings;

   public static synchronized Object get(String key)
   {
      if (settings == null) {
         try (InputStream in = bfgManager.getParentViewController().getAssets().open("bfg_settings.json")) {
            settings = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
         }
         catch (IOException | JSONException e) {
            throw new RuntimeException("Can't read bfg_settings.json", e);
         }
      }
      return settings.opt(key);
   }
}
