/*
 * Checks how AppExpansionDownloaderActivity chooses between starting the game and downloading the
 * main OBB, judging by that file's size in the OBB directory. With the accepted size the game
 * activity starts and no service does. With any other size, ExpansionDownloaderService is started;
 * running it shows the unlicensed state in the screen's status text, and the game is not started.
 */
package com.telvator.ll4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.ralverex.expansion.ExpansionDownloaderService;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExpansionDownloaderActivityTest {
   private final Application app = RuntimeEnvironment.getApplication();

   @Before
   public void mountExternalStorage() {
      // The OBB directory lies on external storage, so storage is mounted before the directory is
      // made.
      ShadowEnvironment.addExternalDir("sdcard");
      app.getObbDir().mkdirs();
   }

   private void putMainObb(long size) throws Exception {
      File obb = new File(app.getObbDir(), "main.5.com.telvator.llbwgoogfull.obb");
      try (RandomAccessFile file = new RandomAccessFile(obb, "rw")) {
         // Only the length is set and no content is written, since only the size is compared.
         file.setLength(size);
      }
   }

   @Test
   public void presentMainObbStartsTheGame() throws Exception {
      // A length the activity accepts as the complete main OBB.
      putMainObb(1172826443L);
      Robolectric.buildActivity(AppExpansionDownloaderActivity.class).setup();
      assertEquals(AppActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
      assertNull(shadowOf(app).getNextStartedService());
   }

   @Test
   public void obbOfWrongSizeIsDownloadedAndTheRefusedLicenceShows() throws Exception {
      putMainObb(1000);
      AppExpansionDownloaderActivity screen = Robolectric.buildActivity(AppExpansionDownloaderActivity.class).setup().get();
      Intent service = shadowOf(app).getNextStartedService();
      assertEquals(ExpansionDownloaderService.class.getName(), service.getComponent().getClassName());

      // Creating and starting the service runs its licence check. The check refuses and tells the
      // connected clients, the screen among them, the unlicensed state.
      Robolectric.buildService(ExpansionDownloaderService.class, service).create().startCommand(0, 1);
      TextView status = screen.findViewById(org.cocos2dx.lib.R.id.statusText);
      assertEquals(screen.getString(com.google.android.vending.expansion.downloader.R.string.state_failed_unlicensed),
         status.getText().toString());
      assertNull(shadowOf(app).getNextStartedActivity());
   }
}
