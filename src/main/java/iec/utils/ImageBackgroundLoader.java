/*
 * Downloads images on one background thread per loader, from a queue of save-path and URL pairs.
 * Each image is written to its save path, and an optional listener keyed by that path is told
 * whether this worked. When a background color was registered for a path, the image is decoded,
 * pixels matching that color are made transparent, and it is saved as PNG instead of raw bytes.
 * Queue changes are synchronized on the loader. The worker takes the head every 50 ms and stops
 * only once mContext is set to null. Paths act as identity: queueing a path again moves its entry
 * instead of adding a second one.
 */
package iec.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImageBackgroundLoader {
	public Context mContext = null;
	/**
	 * result removes the listener as it calls it, so each registered listener fires at most once.
	 */
	private Map<String, BGLoadDoneListener> listeners = new ConcurrentHashMap<String, ImageBackgroundLoader.BGLoadDoneListener>();// key=>Tag
	/**
	 * Shown code never removes entries, so a path keeps its color for any later download of it
	 * too.
	 */
	private Map<String, Integer> bg_colors = new ConcurrentHashMap<String, Integer>();// key=>Tag
	/**
	 * Fully transparent black serves as the "no color" marker; this exact color can therefore
	 * never be requested for transparency.
	 */
	public static final int INVALID_COLOR = Color.argb(0, 0, 0, 0);
	private List<ElementBGLoad> listToLoad;

	public ImageBackgroundLoader(Context context) {
		mContext = context;
		// listToLoad is always null here for a new instance, so a fresh list is always created.
		if (listToLoad == null)
			listToLoad = new ArrayList<ElementBGLoad>();
		if (loadingThread == null) {
			loadingThread = new Thread(new Runnable() {

				@Override
				public void run() {
					// Each pass handles at most one entry and then sleeps, so queued entries
					// download strictly one after another. A malformed URL or an IOException is
					// reported as result(path, false).
					while (true) {
						ElementBGLoad el = getElementHead();
						if (el != null) {
							try {
								// Read from Internet
								URL imageurl = new URL(el.urlToLoad);
								URLConnection conn = imageurl.openConnection();
								conn.connect();
								InputStream is = conn.getInputStream();
								// Read Succeed.
								int size = conn.getContentLength();
								File file = new File(el.path_to_save);
								boolean write = true;
								if (file.exists()) {
									FileInputStream fis = new FileInputStream(file);
									// An existing file whose readable byte count equals the
									// reported content length counts as already downloaded, and
									// success is reported without writing. Example: a 2048-byte
									// file with a Content-Length of 2048 is kept, while a
									// 2000-byte one is overwritten. An unknown length of -1 never
									// matches.
									if (fis.available() == size) {
										write = false;
										result(el.path_to_save, true);
									}
									fis.close();
								} else {
									// Creates missing parent directories so the FileOutputStream
									// below can open the file.
									file.getParentFile().mkdirs();
									file.createNewFile();
								}
								if (write) {
									if (!bg_colors.containsKey(el.path_to_save)) {
										FileOutputStream fos = new FileOutputStream(file);
										try {
											while (true) {
												int readByte = is.read();

												if (readByte != -1) {
													fos.write(readByte);
												} else {
													break;
												}
											}
										} finally {
											fos.close();
										}
										ULog.debug("image_bg_loader save bitmap to <" + el.path_to_save + "> in background.");
										result(el.path_to_save, true);
									} else {
										// Undecodable data gives a null bitmap. setBitmapAlpha
										// then fails on it and returns null, and the last branch
										// below reports failure.
										Bitmap bit = BitmapFactory.decodeStream(is);
										Bitmap alpBit = setBitmapAlpha(bit, bg_colors.get(el.path_to_save));
										if (alpBit != null) {
											UtilsBitmap.saveBitmapToSdPNG(alpBit, el.path_to_save);
											result(el.path_to_save, true);
											try {
												alpBit.recycle();
												bit.recycle();
											} catch (Exception e) {
											}
										} else if (bit != null && !bit.isRecycled()) {
											UtilsBitmap.saveBitmapToSdPNG(bit, el.path_to_save);
											result(el.path_to_save, true);
											try {
												bit.recycle();
											} catch (Exception e) {
											}
										} else {
											result(el.path_to_save, false);
										}

									}
								}
								is.close();
							} catch (MalformedURLException e) {
								e.printStackTrace();
								result(el.path_to_save, false);
							} catch (IOException e) {
								e.printStackTrace();
								result(el.path_to_save, false);
							}
						}
						// Checked on every pass, even with an empty queue, so clearing mContext
						// ends the thread after at most one more download and sleep.
						if (mContext == null) {
							loadingThread = null;
							return;
						}
							
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

				}
			});
			loadingThread.start();
		}
	}

	Thread loadingThread;

	private ElementBGLoad getElementHead() {
		return getElementAt(0);
	}

	/**
	 * Removes and returns the queued entry with this path, or null. The probe's URL does not
	 * matter, because ElementBGLoad.equals compares only paths, ignoring case.
	 */
	private synchronized ElementBGLoad getElementOf(String path_to_save) {
		ElementBGLoad el = null;
		if (listToLoad.contains(new ElementBGLoad(path_to_save, null))) {
			int index = listToLoad.indexOf(new ElementBGLoad(path_to_save, null));
			el = getElementAt(index);
		}
		return el;
	}

	/**
	 * Removes as well as returns; an index at or past the end yields null instead of an exception.
	 */
	private synchronized ElementBGLoad getElementAt(int index) {
		ElementBGLoad el = null;
		if (listToLoad.size() > index) {
			el = listToLoad.get(index);
			listToLoad.remove(index);
		}
		return el;
	}

	class ElementBGLoad {
		String path_to_save = "";
		String urlToLoad = "";

		public ElementBGLoad(String path_to_save, String urlToLoad) {
			this.path_to_save = path_to_save;
			this.urlToLoad = urlToLoad;
		}

		@Override
		public boolean equals(Object o) {
			// A String is matched exactly against the path, while another element is matched by
			// path ignoring case; URLs are never compared.
			if (o instanceof String) {
				return path_to_save.equals(o);
			} else if (o instanceof ElementBGLoad)
				return path_to_save.equalsIgnoreCase(((ElementBGLoad) o).path_to_save);
			return false;
		}
	}

	public interface BGLoadDoneListener {
		void onBGLoadDone(String tag, boolean bLoadSucc);
	}

	private void result(String tag, boolean bLoadSucc) {
		BGLoadDoneListener listener = listeners.remove(tag);
		if (listener != null)
			listener.onBGLoadDone(tag, bLoadSucc);
	}

	public void addToLoadQuene(String path_to_save, String url) {
		addToLoadQuene(path_to_save, url, null, INVALID_COLOR);
	}

	public void addToLoadQuene(String path_to_save, String url, int bg_color) {
		addToLoadQuene(path_to_save, url, null, bg_color);
	}

	public void addToLoadQuene(String path_to_save, String url, BGLoadDoneListener listener) {
		addToLoadQuene(path_to_save, url, listener, INVALID_COLOR);
	}

	public void addToLoadQuene(String path_to_save, String url, BGLoadDoneListener listener, int bg_color) {
		addToLoadQuene(path_to_save, url, listener, bg_color, 0);
	}

	public void addToLoadQueneTail(String path_to_save, String url) {
		addToLoadQueneTail(path_to_save, url, null, INVALID_COLOR);
	}

	public void addToLoadQueneTail(String path_to_save, String url, int bg_color) {
		addToLoadQueneTail(path_to_save, url, null, bg_color);
	}

	public void addToLoadQueneTail(String path_to_save, String url, BGLoadDoneListener listener) {
		addToLoadQueneTail(path_to_save, url, listener, INVALID_COLOR);
	}

	public void addToLoadQueneTail(String path_to_save, String url, BGLoadDoneListener listener, int bg_color) {
		// Passes the current size as the index, which the private overload clamps to the end.
		addToLoadQuene(path_to_save, url, listener, bg_color, listToLoad.size());
	}

	/**
	 * A new listener or color for the path replaces any earlier one. For a path already queued,
	 * the existing entry keeps its first URL and is moved to the requested index. Example: for the
	 * queue [A,B,C], adding B at 0 removes B and inserts it first, giving [B,A,C]. Adding B at the
	 * tail, index 3, removes B and leaves size 2, so Math.min gives 2 and the result is [A,C,B].
	 */
	private synchronized void addToLoadQuene(String path_to_save, String url, BGLoadDoneListener listener, int bg_color, int index) {
		ULog.debug("sam_mark add image to quene <" + path_to_save + "> in background " + url);
		if (listener != null)
			listeners.put(path_to_save, listener);
		if (INVALID_COLOR != bg_color)
			bg_colors.put(path_to_save, bg_color);
		if (index >= listToLoad.size())
			index = listToLoad.size();
		if (listToLoad.contains(new ElementBGLoad(path_to_save, url))) {
			ElementBGLoad el = getElementOf(path_to_save);
			listToLoad.add(Math.min(index, listToLoad.size()), el);
		} else
			listToLoad.add(index, new ElementBGLoad(path_to_save, url));

	}

	/**
	 * Makes pixels close to the given color transparent and recycles the
	 * source bitmap.
	 * 
	 * @param bitmap
	 */
	public static Bitmap setBitmapAlpha(Bitmap bitmap, int bg_alpha_color) {
		try {
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			int[] pixels = new int[w * h];
			bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
			int cr = Color.red(bg_alpha_color);
			int cg = Color.green(bg_alpha_color);
			int cb = Color.blue(bg_alpha_color);
			float distance, step = 2;
			for (int i = 0; i < pixels.length; i++) {
				distance = 0;
				distance += Math.pow(Color.red(pixels[i]) - cr, 2);
				distance += Math.pow(Color.green(pixels[i]) - cg, 2);
				distance += Math.pow(Color.blue(pixels[i]) - cb, 2);
				distance = (float) Math.sqrt(distance);
				// Only near-exact matches are cleared, and alpha is ignored in the comparison.
				// Example: a difference of 1 in every channel gives √3 ≈ 1.73 and is cleared,
				// while a difference of 2 in one channel gives exactly 2 and is kept.
				if (distance < step) {
					pixels[i] = Color.TRANSPARENT;
				}
			}
			if (!bitmap.isRecycled())
				bitmap.recycle();
			return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			System.gc();
		}

		return null;
	}

}
