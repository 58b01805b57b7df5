/*
 * Turns a shop list row into a theme record in GeneralProduct.mSQL keyed by its theme code, queues
 * downloads of the theme's images that are not yet complete, and fetches a bought theme's content
 * URL. generateThemeBy has to run first, because it sets themeCode, which addToImageLoad uses to
 * find each image's folder, URL column and size column. Each finished download stores the file's
 * length in the size column, and checkThemeFileSize consults that column, so a complete image is
 * not queued again. LoadUrlOfTheme is static and blocks on the network call before it answers
 * through the callback.
 */
package iec.ias.items;

import iec.ias.IASMainActivity;
import iec.ias.coins.IAS_Account;
import iec.ias.coins.IAS_Config;
import iec.ias.xml.IASProductHandler;
import iec.utils.ImageBackgroundLoader;
import iec.utils.xml.Node;
import iec.utils.xml.XMLParser;

import java.io.File;
import java.util.Arrays;

/**
 * A theme of the shop's list, kept in GeneralProduct.mSQL, with the images it still has to load.
 */
public class ThemeItem {

	/**
	 * Receives a string fetched from the server; LoadUrlOfTheme calls it exactly once, with "" on
	 * failure.
	 */
	public static interface OnRemoteStringGain {
		public void onStringGain(String string);
	}

	/** The image files of a theme, the list's URL columns and the columns recording their sizes. */
	private static final String[][] IMAGES = { { GeneralProduct.FILE_ICON, "url_small", "small_size" },
			{ GeneralProduct.FILE_BANNER, "url_banner", "banner_size" },
			{ GeneralProduct.FILE_PREV, "url_large", "large_size" } };

	private String themeCode;

	/**
	 * Stores a row read with IASProductHandler.theme_list; a theme listed again stops being
	 * hidden (feature_pos "2").
	 */
	public static ThemeItem generateThemeBy(String[] datas) {
		ThemeItem item = new ThemeItem();
		item.themeCode = datas[0];
		// Indices 1 to 9 (themetype through des) go in as one array; the end bound 10 is
		// exclusive, so feature_pos and update_time are written by column name below. The row
		// needs at least 12 values.
		GeneralProduct.mSQL.updateDatas(item.themeCode, Arrays.copyOfRange(datas, 1, 10));
		GeneralProduct.mSQL.updateDatas(item.themeCode, "feature_pos", datas[10]);
		GeneralProduct.mSQL.updateDatas(item.themeCode, "update_time", datas[11]);
		return item;
	}

	public void addToImageLoad(ImageBackgroundLoader imbl) {
		addToImageLoad(imbl, false);
	}

	public void addToImageLoadTail(ImageBackgroundLoader imbl) {
		addToImageLoad(imbl, true);
	}

	/** Queues the images not yet complete; each one loaded records its size and updates the shop. */
	private void addToImageLoad(ImageBackgroundLoader imbl, boolean tail) {
		for (final String[] image : IMAGES) {
			// image[2] names the size column that is checked.
			if (GeneralProduct.checkThemeFileSize(themeCode, image[0], image[2]))
				continue;
			// The layout is root path, theme code, separator, file name.
			String path = GeneralProduct.getRootPath() + themeCode + File.separator + image[0];
			String url = GeneralProduct.mSQL.getDataByMainPrpt(themeCode, image[1]);
			ImageBackgroundLoader.BGLoadDoneListener listener = new ImageBackgroundLoader.BGLoadDoneListener() {
				@Override
				public void onBGLoadDone(String tag, boolean bLoadSucc) {
					if (bLoadSucc) {
						// The tag is read as a file path, and its length goes into the size column
						// that checkThemeFileSize reads on a later pass.
						GeneralProduct.mSQL.updateDatas(themeCode, image[2], String.valueOf(new File(tag).length()));
						IASMainActivity.updateMainActivityView();
					}
				}
			};
			// The tail flag only chooses which of the loader's queue methods receives the image.
			if (tail)
				imbl.addToLoadQueneTail(path, url, listener);
			else
				imbl.addToLoadQuene(path, url, listener);
		}
	}

	/** Asks the shop for the content file's URL of a bought theme; "" when it gives none. */
	public static void LoadUrlOfTheme(OnRemoteStringGain osg, String themeCode) {
		Node request = IAS_Config.newBasicNode();
		request.addChildren("bookey", IAS_Account.USER_TOKEN);
		request.addChildren("themecode", themeCode);
		// This runs on the calling thread. A failed send returns "", which parse leaves without
		// success status, so the callback gets "".
		String xml = XMLParser.sendXML("http://shop.example/project/ias/themeurl.html", request.trim());
		// Each row holds one value, "url", at index 0.
		IASProductHandler handler = new IASProductHandler(new String[] { "url" });
		XMLParser.parse(xml, handler);
		if (handler.isStatusSuccess() && handler.getResultCount() > 0)
			osg.onStringGain(handler.getResultAtIndex(0)[0]);
		else
			osg.onStringGain("");
	}
}
