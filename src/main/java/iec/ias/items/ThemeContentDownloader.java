/*
 * Fetches a theme's content file into its theme folder on a background thread. The source is the
 * recorded URL, a URL fetched remotely when the record is empty, or the app's assets when the
 * record is "local". The static map keeps one instance per theme code, so callers share its
 * progress and running flag. Progress runs from 0 to MAX_PRGS while copying, is -1 once complete
 * and is reset to 0 on failure, and every path clears running and reports the final value to the
 * listener chain.
 */
package iec.ias.items;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

public class ThemeContentDownloader {
	/**
	 * Not synchronized, so the one-instance-per-code rule holds only for calls from a single
	 * thread.
	 */
	private static HashMap<String, ThemeContentDownloader> DLMap = new HashMap<String, ThemeContentDownloader>();

	public static ThemeContentDownloader getDownloader(String themeCode) {
		return DLMap.containsKey(themeCode) ? DLMap.get(themeCode)
				: new ThemeContentDownloader(themeCode);
	}

	private volatile int downloadProgress = 0;
	private String themeCode;
	private static final int MAX_PRGS = 10000;
	private volatile boolean running = false;

	private ThemeContentDownloader(String themeCode) {
		this.themeCode = themeCode;
		DLMap.put(themeCode, this);
	}

	public String getThemeCode() {
		return themeCode;
	}

