/*
 * Failures, including a path with no parent folder, are printed and swallowed, so the caller
 * cannot tell whether the file was written.
 */
package iec.utils;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

public class UtilsBitmap {

	/** Writes the bitmap as a PNG file at path, making its folders. */
	public static void saveBitmapToSdPNG(Bitmap bitmap, String path) {
		try {
			File file = new File(path);
			file.getParentFile().mkdirs();
			FileOutputStream fos = new FileOutputStream(file);
			// PNG is lossless, so the quality value 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
