/*
 * Stacks two images vertically. The file-based combineImages decodes both files and joins them
 * with the Bitmap overload. It then writes the result as a JPEG at quality 90 to a fixed file in
 * the external temp directory and returns that path. A failed decode or write gives null.
 */
package com.pelvarix.snapshare;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Log;

import com.pelvarix.familycloudseafile.data.DataManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BitmapHelper {

  public BitmapHelper() {

  }

  /**
   * Returns null if the file cannot be opened. A null from decodeStream for undecodable data
   * reaches callers the same way.
   */
  private static Bitmap file2Bitmap(File aFile) {
    FileInputStream i;
    try {
      i = new FileInputStream(aFile);

      Bitmap b = null;
      try {
        b = BitmapFactory.decodeStream(i);
        i.close();
      } catch (IOException e) {
        Log.e("SESSION", "IOException in file2Bitmap");
        e.printStackTrace();
      }
      return b;
    } catch (FileNotFoundException e) {
      Log.e("SESSION", "FileNotFoundException in file2Bitmap");
      e.printStackTrace();
    }
    return null;
  }

  public static String combineImages(File aTop, File aBottom)  {
    String fullPath = null;
    Bitmap top = file2Bitmap(aTop);
    if (top == null) {
      return null;
    }
    Bitmap bottom = file2Bitmap(aBottom);
    if (bottom == null) {
      return null;
    }

    Bitmap result = combineImages(top, bottom);
    if (result == null) {
      return null;
    }

    // The name is fixed, so each call overwrites the previous combined image.
    fullPath = DataManager.getExternalTempDirectory() + "Combined" + ".jpg";
    try {
      OutputStream fout = new FileOutputStream(fullPath);
      result.compress(Bitmap.CompressFormat.JPEG, 90, fout);
      fout.close();
    } catch (IOException e) {
      Log.e("combineImages", "problem combining images", e);
      fullPath = null;
    }
    return fullPath;
  }

  public static Bitmap combineImages(Bitmap top, Bitmap bottom) {
    Bitmap comboBitmap = null;

    int width, height = 0;

    // Width is the wider image's and height is the sum. For example, a top of 800x600 over a
    // bottom of 640x480 gives an 800x1080 canvas. The narrower image is left-aligned and the rest
    // of its row stays transparent.
    if (top.getWidth() > bottom.getWidth()) {
      width = top.getWidth();
      height = top.getHeight() + bottom.getHeight();
    } else {
      width = bottom.getWidth();
      height = top.getHeight() + bottom.getHeight();
    }

    comboBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

    Canvas comboImage = new Canvas(comboBitmap);

    comboImage.drawBitmap(top, 0f, 0f, null);
    // The bottom image starts at y equal to the top's height, so the two never overlap.
    comboImage.drawBitmap(bottom, 0f, top.getHeight(), null);

    return comboBitmap;
  }
}
