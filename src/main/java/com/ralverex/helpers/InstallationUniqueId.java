package com.ralverex.helpers;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;

/**
 * An id of this installation: made on the first call and kept in a file, so every later call
 * gives the same one.
 */
public class InstallationUniqueId
{
   private static final String FILE_NAME = "INSTALLATION";

   //-------------------------------------------------------------------------------------------
   public static synchronized String getId(Context context)
   {
      File file = new File(context.getFilesDir(), FILE_NAME);
      // Null when the file is missing or unreadable; a new id is then made and overwrites the
      // file.
      String id = StringHelper.readFileToString(file);
      if (id == null) {
         id = UUID.randomUUID().toString();
         try (FileWriter writer = new FileWriter(file)) {
            writer.write(id);
         }
         catch (IOException e) {
            // Throws rather than return an id that would differ on the next call.
            throw new RuntimeException("Can't keep the installation id", e);
         }
      }
      return id;
   }
}