	public void start(final Context context) {
		// Once progress is -1 (complete), start does nothing again, and running is set before the
		// thread starts so an overlapping call is ignored.
		if (!running && downloadProgress >= 0) {
			running = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					String url_str = GeneralProduct.mSQL.getDataByMainPrpt(
							themeCode, "url_content");
					// 获取或创建文件
					final File file = new File(GeneralProduct.getRootPath()
							+ themeCode + File.separator
							+ GeneralProduct.FILE_DEST);
					// With no recorded URL, the remote lookup decides: a non-empty URL downloads,
					// and anything else is reported as a failure at progress 0.
					if (url_str == null || url_str.length() == 0) {
						// 如果无本地文件记录或记录内容为空，则尝试去远端获取一次url
						ThemeItem.LoadUrlOfTheme(new ThemeItem.OnRemoteStringGain() {

							@Override
							public void onStringGain(String url) {
								if (url != null && url.length() > 0) {
									loadWithUrl(url, file);
								} else {
									// 否则以loading失败论
									downloadProgress = 0;
									running = false;
									if (opcl != null) {
										opcl.onProgressChange(downloadProgress);
									}
								}
							}
						}, themeCode);
					} else if ("local".equals(url_str)) {
						loadWithLocal(context, file);
					} else {
						loadWithUrl(url_str, file);
					}
				}
			}).start();
		}
	}

	/**
	 * An existing non-empty file counts as done without copying. Otherwise the asset is copied
	 * byte by byte, with available() as the total; for example, 2500 of 5000 bytes gives
	 * 10000*2500/5000 = 5000. The listener hears only changes in the integer value, and an IO
	 * error deletes the partial file.
	 */
	private void loadWithLocal(Context context, final File file) {
		if (file.length() > 0) {
			downloadProgress = -1;
		} else {
			// 否则，尝试在本地创建
			file.getParentFile().mkdirs();
			try {
				file.createNewFile();
				InputStream is = context.getAssets().open(
						"ias" + File.separator + themeCode + File.separator
								+ GeneralProduct.FILE_DEST);
				int size = is.available();
				FileOutputStream fos = new FileOutputStream(file);

				int b;
				float p = 0;
				downloadProgress = 0;
				int lastPG = 0;
				while (true) {
					b = is.read();
					if (b == -1) {
						GeneralProduct.mSQL.updateDatas(themeCode,
								"content_filesize",
								String.valueOf(size));
						downloadProgress = -1;
						break;
					}
					fos.write(b);
					p++;
					downloadProgress = (int) (MAX_PRGS * p / size);
					if (opcl != null) {
						if (lastPG != downloadProgress) {
							opcl.onProgressChange(downloadProgress);
							lastPG = downloadProgress;
						}
					}
				}
				fos.close();
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
				file.delete();
				downloadProgress = 0;
			}
		}
		// Runs on every branch, so the listener always gets the final progress.
		running = false;
		if (opcl != null) {
			opcl.onProgressChange(downloadProgress);
		}
	}

	/**
	 * The first connection only reads the content length and is then closed. An existing file is
	 * kept only when its length matches both the server's length and the recorded
	 * content_filesize; otherwise it is downloaded again and overwritten.
	 */
	private void loadWithUrl(String url_str, File file) {
		try {

			URL url = new URL(url_str);
			URLConnection conn = url.openConnection();
			conn.connect();
			final int size = conn.getContentLength();
			conn.getInputStream().close();

			boolean exist = false;
			if (!file.exists()) {
				file.getParentFile().mkdirs();
				file.createNewFile();
			} else if (file.length() == size) {
				long recordSize = 0;
				try {
					recordSize = Long.parseLong(GeneralProduct.mSQL
							.getDataByMainPrpt(themeCode,
									"content_filesize"));
				} catch (Exception e) {
				}
				if (recordSize == size) {
					exist = true;
				}
			}
			if (exist) {
				downloadProgress = -1;
			} else {
				download(file, url_str, size);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			// A failure resets progress to 0 only if it had not already reached -1.
			if (-1 != downloadProgress) {
				downloadProgress = 0;
			}
		} catch (IOException e) {
			e.printStackTrace();
			if (-1 != downloadProgress) {
				downloadProgress = 0;
			}
		}
		running = false;
		if (opcl != null) {
			opcl.onProgressChange(downloadProgress);
		}
	}

	/**
	 * Opens a second connection and streams the body byte by byte, with p held as a float so the
	 * progress ratio is not truncated before scaling.
	 */
	private void download(File file, String url_str, int size) {
		try {
			URL url = new URL(url_str);
			URLConnection conn = url.openConnection();
			conn.connect();
			InputStream is = conn.getInputStream();
			FileOutputStream fos = new FileOutputStream(file);

			int b;
			float p = 0;
			int lastPG = 0;
			downloadProgress = 0;
			if (opcl != null) {
				opcl.onProgressChange(downloadProgress);
			}
			while (true) {
				b = is.read();
				if (b == -1) {
					// At end of stream, a length mismatch closes the file and counts as a failure.
					// A full-length file, or any file when the server gave no length, counts as
					// done only if ThemeData.isAvailable accepts it.
					if (size < 0 || size == file.length()) {
						if (ThemeData.isAvailable(file)) {
							// Records the length actually written, which also covers a server that
							// gave no length.
							GeneralProduct.mSQL.updateDatas(themeCode,
									"content_filesize",
									String.valueOf(file.length()));
							downloadProgress = -1;
						} else {
							downloadProgress = 0;
							fos.close();
							break;
						}
					} else {
						downloadProgress = 0;
						fos.close();
						break;
					}
					try {
						fos.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
				fos.write(b);
				p++;
				downloadProgress = (int) (MAX_PRGS * p / size);
				if (opcl != null) {
					if (lastPG != downloadProgress) {
						opcl.onProgressChange(downloadProgress);
						lastPG = downloadProgress;
					}
				}
			}
			is.close();

		} catch (MalformedURLException e) {
			e.printStackTrace();
			if (-1 != downloadProgress) {
				downloadProgress = 0;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			if (-1 != downloadProgress) {
				downloadProgress = 0;
			}
		} catch (IOException e) {
			e.printStackTrace();
			if (-1 != downloadProgress) {
				downloadProgress = 0;
			}
		}
	}

	public int getProgress() {
		return downloadProgress;
	}

	public int getMaxProgress() {
		return MAX_PRGS;
	}

	public boolean isRunning() {
		return running;
	}

	OnProgressChangeListener opcl;

	public static interface OnProgressChangeListener {
		public void onProgressChange(int progress);
	}

	/**
	 * Each call appends the new listener behind the existing chain, and none is ever removed. A
	 * null argument adds nothing once a listener exists, and the chain runs on the thread that
	 * reports progress, not the caller's.
	 */
	public void setOnProgressChangeListener(final OnProgressChangeListener opcl) {
		if (this.opcl != null) {
			final OnProgressChangeListener opcl_ori = this.opcl;
			this.opcl = new OnProgressChangeListener() {
				@Override
				public void onProgressChange(int progress) {
					opcl_ori.onProgressChange(progress);
					if (null != opcl) {
						opcl.onProgressChange(progress);
					}
				}
			};
		} else {
			this.opcl = opcl;
		}
	}
}
