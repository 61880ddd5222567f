/*
 * Robolectric tests of BigFishPurchaseController driven directly on top of a running AppActivity.
 * They check the product information and restore logged on start, the failure dialogs for an
 * unpaid purchase and for a missing network, and which purchase notifications count. They also
 * check the timeout for a purchase started before onStart. Native calls are read from
 * ShadowBigFishNativeBridge and dialogs from ShadowAlertDialog.
 */
package com.ralverex.bigfish;

import static com.ralverex.bigfish.BigFishControllerTest.isLogged;
import static com.ralverex.bigfish.BigFishControllerTest.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;

import com.telvator.ll4.AppActivity;
import com.telvator.ll4.R;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBigFishNativeBridge.class)
public class BigFishPurchaseControllerTest {
   private static final String PRODUCT = "com.telvator.llbwgoogfull.fullgame";
   private ActivityController<AppActivity> gameController;
   private AppActivity game;
   /**
    * JUnit makes a new test instance for each test method, so each test gets a fresh controller.
    */
   private BigFishPurchaseController purchase = new BigFishPurchaseController();

   @Before
   public void startGame() {
      gameController = Robolectric.buildActivity(AppActivity.class).setup();
      game = gameController.get();
      // Reset after setup, so the activity's own start-up calls don't show in the lists checked
      // below.
      ShadowBigFishNativeBridge.reset();
      purchase.onCreate(null);
   }

   @After
   public void endGame() {
      purchase.onDestroy();
      gameController.pause().stop().destroy();
   }

   private void assertLatestDialog(int messageId) {
      // Checks only the latest dialog, so an earlier dialog with the wanted text wouldn't pass.
      assertEquals(game.getString(messageId), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
   }

   @Test
   public void unpaidPurchaseEndsInTheFailureDialog() {
      // started as BigFishController does in a flavor that is not the full game
      purchase.onStart();
      shadowOf(Looper.getMainLooper()).idle();
      assertTrue(isLogged("BigFishPurchaseController", "OnPurchaseProductInformation: " + PRODUCT));
      // A restore that found nothing, count 0, is the state the purchase below starts from.
      assertTrue(isLogged("BigFishPurchaseController", "OnRestoreCompleted: 0"));

      purchase.StartPurchase(true, null);
      shadowOf(Looper.getMainLooper()).idle();
      assertLatestDialog(R.string.BFG_PURCHASE_FAILED);
      // The failure both shows the dialog and tells the native game, right after a focus loss.
      assertEquals(Arrays.asList("NativeFocusLost", "NativeOnPurchaseFailed"), ShadowBigFishNativeBridge.calls);
   }

   @Test
   public void purchaseRules() {
      // started as BigFishController does in a flavor that is not the full game
      purchase.onStart();
      shadowOf(Looper.getMainLooper()).idle();

      ConnectivityManager connectivity = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
      // With no active network, StartPurchase stops at the no-connection dialog, shown at once
      // without idling the looper.
      shadowOf(connectivity).setActiveNetworkInfo(null);
      purchase.StartPurchase(false, null);
      assertLatestDialog(R.string.no_connection);
      // Cleared so the checks below see only the notifications' effects.
      ShadowBigFishNativeBridge.calls.clear();

      post("NOTIFICATION_PURCHASE_SUCCEEDED", "another.product");
      // A success for another product id counts as a failure for this game.
      assertTrue(ShadowBigFishNativeBridge.calls.contains("NativeOnPurchaseFailed"));
      post("NOTIFICATION_PURCHASE_SUCCEEDED", PRODUCT);
      post("NOTIFICATION_RESTORE_SUCCEEDED", PRODUCT);
      // A purchase success and a restore for the product together give one completion, so the
      // second is not passed on again.
      assertEquals(1, Collections.frequency(ShadowBigFishNativeBridge.calls, "NativeOnPurchaseCompleted"));
   }

   @Test
   public void purchaseWaitsOnceForAnUnknownInit() {
      purchase.StartPurchase(false, null);
      ViewGroup content = game.findViewById(android.R.id.content);
      // The loading screen is the content view's one child while the purchase waits.
      assertEquals(1, content.getChildCount());

      // Just short of 8 seconds nothing has failed yet; past 8 seconds the purchase fails and the
      // screen is removed, so the wait is one timeout between 7.9 and 8.1 seconds.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7900));
      assertFalse(ShadowBigFishNativeBridge.calls.contains("NativeOnPurchaseFailed"));
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
      assertTrue(ShadowBigFishNativeBridge.calls.contains("NativeOnPurchaseFailed"));
      assertEquals(0, content.getChildCount());
   }
}
