// Stand-in for the publisher SDK (not served): only what the game calls.
package com.telvator.bfglib;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Delivers each notification to the observers of its name, calling the observer's public method
 * named by the selector with the notification.
 */
public class NSNotificationCenter
{
   private static NSNotificationCenter defaultCenter;

   private final List<Object[]> observers = new CopyOnWriteArrayList<>();

   public static synchronized void initialize()
   {
      if (defaultCenter == null)
         defaultCenter = new NSNotificationCenter();
   }

   public static NSNotificationCenter defaultCenter()
   {
      return defaultCenter;
   }

   // object would limit the notifications to one sender; the game passes null, any sender.
   public void addObserver(Object observer, String selector, String name, Object object)
   {
      observers.add(new Object[] { observer, selector, name });
   }

   public void removeObserver(Object observer)
   {
      for (Object[] entry : observers)
         if (entry[0] == observer)
            observers.remove(entry);
   }

   public void postNotification(NSNotification notification)
   {
      for (Object[] entry : observers) {
         if (!entry[2].equals(notification.getName()))
            continue;
         try {
            entry[0].getClass().getMethod((String) entry[1], NSNotification.class).invoke(entry[0], notification);
         }
         catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
         }
         catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No public method " + entry[1] + "(NSNotification)", e);
         }
      }
   }

   // the SDK's answers arrive later, on the main thread
   public static void postOnMainThread(final String name, final Object object)
   {
      new Handler(Looper.getMainLooper()).post(new Runnable()
      {
         public void run()
         {
            defaultCenter.postNotification(NSNotification.notificationWithName(name, object));
         }
      });
   }
}
