/*
 * CreateView decodes both images unscaled and builds a black full-screen frame with the main image
 * fitted in it and an animation cut from the strip. It returns that frame for
 * LongOperationUserInterface to attach. The animation view starts at zero size. When the frame
 * learns its size, it stores the size in Calculated and posts InitImageAnimationLayout, where a
 * subclass uses Calculated's methods to size and place the animation relative to the main image.
 * The protected fields must be filled by the subclass before CreateView runs.
 */
package com.ralverex.longoperation;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralverex.graphics.PointInt;

/**
 * Loading screen: the main image centred and scaled to fit the screen, and over it an animation
 * whose frames lie side by side in one strip image.
 */
public abstract class LoadingAnimationUserInterfaceBase extends LongOperationUserInterface
{
   /**
    * Set by subclasses: resource ids of the main image and the strip, frames per second, one
    * frame's size in strip pixels, and an extra scale applied on top of the main image's fit
    * scale.
    */
   protected int      _drawableMainResourceId;
   protected int      _drawableAnimationResourceId;
   protected int      _animationFps;
   protected PointInt _animationFrameOriginalSize;
   protected float    _animationImageUserScale;
   // in the same units as _animationFrameOriginalSize
   protected PointInt _animationImageDPositionFromTopLeft;

   protected ImageView        _imageAnimation;
   /**
    * Filled in two steps, the main image size in CreateView and the screen size in onSizeChanged;
    * its methods need both.
    */
   protected final Calculated _calculated = new Calculated();

   /**
    * Screen and main image sizes, and what follows from them.
    */
   protected class Calculated
   {
      public PointInt screenSize;
      public PointInt mainImageOriginalSize;
      /**
       * Results kept for the subclass; each stays null until its Calculate method runs.
       */
      public PointInt imageAnimationRealSize;
      public PointInt imageAnimationLocation;

      //----------------------------------------------------------------------------------------
      public float GetMainImageScale()
      {
         // the main image fits the screen
         return Math.min((float) screenSize.x / mainImageOriginalSize.x,
            (float) screenSize.y / mainImageOriginalSize.y);
      }

      //----------------------------------------------------------------------------------------
      public void CalculateImageAnimationRealSize()
      {
         // The frame scales with the main image and then by the user factor: on a 1920x1080 screen
         // a 1024x768 main image fits at min(1.875, 1.40625) = 1.40625, so a 100x50 frame with
         // user scale 1 becomes 141x70.
         float scale = _animationImageUserScale * GetMainImageScale();
         imageAnimationRealSize = new PointInt(Math.round(_animationFrameOriginalSize.x * scale),
            Math.round(_animationFrameOriginalSize.y * scale));
      }

      //----------------------------------------------------------------------------------------
      public void CalculateImageAnimationLocationFromCenter()
      {
         float mainScale = GetMainImageScale();
         float scale = _animationImageUserScale * mainScale;
         // the main image's top-left corner, found from the screen's centre
         float left = screenSize.x / 2f - mainImageOriginalSize.x * mainScale / 2f;
         float top = screenSize.y / 2f - mainImageOriginalSize.y * mainScale / 2f;
         // The offset is scaled like the frame: continuing the example, left = 960 - 1440/2 = 240
         // and top = 540 - 1080/2 = 0, so an offset of (100, 200) lands at (381, 281).
         imageAnimationLocation = new PointInt(Math.round(left + _animationImageDPositionFromTopLeft.x * scale),
            Math.round(top + _animationImageDPositionFromTopLeft.y * scale));
      }
   }

   //-------------------------------------------------------------------------------------------
   // places _imageAnimation once the screen size is known
   protected abstract void InitImageAnimationLayout();

   //-------------------------------------------------------------------------------------------
   @Override
   protected View CreateView(Activity activity)
   {
      BitmapFactory.Options options = new BitmapFactory.Options();
      // With inScaled off, the bitmaps keep the pixel size of the resource files rather than a
      // density-scaled one, so frame sizes and offsets match the strip exactly.
      options.inScaled = false;
      Bitmap main = BitmapFactory.decodeResource(activity.getResources(), _drawableMainResourceId, options);
      Bitmap strip = BitmapFactory.decodeResource(activity.getResources(), _drawableAnimationResourceId, options);
      // Only the main image's own size is known here; the screen size waits for layout.
      _calculated.mainImageOriginalSize = new PointInt(main.getWidth(), main.getHeight());

      FrameLayout root = new FrameLayout(activity)
      {
         @Override
         protected void onSizeChanged(int w, int h, int oldw, int oldh)
         {
            super.onSizeChanged(w, h, oldw, oldh);
            _calculated.screenSize = new PointInt(w, h);
            // Posted rather than called directly, so the subclass sets layout params after the
            // current layout pass instead of during it; it runs again on every later size change.
            post(new Runnable()
            {
               public void run()
               {
                  InitImageAnimationLayout();
               }
            });
         }
      };
      // Black fills the bands that the fitted main image leaves uncovered.
      root.setBackgroundColor(Color.BLACK);
      // swallows touches while the operation runs
      root.setClickable(true);

      ImageView mainImage = new ImageView(activity);
      mainImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
      mainImage.setImageBitmap(main);
      root.addView(mainImage, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
         FrameLayout.LayoutParams.MATCH_PARENT));

      AnimationDrawable animation = new AnimationDrawable();
      // Integer milliseconds per frame: 12 fps gives 83 ms.
      int frameDuration = 1000 / _animationFps;
      // Cuts whole frames left to right from the strip's top row; a trailing piece narrower than a
      // frame is skipped, so a 250-pixel strip of 100-pixel frames gives two frames.
      for (int x = 0; x + _animationFrameOriginalSize.x <= strip.getWidth(); x += _animationFrameOriginalSize.x) {
         Bitmap frame = Bitmap.createBitmap(strip, x, 0, _animationFrameOriginalSize.x, _animationFrameOriginalSize.y);
         animation.addFrame(new BitmapDrawable(activity.getResources(), frame), frameDuration);
      }
      // Repeats the frames instead of stopping on the last one.
      animation.setOneShot(false);

      _imageAnimation = new ImageView(activity);
      _imageAnimation.setScaleType(ImageView.ScaleType.FIT_XY);
      _imageAnimation.setImageDrawable(animation);
      // Zero size keeps the animation hidden until InitImageAnimationLayout places it.
      root.addView(_imageAnimation, new FrameLayout.LayoutParams(0, 0));
      animation.start();
      return root;
   }
}
