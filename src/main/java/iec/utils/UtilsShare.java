/*
 * Writes the PNG on the calling thread, then posts the share chooser to the handler. The file sits
 * in a hidden .iec/share folder under Utils.root_storage and is passed as a file URI. Sharing
 * again under the same name overwrites the earlier file.
 */
package iec.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;

import java.io.File;

public class UtilsShare {

	/**
	 * Saves the bitmap as name.png under root_storage and, through the handler, offers it to the
	 * apps that take an image to send.
	 */
	public static void shareBitmap(final Context context, Bitmap bitmap, Handler hr, String name) {
		final File file = new File(Utils.root_storage + "/.iec/share/" + name + ".png");
		UtilsBitmap.saveBitmapToSdPNG(bitmap, file.getPath());
		hr.post(new Runnable() {
			@Override
			public void run() {
				Intent send = new Intent(Intent.ACTION_SEND);
				send.setType("image/png");
				send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
				Intent chooser = Intent.createChooser(send, null);
				// Outside an activity the chooser needs a new task to start.
				if (!(context instanceof Activity))
					chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(chooser);
			}
		});
	}
}
