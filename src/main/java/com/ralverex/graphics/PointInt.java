package com.ralverex.graphics;

/**
 * A pair of int coordinates or sizes.
 */
public class PointInt
{
   /**
    * Public and mutable: changing a shared instance changes it for every holder.
    */
   public int x;
   public int y;

   //-------------------------------------------------------------------------------------------
   public PointInt(int x, int y)
   {
      this.x = x;
      this.y = y;
   }
}
