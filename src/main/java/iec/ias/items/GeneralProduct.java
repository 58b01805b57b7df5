/*
 * Static helpers check a theme's files under the root path plus the theme code against the sizes
 * recorded in the shared mSQL database. initSQL must run first, or every size check and query
 * throws on the null mSQL. searchLocal scans folders on disk for the three image files, and
 * getNameFromFolder reads a name from the header of the content file.
 */
package iec.ias.items;

import android.content.Context;

import iec.utils.ULog;
import iec.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GeneralProduct {
	public static GeneralProductSQL mSQL;
	public static final String CONFIG = "config.txt";
	
	/**
	 * Builds the database only once, so later calls keep the first instance and the context it was
	 * given.
	 */
	public static void initSQL(Context context){
		if(mSQL == null){
			mSQL = new GeneralProductSQL(context);
		}
	}
	
	public static final String FILE_DEST = "destfile";
	public static final String FILE_ICON = "t_icon.gif";
	public static final String FILE_BANNER = "t_banner.gif";
	public static final String FILE_PREV = "t_preview.gif";

	/**
	 * Appended to Utils.root_storage; it is mutable, so a change moves every path built
	 * afterwards.
	 */
	public static String PATH = "/.iec/ias/";

	public static String getRootPath() {
		return new StringBuilder(String.valueOf(Utils.root_storage)).append(PATH).toString();
	}

	String productName = "";
	String productName_cn = "";
	String productId = "";
	String feature_pos = "";
	String is_show = "";
	String add_time = "";
	String udpate_time = "";
	int price = 0;
	String url_pre_small = "";
	String url_pre_banner = "";
	String url_pre_large = "";
	String des = "";
	String url_content = "";

	public static boolean allFile(String themeCode) {
		return allImage(themeCode) && checkThemeFileSize(themeCode, FILE_DEST, "content_filesize");
	}

	public static boolean allImage(String themeCode) {
		return checkThemeFileSize(themeCode, FILE_ICON, "small_size")
				&& checkThemeFileSize(themeCode, FILE_BANNER, "banner_size")
				&& checkThemeFileSize(themeCode, FILE_PREV, "large_size");
	}

	/**
	 * Passes only when the file is non-empty and its length equals the recorded number. A missing
	 * file has length 0, and a missing or unparsable record leaves recordSize at 0, so both fail.
	 * Example: a 2048-byte file with the record "2048" passes, but the record "abc" fails.
	 */
	public static boolean checkThemeFileSize(String themeCode, String fileName, String recordPrty) {
		boolean exist = false;
		File file = new File(GeneralProduct.getRootPath() + themeCode + File.separator + fileName);
		long size = file.length();
		if (0 != size) {
			long recordSize = 0;
			try {
				recordSize = Long.parseLong(mSQL.getDataByMainPrpt(themeCode, recordPrty));
			} catch (Exception e) {
				ULog.warn("parse long error.<checkThemeFileSize>");
			}
			if (size == recordSize) {
				exist = true;
			}
		}
		return exist;
	}

	public static List<String> getAllSQLThemeWithImage() {
		// Keeps rows whose feature_pos is not "2" or whose purchase_state is "1", ordered by
		// update_time.
		List<String> all_available = mSQL.getAllId("update_time", false,
				"feature_pos<>? OR purchase_state=?", new String[] { "2", "1" });
		for (int i = 0; i < all_available.size(); i++) {
			String themeCode = all_available.get(i);
			if (!allImage(themeCode)) {
				all_available.remove(i);
				// Steps back after a removal so the element that shifted into slot i is still
				// checked.
				i--;
			}
		}
		return all_available;

	}

	public static List<String> searchLocal(Context context) {
		Utils.setSDCardPath((Utils.getEngAppName(context)));
		List<String> namelist = new ArrayList<String>();
		File folder = new File(getRootPath());
		if (folder.exists() && folder.isDirectory()) {
			String[] names = folder.list();
			for (int i = 0; i < names.length; i++) {
				String theme_folder_name = GeneralProduct.getRootPath() + names[i];
				File theme_folder = new File(theme_folder_name);
				if (theme_folder.isDirectory()) {
					String[] files = theme_folder.list();
					int exist = 0;
					// Each image sets one bit (icon 1, banner 2, preview 4), so 7 means all three
					// were found and the scan of that folder stops.
					loop: for (int j = 0; j < files.length; j++) {
						if (files[j].equalsIgnoreCase(FILE_ICON)) {
							exist += 1;
						} else if (files[j].equalsIgnoreCase(FILE_BANNER)) {
							exist += 2;
						} else if (files[j].equalsIgnoreCase(FILE_PREV)) {
							exist += 4;
						}
						if (7 == exist) {
							namelist.add(names[i]);
							break loop;
						}
					}
				}
			}
		} else {
			// A missing root folder is created, and the list comes back empty.
			folder.mkdirs();
		}
		return namelist;
	}

	/**
	 * Reads a 4-byte length through Utils.bytesToInt, then that many bytes as text in the platform
	 * charset. If the text has ';' and its first part has ':', it returns what follows the first
	 * ':'; for example, "name:Ocean;x" gives "Ocean". Otherwise it returns the whole text, and it
	 * returns "" for a missing file, a non-positive length or an IO error.
	 */
	public static String getNameFromFolder(Context context, String folder) {
		String theme_folder = GeneralProduct.getRootPath() + folder + File.separator + FILE_DEST;
		File file = new File(theme_folder);
		if (file.exists()) {
			FileInputStream fis;
			try {
				fis = new FileInputStream(file);
				byte[] b = new byte[4];
				fis.read(b);
				int length = Utils.bytesToInt(b);
				if (length > 0) {
					b = new byte[length];
					fis.read(b);
					fis.close();
					String s = new String(b);
					if (s.contains(";")) {
						String[] parts = s.split(";");
						if (parts[0].contains(":")) {
							return parts[0].split(":")[1];
						}
					}
					return s;
				}
				fis.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return "";
	}
}
