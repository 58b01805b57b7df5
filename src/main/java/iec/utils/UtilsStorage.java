/*
 * Creates a uniquely named iec…tmp file in the default temporary folder; deleting it is left to
 * the caller.
 */
package iec.utils;

import java.io.File;
import java.io.IOException;

public class UtilsStorage {

	/** A new empty file in the temporary folder (the app's cache folder on Android). */
	public static File getTempFile() throws IOException {
		return File.createTempFile("iec", ".tmp");
	}
}
