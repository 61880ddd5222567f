/*
 * Records each call that reaches BigFishNativeBridge's native methods as a string in a static
 * list, in call order. nativeIsPurchased answers from a flag that NativeOnPurchaseCompleted sets
 * and only reset clears. Both the list and the flag are static, so they carry over between tests
 * until reset is called.
 */
package com.ralverex.bigfish;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Records what reaches the native game; it keeps the purchase once completed, as the game does.
 */
@Implements(BigFishNativeBridge.class)
public class ShadowBigFishNativeBridge {
   /**
    * Public so tests can read the recorded calls; entries carry their argument values, e.g.
    * NativeFocusGain(true).
    */
   public static final List<String> calls = new ArrayList<>();
   private static boolean isPurchased;

   @Implementation
   protected static void NativeGameAppStart() {
      calls.add("NativeGameAppStart");
   }

   @Implementation
   protected static void NativeFocusGain(boolean isWarmStart) {
      calls.add("NativeFocusGain(" + isWarmStart + ")");
   }

   @Implementation
   protected static void NativeFocusLost() {
      calls.add("NativeFocusLost");
   }

   @Implementation
   protected static void NativeOnGDNMainMenuPressed() {
      calls.add("NativeOnGDNMainMenuPressed");
   }

   @Implementation
   protected static void NativeOnISPlashSubscriptionCompleted() {
      calls.add("NativeOnISPlashSubscriptionCompleted");
   }

   @Implementation
   protected static void NativeOnPurchaseFailed() {
      calls.add("NativeOnPurchaseFailed");
   }

   @Implementation
   protected static void NativeOnPurchaseCompleted() {
      calls.add("NativeOnPurchaseCompleted");
      isPurchased = true;
   }

   @Implementation
   protected static boolean nativeIsPurchased() {
      return isPurchased;
   }

   /**
    * Clears both the list and the flag, so a later test starts with no calls and no purchase.
    */
   public static void reset() {
      calls.clear();
      isPurchased = false;
   }
}
