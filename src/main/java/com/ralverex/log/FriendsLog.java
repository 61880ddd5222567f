/*
 * Each level method writes the message to logcat first and then appends one line of the form
 * level/tag: message to a text file, opening and closing the file on every call. A logger holds
 * nothing but its tag and is made per class by getLogger. The file path is looked up from
 * FriendsApplication on each write, so logging before the application's onCreate has run doesn't
 * reach the writable directory.
 */
package com.ralverex.log;

import android.util.Log;

import com.ralverex.FriendsApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Logger of the Java layer: writes to logcat with the class name as tag and appends each line to
 * LogJava.txt in the writable directory, the Java log that crash reports attach.
 */
public class FriendsLog
{
   private final String _tag;

   //-------------------------------------------------------------------------------------------
   private FriendsLog(String tag)
   {
      _tag = tag;
   }

   //-------------------------------------------------------------------------------------------
   public static FriendsLog getLogger(Class<?> loggedClass)
   {
      // A new logger on every call; getSimpleName gives an empty tag for anonymous classes.
      return new FriendsLog(loggedClass.getSimpleName());
   }

   //-------------------------------------------------------------------------------------------
   public void d(String message)
   {
      Log.d(_tag, message);
      appendToFile("D", message);
   }

   //-------------------------------------------------------------------------------------------
   public void i(String message)
   {
      Log.i(_tag, message);
      appendToFile("I", message);
   }

   //-------------------------------------------------------------------------------------------
   public void w(String message)
   {
      Log.w(_tag, message);
      appendToFile("W", message);
   }

   //-------------------------------------------------------------------------------------------
   public void e(String message)
   {
      Log.e(_tag, message);
      appendToFile("E", message);
   }

   //-------------------------------------------------------------------------------------------
   public void e(String message, Throwable throwable)
   {
      Log.e(_tag, message, throwable);
      StringWriter trace = new StringWriter();
      throwable.printStackTrace(new PrintWriter(trace));
      // The stack trace becomes part of the message, so one file entry spans several lines after
      // its single level/tag prefix.
      appendToFile("E", message + "\n" + trace);
   }

   //-------------------------------------------------------------------------------------------
   private void appendToFile(String level, String message)
   {
      File logFile = new File(FriendsApplication.GetWritableDirectory(), "LogJava.txt");
      // One lock over the class, shared by all logger instances, keeps lines written from
      // different threads from interleaving in the file.
      synchronized (FriendsLog.class) {
         try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write(level + "/" + _tag + ": " + message + "\n");
         }
         catch (IOException e) {
            // A failed write is reported to logcat only; the message itself already reached logcat
            // above.
            Log.e(_tag, "Can't write " + logFile, e);
         }
      }
   }
}
