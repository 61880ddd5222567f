/*
 * Checks the crash reports sent through HockeyAppController, with NativeCrashManager's upload
 * replaced by a shadow that only records each dump's name and its log text. One test leaves two
 * dumps, a native log and saves naming a profile, then starts the splash. It checks what was sent,
 * that the files are gone and that the expansion screen comes next. Another reads the controller's
 * private crash listener to check its description and contact. A third turns System.exit into an
 * exception to catch a saved dummy exception, then checks that the next start finds it.
 */
package com.telvator.ll4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.ralverex.HockeyAppController;
import com.ralverex.helpers.InstallationUniqueId;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.NativeCrashManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CrashReportsTest.ShadowNativeCrashManager.class)
public class CrashReportsTest {
   /**
    * Separates the native log text from the Java log text in a report's description.
    */
   private static final String LOG_JAVA_HEADER = "\r\n\r\n-----LogJava.txt\r\n-------\r\n";
   private final File files = RuntimeEnvironment.getApplication().getFilesDir();

   /** Keeps what would be sent: the dump's name and the log's text. */
   @Implements(NativeCrashManager.class)
   public static class ShadowNativeCrashManager {
      /**
       * Static, so the test that reads it clears it first.
       */
      static final List<String> sent = new ArrayList<>();

      @Implementation
      protected void uploadDumpAndLog(File dump, File log) throws IOException {
         // Reads the log when the upload is called, before the files are removed.
         sent.add(dump.getName() + "\n" + new String(Files.readAllBytes(log.toPath())));
      }
   }

   private void write(String path, String text) throws IOException {
      File file = new File(files, path);
      // Creates the Saves folder for the save files.
      file.getParentFile().mkdirs();
      Files.write(file.toPath(), text.getBytes());
   }

   @Test
   public void splashSendsEachDumpWithItsLogRemovesThemAndGoesOn() throws Exception {
      ShadowNativeCrashManager.sent.clear();
      write("1.dmp", "MDMP");
      write("2.dmp", "MDMP");
      write("Log.txt", "native line");
      // Players.xml names p1 as the current profile and p1_profile.xml exists, so the expected
      // contact is that profile's path.
      write("Saves/Players.xml", "<Players><CurrentProfile Key=\"p1\"/></Players>");
      write("Saves/p1_profile.xml", "<Profile/>");

      Activity splash = StartTest.startSplash();
      assertEquals(2, ShadowNativeCrashManager.sent.size());
      for (String sent : ShadowNativeCrashManager.sent) {
         assertTrue(sent.startsWith("1.dmp\n") || sent.startsWith("2.dmp\n"));
         assertTrue(sent.contains("UserID: " + InstallationUniqueId.getId(splash) + "\n"));
         assertTrue(sent.contains("Contact: " + new File(files, "Saves/p1_profile.xml").getPath() + "\n"));
         // The description is the native log after a blank line, then the header, then the Java
         // log starting with the controller's constructor entry.
         assertTrue(sent.contains("\n\nnative line" + LOG_JAVA_HEADER + "I/HockeyAppController: constructor\n"));
      }
      // Every dump and every .log file is removed once sent.
      assertEquals(0, files.list((dir, name) -> name.endsWith(".dmp") || name.endsWith(".log")).length);
      assertEquals(AppExpansionDownloaderActivity.class.getName(),
         shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
   }

   @Test
   public void crashListenerContactAndDescriptionRules() throws Exception {
      HockeyAppController controller = new HockeyAppController(Robolectric.setupActivity(Activity.class), null);
      // The listener is a private field, so reflection reads it.
      Field field = HockeyAppController.class.getDeclaredField("_crashListener");
      field.setAccessible(true);
      CrashManagerListener listener = (CrashManagerListener) field.get(controller);

      // Without Log.txt the description starts with a note naming the missing file, still followed
      // by the Java log.
      assertTrue(listener.getDescription().startsWith("No file: Log.txt" + LOG_JAVA_HEADER + "I/HockeyAppController"));
      assertNull(listener.getContact());
      write("Saves/Players.xml", "<Players/>");
      // The contact stays null while Players.xml names no current profile or while the named
      // profile's file is missing; it becomes that file's path once the file exists.
      assertNull(listener.getContact());
      write("Saves/Players.xml", "<Players><CurrentProfile Key=\"p1\"/></Players>");
      assertNull(listener.getContact());
      write("Saves/p1_profile.xml", "<Profile/>");
      assertEquals(new File(files, "Saves/p1_profile.xml").getPath(), listener.getContact());
   }

   @Test
   public void dummyExceptionIsSavedExitsAndIsFoundByTheNextStart() throws Exception {
      StartTest.startSplash();
      SecurityManager previous = System.getSecurityManager();
      // Lets every other permission through, so the previous manager can be restored, and turns
      // System.exit into a SecurityException carrying the exit status.
      System.setSecurityManager(new SecurityManager() {
         @Override
         public void checkPermission(Permission permission) {
         }

         @Override
         public void checkExit(int status) {
            throw new SecurityException("exit " + status);
         }
      });
      try {
         HockeyAppController.saveJavaDummyException("dummy");
         fail("the process goes on");
      } catch (SecurityException e) {
         // The dummy exception ends the process with status 10.
         assertEquals("exit 10", e.getMessage());
      } finally {
         System.setSecurityManager(previous);
      }

      // Before the next start, no new crash has been reported.
      assertFalse(isLogged("onNewCrashesFound"));
      StartTest.startSplash();
      // Waits up to 250 × 20 ms = 5 seconds for the second start to log that the crashes were not
      // sent.
      for (int i = 0; i < 250 && !isLogged("onCrashesNotSent"); i++)
         Thread.sleep(20);
      assertTrue(isLogged("onNewCrashesFound"));
      assertTrue(isLogged("onCrashesNotSent"));
   }

   private static boolean isLogged(String message) {
      // Matches a whole message logged under the HockeyAppController tag.
      return ShadowLog.getLogsForTag("HockeyAppController").stream().anyMatch(log -> log.msg.equals(message));
   }
}
