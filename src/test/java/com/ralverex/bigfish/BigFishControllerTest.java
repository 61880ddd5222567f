/*
 * Robolectric tests of the game activity's SDK controller, with ShadowBigFishNativeBridge
 * recording native calls by name. They drive AppActivity through its lifecycle, post the SDK's
 * notifications through NSNotificationCenter, and check which native calls follow and what is
 * logged. The post and isLogged helpers are reused by the purchase test.
 */
package com.ralverex.bigfish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.ll4.AppActivity;

import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBigFishNativeBridge.class)
public class BigFishControllerTest {
   static void post(String name, Object object) {
      NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(name, object));
   }

   static boolean isLogged(String tag, String message) {
      // ShadowLog keeps logcat entries per tag; FriendsLog tags with the class's simple name,
      // hence tags such as BigFishController.
      return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.equals(message));
   }

   @Before
   public void resetNativeGame() {
      // The shadow's call list is static, so it is cleared before each test.
      ShadowBigFishNativeBridge.reset();
   }

   @Test
   public void gameActivityStartsTheNativeGameAndRegainsFocusOnWarmStart() {
      ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class).setup();
      // setup runs create, start and resume; only the app start reaches native code, with no focus
      // gain on this first resume.
      assertEquals(Arrays.asList("NativeGameAppStart"), ShadowBigFishNativeBridge.calls);
      assertTrue(isLogged("BigFishController", "OnBigFishLog: initializeWithActivity AppActivity"));

      game.pause().resume();
      // Idling the main looper makes sure anything the controller posted has run before the check.
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(Arrays.asList("NativeGameAppStart", "NativeFocusGain(true)"), ShadowBigFishNativeBridge.calls);
      game.pause().stop().destroy();
   }

   @Test
   public void handlersPairFocusReadPlacementNamesAndStopOnDestroy() {
      ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class).setup();
      // Drops the start-up calls so the list below holds only the notifications' effects.
      ShadowBigFishNativeBridge.calls.clear();
      Hashtable<String, Object> placement = new Hashtable<>();
      placement.put("contentName", "offer");

      post("BFGRATING_NOTIFICATION_RATING_ALERT_OPENED", null);
      post("BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED", null);
      post("BFG_NOTIFICATION_PLACEMENT_CONTENT_LOADED", placement);
      // A non-table object as placement data still logs a closed placement, with an empty name.
      post("BFG_NOTIFICATION_PLACEMENT_CONTENT_CLOSED", "not a table");
      post("BFGPROMODASHBOARD_NOTIFICATION_MAINMENU", null);
      post("BFGSPLASH_NOTIFICATION_COMPLETED", null);
      // The rating alert and the placement content each pair a focus loss with a non-warm focus
      // gain; main menu and splash completion map one to one onto native calls.
      assertEquals(Arrays.asList("NativeFocusLost", "NativeFocusGain(false)", "NativeFocusLost",
         "NativeFocusGain(false)", "NativeOnGDNMainMenuPressed", "NativeOnISPlashSubscriptionCompleted"),
         ShadowBigFishNativeBridge.calls);
      assertTrue(isLogged("BigFishController", "OnPlacementContentLoaded: offer"));
      assertTrue(isLogged("BigFishController", "OnPlacementContentClosed: "));

      game.pause().stop().destroy();
      ShadowBigFishNativeBridge.calls.clear();
      // After destroy a posted notification reaches no native method, showing that the controller
      // stopped observing.
      post("BFGPROMODASHBOARD_NOTIFICATION_CONTINUE", null);
      assertTrue(ShadowBigFishNativeBridge.calls.isEmpty());
   }
}
