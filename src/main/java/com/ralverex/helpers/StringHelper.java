/*
 * Reads a file's entire contents into memory at once and decodes them as UTF-8 text.
 */
package com.ralverex.helpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class StringHelper
{
   //-------------------------------------------------------------------------------------------
   public static String readFileToString(File file)
   {
      // null when the file can't be read
      try {
         // A missing file counts as unreadable; InstallationUniqueId relies on that null to make a
         // new id on the first run.
         return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
      }
      catch (IOException e) {
         return null;
      }
   }
}
