/*
 * Replaces the server's list with four fixed apps held in parallel resource arrays. Clicks reach
 * downloadApp through GetmoreAPP's item listener, with only the package and its url type set.
 */
package iec.adcrosssell;

import iec.adcross.R;

import java.util.HashMap;
import java.util.Map;

/** The memo app's "more apps" screen: the own apps named in the library's resources, each opening its market page. */
public class GetmoreAPP_MM extends GetmoreAPP {
	/**
	 * The four arrays are read by the same index, so they must keep the same length and order.
	 */
	static final int[] icons = { R.drawable.icon_framesforever, R.drawable.icon_funtext,
			R.drawable.icon_emoji, R.drawable.icon_mylittlewonderland };
	static final int[] titles = { R.string.getmore_FramesForever, R.string.getmore_funtextphone,
			R.string.getmore_emoji, R.string.getmore_Wonderland };
	static final int[] texts = { R.string.getmore_FramesForever_text, R.string.getmore_funtextphone_text,
			R.string.getmore_emoji_text, R.string.getmore_Wonderland_text };
	static final String[] pkgnames = { "iec.framesforever.free", "iec.photo.mytext",
			"iec.mychatsticker.emoji", "iec.livewallpaper.mylittlewonderland.iab" };

	@Override
	void loadApps() {
		for(int i = 0; i < icons.length; i++) {
			Map<String, Object> app = new HashMap<String, Object>();
			app.put("icon", icons[i]);
			app.put("title", getString(titles[i]));
			app.put("text", getString(texts[i]));
			// Only slots 4 and 6 are filled, the ones the item click reads as packagecode and
			// downloadurltype; the ad id and url go out empty.
			app.put("datas", new String[] {"", "", "", "", pkgnames[i], "", AdCrossSell.URL_TYPE_PKG});
			apps.add(app);
		}
		adapter.notifyDataSetChanged();
	}
}
