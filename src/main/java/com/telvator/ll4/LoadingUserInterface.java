/*
 * Loading screen for long operations, returned by
 * GamePreferences.CreateLongOperationUserInterface. The constructor fills the base class fields
 * with the drawables, frame rate and frame geometry. InitImageAnimationLayout then works out the
 * animation's real size and position from those fields and applies them to the animation image
 * view.
 */
package com.telvator.ll4;

import com.ralverex.graphics.ImageHelper;
import com.ralverex.graphics.PointInt;
import com.ralverex.longoperation.LoadingAnimationUserInterfaceBase;

public class LoadingUserInterface extends LoadingAnimationUserInterfaceBase
{
   //-------------------------------------------------------------------------------------------
   public LoadingUserInterface()
   {
      _drawableMainResourceId = R.drawable.loading_01;
      _drawableAnimationResourceId = R.drawable.loading_animation;
      _animationFps = 24;
      // The frame size before the user scale below is applied.
      _animationFrameOriginalSize = new PointInt(112, 106);
      _animationImageUserScale = 2f;
      // An offset from the top-left that the base class uses to place the animation.
      _animationImageDPositionFromTopLeft = new PointInt(-2, -33);
   }

   //-------------------------------------------------------------------------------------------
   @Override
   protected boolean IsEnabled()
   {
      return true;
   }

   //-------------------------------------------------------------------------------------------
   protected void InitImageAnimationLayout()
   {
      // The size is calculated before the location, and the layout update below reads both
      // results.
      _calculated.CalculateImageAnimationRealSize();
      _calculated.CalculateImageAnimationLocationFromCenter();

      ImageHelper.UpdateImageViewLayout(_imageAnimation, _calculated.imageAnimationLocation, _calculated.imageAnimationRealSize);
   }
}
