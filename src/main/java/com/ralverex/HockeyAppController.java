/*
 * Reports crashes from this activity to the HockeyApp SDK, both native dump files found in the
 * writable directory and Java crashes. onCreate loads the SDK constants, runs native setup with
 * the writable directory, hands pending dumps to a NativeCrashManager, and then registers the Java
 * CrashManager. Both managers share one AppCrashManagerListener, which fills every report the same
 * way: the two log files as description, the current profile file path as contact, and the
 * installation id as user id. The constructor sets a static _instance, which lets
 * saveJavaDummyException record a synthetic exception through the same listener and then end the
 * process.
 */
package com.ralverex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralverex.helpers.InstallationUniqueId;
import com.ralverex.helpers.StringHelper;
import com.ralverex.log.FriendsLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.hockeyapp.android.Constants;
import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.ExceptionHandler;
import net.hockeyapp.android.NativeCrashManager;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class HockeyAppController implements IActivityController
{
   /**
    * Per-instance logger; the static saveJavaDummyException reaches it through _instance.
    */
   private final FriendsLog     _log = FriendsLog.getLogger(HockeyAppController.class);
   /**
    * Returned by shouldAutoUploadCrashes, so crashes that are found are uploaded without asking
    * the user.
    */
   private static final boolean _isSendCrashesToServer = true;

   /**
    * Holds the most recently constructed controller; static calls do nothing while it is null.
    */
   private static HockeyAppController _instance;

   private final Activity                _activity;
   /**
    * Only handed to NativeCrashManager in onCreate; this class never runs it itself.
    */
   private final Runnable                _onUploadingProcessEnded;
   /**
    * Null until onCreate runs.
    */
   private NativeCrashManager            _nativeCrashManager;
   /**
    * One listener shared by the native manager, the Java CrashManager registration and
    * saveJavaDummyException, so all of their reports carry the same description, contact and user
    * id.
    */
   private final AppCrashManagerListener _crashListener;

   //-------------------------------------------------------------------------------------------
   public HockeyAppController(Activity activity, Runnable onUploadingProcessEnded)
   {
      // Assigned on every construction, so a second controller replaces the first for static
      // calls.
      _instance = this;
      _log.i("constructor");
      _activity = activity;
      _onUploadingProcessEnded = onUploadingProcessEnded;
      _crashListener = new AppCrashManagerListener();
   }

   //-------------------------------------------------------------------------------------------
   private class AppCrashManagerListener extends CrashManagerListener
   {
      @Override
      public boolean ignoreDefaultHandler()
      {
         // Defers to the base class, so the SDK default decides whether the default handler is
         // ignored.
         return super.ignoreDefaultHandler();
      }

      /**
       * The description is Log.txt and LogJava.txt joined by getNativeLog; a missing file becomes
       * a "No file:" line rather than failing the report.
       */
      @Override
      public String getDescription()
      {
         // attach native log and java log to description
         return getNativeLog();
      }

      @Override
      public String getContact()
      {
         // attach file PlayerXml if it found
         File fileToAttach = getPlayerXmlFile();
         // The contact field carries a file path, not a person; it is null when getPlayerXmlFile
         // finds no profile file or parsing fails.
         return (fileToAttach == null) ? null : fileToAttach.getPath();
      }

      @Override
      public String getUserID()
      {
         // The user id is the installation id for this activity, so reports from one install can
         // be grouped.
         return InstallationUniqueId.getId(_activity);
      }

      public boolean shouldAutoUploadCrashes()
      {
         // Always true, through the constant field.
         return _isSendCrashesToServer;
      }

      public void onCrashesSent()
      {
         // This and the three callbacks below call the base first and then only log; nothing else
         // reacts to them here.
         super.onCrashesSent();
         _log.i("onCrashesSent");
      }

      public void onCrashesNotSent()
      {
         super.onCrashesNotSent();
         _log.i("onCrashesNotSent");
      }

      public void onConfirmedCrashesFound()
      {
         super.onConfirmedCrashesFound();
         _log.i("onConfirmedCrashesFound");
      }

      public void onNewCrashesFound()
      {
         super.onNewCrashesFound();
         _log.i("onNewCrashesFound");
      }
   }

   //-------------------------------------------------------------------------------------------
   // activity lifecycle
   //-------------------------------------------------------------------------------------------
   public void onCreate(Bundle savedInstanceState)
   {
      // Loaded first, ahead of native setup and both crash managers.
      Constants.loadFromContext(_activity);
      // The native side is given the same writable directory that is passed to NativeCrashManager
      // below.
      setUpBreakpad(FriendsApplication.GetWritableDirectory());
      _log.i("onCreate setUpBreakpad");

      // handle crash from C /  C++
      String hockeyAppId = FriendsApplication.GetGamePreferences().GetHockeyAppId();
      String writableDirectory = FriendsApplication.GetWritableDirectory();

      // A new manager is created on each onCreate, using the shared listener and the upload-ended
      // callback.
      _nativeCrashManager = new NativeCrashManager(_activity, hockeyAppId, _crashListener,
         writableDirectory, _onUploadingProcessEnded);

      // The count of handled native dumps is only logged; zero simply means no native crash was
      // pending.
      int crashesCount = _nativeCrashManager.handleDumpFiles();
      _log.i("Handle NDK crashes. Found " + crashesCount + " crashes");

      // handle crash from java
      handleJavaCrashes();
   }

   //-------------------------------------------------------------------------------------------
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // nothing
   }

   //-------------------------------------------------------------------------------------------
   public void onStart()
   {
      // nothing
   }

   //-------------------------------------------------------------------------------------------
   public void onPause()
   {
      // nothing
   }

   //-------------------------------------------------------------------------------------------
   public void onResume()
   {
      // nothing
   }

   //-------------------------------------------------------------------------------------------
   public void onDestroy()
   {
      // nothing
   }

   //-------------------------------------------------------------------------------------------
   private void handleJavaCrashes()
   {
      // Reads the app id again from the same preference getter that onCreate used for native
      // crashes.
      String hockeyAppId = FriendsApplication.GetGamePreferences().GetHockeyAppId();
      CrashManager.register(_activity, hockeyAppId, _crashListener);
   }

   //-------------------------------------------------------------------------------------------
   private static String getLogcatInfo()
   {
      // Stays empty if the command cannot start or reading fails, because every exception is
      // swallowed below.
      String description = "";
      try {
         // 'logcat -d HockeyApp:D *:S' will dump the HockeyApp log to console and exit
         Process process = Runtime.getRuntime().exec("logcat -d HockeyApp:D *:S");
         BufferedReader bufferedReader = new BufferedReader(
            new InputStreamReader(process.getInputStream()));

         // Stores all process output
         StringBuilder log = new StringBuilder();
         // Lines are rejoined with the platform separator, because readLine strips the originals.
         String separator = System.getProperty("line.separator");

         String line;
         // Reads until logcat closes its output; with -d the command ends after the dump.
         while ((line = bufferedReader.readLine()) != null) {
            log.append(line);
            log.append(separator);
         }

         bufferedReader.close();

         description = log.toString();
      }
      catch (Exception e) {
         // nothing
      }

      return description;
   }

   //-------------------------------------------------------------------------------------------
   private static File getPlayerXmlFile()
   {
      // get path players file
      String folder = FriendsApplication.GetWritableDirectory() + "/Saves/";
      // Players.xml names the current profile; when it is absent the lookup stops at once with
      // null.
      File filePlayers = new File(folder, "Players.xml");
      if (!filePlayers.exists())
         return null;

      try {
         DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
         DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
         // never resolve external entities
         dBuilder.setEntityResolver(new EntityResolver()
         {
            public InputSource resolveEntity(String publicId, String systemId)
            {
               // Every external entity is replaced by empty input, so the parser reads nothing
               // from outside Players.xml.
               return new InputSource(new StringReader(""));
            }
         });
         Document doc = dBuilder.parse(filePlayers);
         // Merges adjacent text nodes before attributes are read.
         doc.getDocumentElement().normalize();

         NodeList profiles = doc.getElementsByTagName("CurrentProfile");
         // No CurrentProfile element means no profile to attach.
         if (profiles == null || profiles.getLength() == 0)
            return null;

         // read "CurrentProfile" element and get it "Key" attribute
         Node profile = profiles.item(0);
         // Only the first CurrentProfile element counts. A missing Key attribute makes
         // getNamedItem return null, and the resulting NullPointerException is caught below, so
         // the method returns null.
         String key = profile.getAttributes().getNamedItem("Key").getTextContent();

         // return file by user key
         File ret = new File(folder, key + "_profile.xml");
         // Example: Key "abc" gives Saves/abc_profile.xml, which is returned only if that file
         // exists; otherwise the method falls through to null.
         if (ret.exists())
            return ret;
      }
      catch (Exception e) {
         // Any parse or I/O failure is printed and ends in the null return below.
         e.printStackTrace();
      }

      return null;
   }

   //-------------------------------------------------------------------------------------------
   private static String getLogFromFile(String logFileName)
   {
      String writableDirectory = FriendsApplication.GetWritableDirectory();
      File logFile = new File(writableDirectory, logFileName);
      String ret;
      if (!logFile.exists()) {
         // A missing file yields marker text instead of null, so the description names whichever
         // log was absent.
         ret = "No file: " + logFileName;
      }
      else {
         ret = StringHelper.readFileToString(logFile);
         // A failed read becomes an empty string, so the concatenation in getNativeLog never
         // inserts the word null.
         if(ret == null){
            ret = "";
         }
      }
      return ret;
   }

   //-------------------------------------------------------------------------------------------
   private static String getNativeLog()
   {
      // native log and java log joined for the crash description
      // Result is Log.txt, then a header line naming LogJava.txt between dashed lines, then
      // LogJava.txt.
      return getLogFromFile("Log.txt")
         + "\r\n\r\n-----LogJava.txt\r\n-------\r\n" + getLogFromFile("LogJava.txt");
   }

   //-------------------------------------------------------------------------------------------
   public static void saveJavaDummyException(String message)
   {
      // Does nothing before any controller exists: nothing is saved and the process keeps running.
      if (_instance != null) {
         _instance._log.i("saveJavaDummyException: " + message);
         // Saves a RuntimeException carrying the message through the shared listener, so it gets
         // the same description, contact and user id as real crashes.
         ExceptionHandler.saveException(new RuntimeException(message), null, _instance._crashListener);

         // exit the app manually after saving the exception
         android.os.Process.killProcess(android.os.Process.myPid());
         // Exit code 10 matters only if killProcess has not already ended the process.
         System.exit(10);
      }
   }

   //-------------------------------------------------------------------------------------------
   private native void setUpBreakpad(String outDir);
   private native void nativeCrash();
}
