/*
 * Shows the long-operation UI over a running AppActivity on a 320 × 470 dp mdpi screen. It then
 * checks the loading layout's size, the animation's place and size, that the animation moves on
 * after one frame time, and that hiding removes the layout.
 */
package com.telvator.ll4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralverex.bigfish.BigFishNativeBridge;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h470dp-mdpi")
public class LoadingUserInterfaceTest {
   @Test
   public void longOperationUiShowsThePlacedAnimationOverTheGameAndHides() {
      ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class).setup();
      ViewGroup content = game.get().findViewById(android.R.id.content);

      BigFishNativeBridge.ShowLongOperationUI(true);
      // Showing takes effect only once the main looper idles.
      shadowOf(Looper.getMainLooper()).idle();
      ViewGroup loading = (ViewGroup) content.getChildAt(0);
      assertEquals(320, loading.getWidth());
      assertEquals(470, loading.getHeight());
      // loading_01 is 480x320: it fits at scale 2/3, its top-left is (0, 128.3); the 112x106
      // frame at user scale 2 and its offset (-2, -33) in frame units follow at 4/3
      ImageView animation = (ImageView) loading.getChildAt(1);
      FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) animation.getLayoutParams();
      // The size is 112 × 4/3 = 149.3 by 106 × 4/3 = 141.3, giving 149 × 141. The left margin is 0
      // + (-2) × 4/3 = -2.7, giving -3. The top margin is 128.3 + (-33) × 4/3 = 84.3, giving 84.
      assertEquals(149, params.width);
      assertEquals(141, params.height);
      assertEquals(-3, params.leftMargin);
      assertEquals(84, params.topMargin);

      AnimationDrawable frames = (AnimationDrawable) animation.getDrawable();
      Drawable first = frames.getCurrent();
      // 1000 / 24 is 41 in integer division, so 42 ms is just past one frame at 24 frames a
      // second.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000 / 24 + 1));
      assertNotSame(first, frames.getCurrent());

      BigFishNativeBridge.HideLongOperationUI(false);
      // Hiding takes effect without idling the looper.
      assertEquals(0, content.getChildCount());
      game.pause().stop().destroy();
   }
}
