/*
 * Show asks the subclass whether it is enabled and for a view, then lays that view over the whole
 * content of the given activity; Hide takes the view out of its parent again. The single _view
 * field makes both calls idempotent, and an instance is shown on at most one activity at a time.
 */
package com.ralverex.longoperation;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A screen shown over an activity's content while a long operation runs, and hidden again.
 */
public abstract class LongOperationUserInterface
{
   private View _view;

   //-------------------------------------------------------------------------------------------
   protected abstract boolean IsEnabled();

   //-------------------------------------------------------------------------------------------
   protected abstract View CreateView(Activity activity);

   //-------------------------------------------------------------------------------------------
   public void Show(Activity activity)
   {
      // A disabled subclass never builds a view, and a second Show while shown is ignored, even
      // for another activity.
      if (!IsEnabled() || _view != null)
         return;

      _view = CreateView(activity);
      activity.addContentView(_view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
         ViewGroup.LayoutParams.MATCH_PARENT));
   }

   //-------------------------------------------------------------------------------------------
   public void Hide()
   {
      if (_view == null)
         return;

      ((ViewGroup) _view.getParent()).removeView(_view);
      // Cleared so the same instance can be shown again later.
      _view = null;
   }
}
