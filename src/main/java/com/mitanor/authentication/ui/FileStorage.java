/*
 * Stores and reads whole UTF-8 text files in the app's private files directory. write truncates
 * and replaces the file, and read returns all of its content at once.
 */
package com.mitanor.authentication.ui;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Text files under the app's files directory.
 */
public class FileStorage {

  /** Replaces the file's content. */
  public static void write(Context context, String name, String data) throws IOException {
    // Opening without append truncates an existing file, so a shorter value leaves no trailing
    // bytes from the old one.
    FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), name));
    try {
      out.write(data.getBytes("UTF-8"));
    } finally {
      out.close();
    }
  }

  /** Throws FileNotFoundException when nothing was written. */
  public static String read(Context context, String name) throws IOException {
    // When the file is absent, this throws FileNotFoundException before the try is entered, so
    // nothing needs closing.
    FileInputStream in = new FileInputStream(new File(context.getFilesDir(), name));
    try {
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      for (int n; (n = in.read(buffer)) != -1; ) {
        data.write(buffer, 0, n);
      }
      return data.toString("UTF-8");
    } finally {
      in.close();
    }
  }
}
