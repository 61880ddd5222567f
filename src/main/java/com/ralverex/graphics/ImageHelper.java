package com.ralverex.graphics;

import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Sizes and places an ImageView in pixels inside a FrameLayout parent.
 */
public class ImageHelper
{
   //-------------------------------------------------------------------------------------------
   public static void UpdateImageViewLayout(ImageView imageView, PointInt location, PointInt size)
   {
      // size and place of the view in its parent, from the parent's top-left corner
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size.x, size.y, Gravity.LEFT | Gravity.TOP);
      params.leftMargin = location.x;
      params.topMargin = location.y;
      // These are FrameLayout params, so the margins apply only when the parent is a FrameLayout.
      imageView.setLayoutParams(params);
   }
}
