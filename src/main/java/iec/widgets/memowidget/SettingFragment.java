/*
 * Builds one settings page as a grid of image cells inside ConfigureActivity and routes a tapped
 * cell to the matching setter there. resetView runs on every resume, clears the page, and fills it
 * through addCell and endRow, which share the row field as the row being built. Each section
 * closes with endRow so that the next section starts on a fresh row. On the image pages, page
 * selects a slice of pageNumber entries, and slots past the end of the array become blank cells.
 * The text settings preview size, alignment and doll side with a dot placed by padding.
 */
package iec.widgets.memowidget;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;

import iec.utils.Utils;
import iec.widget.mydecomemo.mm.R;

/**
 * A built-in settings page of ConfigureActivity. Arguments: "setting_type" (0 doll, 1 background,
 * 2 tag, 3 text size, colour and alignment, 4 doll left or right) and "page_" + type. Cells come
 * in rows of lineNumber, pageNumber a page, as in SettingFragmentDokuyi.
 */
public class SettingFragment extends Fragment {

	/** The dolls. Slot 0 is doll -1 (none), so doll d is at d + 1. */
	public static final int[] dokuyi_dolls = { R.drawable.iec_empty,
			R.drawable.dokuyi_doll_1, R.drawable.dokuyi_doll_2, R.drawable.dokuyi_doll_3, R.drawable.dokuyi_doll_4,
			R.drawable.dokuyi_doll_5, R.drawable.dokuyi_doll_6, R.drawable.dokuyi_doll_7, R.drawable.dokuyi_doll_8,
			R.drawable.dokuyi_doll_9, R.drawable.dokuyi_doll_10, R.drawable.dokuyi_doll_11, R.drawable.dokuyi_doll_12,
			R.drawable.dokuyi_doll_13, R.drawable.dokuyi_doll_14, R.drawable.dokuyi_doll_15, R.drawable.dokuyi_doll_16,
			R.drawable.dokuyi_doll_17, R.drawable.dokuyi_doll_18, R.drawable.dokuyi_doll_19, R.drawable.dokuyi_doll_20,
			R.drawable.dokuyi_doll_21, R.drawable.dokuyi_doll_22, R.drawable.dokuyi_doll_23, R.drawable.dokuyi_doll_24,
			R.drawable.dokuyi_doll_25, R.drawable.dokuyi_doll_26, R.drawable.dokuyi_doll_27, R.drawable.dokuyi_doll_28,
			R.drawable.dokuyi_doll_29, R.drawable.dokuyi_doll_30, R.drawable.dokuyi_doll_31, R.drawable.dokuyi_doll_32,
			R.drawable.dokuyi_doll_33, R.drawable.dokuyi_doll_34, R.drawable.dokuyi_doll_35, R.drawable.dokuyi_doll_36,
			R.drawable.dokuyi_doll_37, R.drawable.dokuyi_doll_38, R.drawable.dokuyi_doll_39, R.drawable.dokuyi_doll_40,
			R.drawable.dokuyi_doll_41, R.drawable.dokuyi_doll_42, R.drawable.dokuyi_doll_43, R.drawable.dokuyi_doll_44,
			R.drawable.dokuyi_doll_45, R.drawable.dokuyi_doll_46, R.drawable.dokuyi_doll_47, R.drawable.dokuyi_doll_48,
			R.drawable.dokuyi_doll_49, R.drawable.dokuyi_doll_50, R.drawable.dokuyi_doll_51, R.drawable.dokuyi_doll_52,
			R.drawable.dokuyi_doll_53, R.drawable.dokuyi_doll_54, R.drawable.dokuyi_doll_55, R.drawable.dokuyi_doll_56,
			R.drawable.dokuyi_doll_57, R.drawable.dokuyi_doll_58, R.drawable.dokuyi_doll_59 };

	/**
	 * Tag icons; pick passes the index itself to setMemoTagIconId.
	 */
	public static final int[] tag_icons = {
			R.drawable.memo_tag_1, R.drawable.memo_tag_2, R.drawable.memo_tag_3, R.drawable.memo_tag_4,
			R.drawable.memo_tag_5, R.drawable.memo_tag_6, R.drawable.memo_tag_7, R.drawable.memo_tag_8,
			R.drawable.memo_tag_9, R.drawable.memo_tag_10, R.drawable.memo_tag_11, R.drawable.memo_tag_12,
			R.drawable.memo_tag_13, R.drawable.memo_tag_14, R.drawable.memo_tag_15, R.drawable.memo_tag_16,
			R.drawable.memo_tag_17, R.drawable.memo_tag_18, R.drawable.memo_tag_19, R.drawable.memo_tag_20,
			R.drawable.memo_tag_21, R.drawable.memo_tag_22, R.drawable.memo_tag_23, R.drawable.memo_tag_24 };

	/**
	 * Backgrounds; cells of kind 1 use the background cell layout, and pick passes the index to
	 * setWidgetBackgroundId.
	 */
	public static final int[] backgrounds = { R.drawable.widget_background_1_yellow,
			R.drawable.widget_background_2, R.drawable.widget_background_3, R.drawable.widget_background_4, R.drawable.widget_background_5,
			R.drawable.widget_background_6, R.drawable.widget_background_7, R.drawable.widget_background_8, R.drawable.widget_background_9,
			R.drawable.widget_background_10, R.drawable.widget_background_11, R.drawable.widget_background_12, R.drawable.widget_background_13,
			R.drawable.widget_background_14, R.drawable.widget_background_15, R.drawable.widget_background_16, R.drawable.widget_background_17,
			R.drawable.widget_background_18, R.drawable.widget_background_19, R.drawable.widget_background_20, R.drawable.widget_background_21,
			R.drawable.widget_background_22, R.drawable.widget_background_23, R.drawable.widget_background_24, R.drawable.widget_background_25,
			R.drawable.widget_background_26, R.drawable.widget_background_27, R.drawable.widget_background_28, R.drawable.widget_background_29,
			R.drawable.widget_background_30, R.drawable.widget_background_31, R.drawable.widget_background_32, R.drawable.widget_background_33,
			R.drawable.widget_background_34, R.drawable.widget_background_35, R.drawable.widget_background_36, R.drawable.widget_background_37,
			R.drawable.widget_background_38, R.drawable.widget_background_39, R.drawable.widget_background_40, R.drawable.widget_background_41,
			R.drawable.widget_background_42, R.drawable.widget_background_43, R.drawable.widget_background_44, R.drawable.widget_background_45,
			R.drawable.widget_background_46, R.drawable.widget_background_47, R.drawable.widget_background_48 };

	/**
	 * The text sizes offered; a size cell's dot fills size / 40 of the cell, so 22 gives 0.55.
	 */
	static final float[] text_sizes = { 14, 18, 22, 28 };

	/**
	 * Eight colours shown as solid cells; pick passes the colour value itself, not its index.
	 */
	static final int[] text_colors = { Color.BLACK, Color.DKGRAY, Color.WHITE,
			Color.RED, 0xFFFF8800, 0xFF008800, Color.BLUE, 0xFF880088 };

	/**
	 * Nine alignments, top row to bottom and left to right in each row, each previewed by a dot at
	 * that spot.
	 */
	static final int[] text_gravities = { Gravity.LEFT | Gravity.TOP,
			Gravity.CENTER_HORIZONTAL | Gravity.TOP, Gravity.RIGHT | Gravity.TOP,
			Gravity.LEFT | Gravity.CENTER_VERTICAL,
			Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL,
			Gravity.RIGHT | Gravity.CENTER_VERTICAL, Gravity.LEFT | Gravity.BOTTOM,
			Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, Gravity.RIGHT | Gravity.BOTTOM };

	/** Doll position 1 puts the doll on the left of the memo, 0 on its right. */
	static final int[] doll_positions = { 1, 0 };

	/**
	 * Title image for each setting type, indexed by settingType, which must be 0 to 4.
	 */
	static final int[] titles = { R.drawable.setting_title_icon,
			R.drawable.setting_title_design, R.drawable.setting_title_tag,
			R.drawable.tab_icon_4_size, R.drawable.tab_icon_5_lr };

	// cell kinds past the setting types: a text colour, a text alignment
	static final int KIND_COLOR = 5;
	static final int KIND_ALIGN = 6;

	/**
	 * Read from the arguments in onCreateView; it picks the title, the section and the cell kind.
	 */
	int settingType = 0;
	/**
	 * Null until onCreateView, and resetView does nothing while it is null.
	 */
	View root_view;
	/**
	 * The row being filled; null means the next addCell starts a new row.
	 */
	LinearLayout row;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Arguments are required; without them getArguments returns null and this line throws.
		settingType = getArguments().getInt("setting_type");
		root_view = inflater.inflate(R.layout.widget_setting_parent, container, false);
		return root_view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilt on every resume, so the buy offer follows the current purchase and network
		// state.
		resetView();
	}

	/**
	 * Rebuilds the page. Pages 3 and 4 offer removing the ads while the free version runs and the
	 * network is there.
	 */
	public void resetView() {
		// Returns without effect before the view exists or when the host is another activity.
		if (root_view == null || !(getActivity() instanceof ConfigureActivity))
			return;
		final ConfigureActivity conAct = (ConfigureActivity) getActivity();
		LinearLayout main = (LinearLayout) root_view.findViewById(R.id.widget_setting_content);
		main.removeAllViews();
		// Reset so the first cell opens a new row in the emptied container.
		row = null;
		((ImageView) root_view.findViewById(R.id.widget_setting_sub_title))
				.setImageResource(titles[settingType]);
		// The page defaults to 0 when its key is missing.
		int page = getArguments().getInt("page_" + settingType, 0);
		int i;
		switch (settingType) {
		case 0:
			addPage(conAct, main, dokuyi_dolls, page);
			break;
		case 1:
			addPage(conAct, main, backgrounds, page);
			break;
		case 2:
			addPage(conAct, main, tag_icons, page);
			break;
		case 3:
			for (i = 0; i < text_sizes.length; i++)
				showDot(addCell(conAct, main, 3, i), Gravity.CENTER, text_sizes[i] / 40f);
			endRow(conAct, main, 3);
			for (i = 0; i < text_colors.length; i++)
				addCell(conAct, main, KIND_COLOR, i).setImageDrawable(new ColorDrawable(text_colors[i]));
			endRow(conAct, main, KIND_COLOR);
			for (i = 0; i < text_gravities.length; i++)
				showDot(addCell(conAct, main, KIND_ALIGN, i), text_gravities[i], 1 / 3f);
			endRow(conAct, main, KIND_ALIGN);
			break;
		case 4:
			for (i = 0; i < doll_positions.length; i++)
				showDot(addCell(conAct, main, 4, i), doll_positions[i] == 1 ? Gravity.LEFT
						| Gravity.CENTER_VERTICAL : Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0.4f);
			endRow(conAct, main, 4);
			break;
		}

		View buy = root_view.findViewById(R.id.widget_setting_buy_full);
		boolean offer = (settingType == 3 || settingType == 4) && !ConfigureActivity.fullversion
				&& Utils.isNetworkAvailable(conAct);
		buy.setVisibility(offer ? View.VISIBLE : View.GONE);
		// The listener is set even when the button is hidden, where it cannot be tapped.
		buy.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				conAct.purchaseFullVersion();
			}
		});
	}

	private void addPage(ConfigureActivity conAct, ViewGroup main, int[] images, int page) {
		// Covers indexes page × pageNumber up to (page + 1) × pageNumber − 1. Indexes past the
		// array get value −1, which makes a blank cell that cannot be tapped.
		for (int i = page * SettingFragmentDokuyi.pageNumber; i < (page + 1)
				* SettingFragmentDokuyi.pageNumber; i++) {
			ImageView iv = addCell(conAct, main, settingType, i < images.length ? i : -1);
			if (i < images.length)
				iv.setImageResource(images[i]);
		}
		// Pads the last row; a row already holding lineNumber cells gets no padding.
		endRow(conAct, main, settingType);
	}

	/** Adds a cell to the current row, starting a new row when it is full; value -1 is an empty cell. */
	private ImageView addCell(final ConfigureActivity conAct, ViewGroup main, final int kind,
			final int value) {
		// A full row of lineNumber cells is replaced by a new row added below it.
		if (row == null || row.getChildCount() == SettingFragmentDokuyi.lineNumber) {
			row = new LinearLayout(conAct);
			row.setGravity(Gravity.CENTER);
			main.addView(row, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}
		// Inflating into row attaches the cell and returns the row rather than the cell, so the
		// cell is taken as the row's last child.
		View.inflate(conAct, kind == 1 ? R.layout.widget_setting_bg_option
				: R.layout.widget_setting_option, row);
		ImageView iv = (ImageView) row.getChildAt(row.getChildCount() - 1);
		// Blank cells (value −1) get no click listener.
		if (value >= 0) {
			iv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// kind and value are captured for each cell, so each cell reports its own
					// choice.
					pick(conAct, kind, value);
				}
			});
		}
		return iv;
	}

	/** Pads the row with empty cells up to lineNumber and ends it. */
	private void endRow(ConfigureActivity conAct, ViewGroup main, int kind) {
		// Padding cells keep the section's kind, which matters only for kind 1's layout.
		while (row != null && row.getChildCount() < SettingFragmentDokuyi.lineNumber)
			addCell(conAct, main, kind, -1);
		row = null;
	}

	/**
	 * Maps a cell's kind and index to a ConfigureActivity setter. For size, position, colour and
	 * alignment, the table value goes to the setter, not the index.
	 */
	static void pick(ConfigureActivity conAct, int kind, int value) {
		switch (kind) {
		case 0:
			// Undoes the slot shift, so slot 0 gives doll −1 (none).
			conAct.setDokuyiDollId(value - 1);
			break;
		case 1:
			conAct.setWidgetBackgroundId(value);
			break;
		case 2:
			conAct.setMemoTagIconId(value);
			break;
		case 3:
			conAct.setWidgetTextSize(text_sizes[value]);
			break;
		case 4:
			// Passes 1 for left and 0 for right.
			conAct.setDollPos(doll_positions[value]);
			break;
		case KIND_COLOR:
			conAct.setWidgetTextColor(text_colors[value]);
			break;
		case KIND_ALIGN:
			conAct.setWidgetAlign(text_gravities[value]);
			break;
		}
	}

	/** Shows a dot filling part of the cell, placed at gravity within it. */
	private static void showDot(ImageView iv, int gravity, float part) {
		iv.setImageResource(R.drawable.setting_dot);
		// free is the cell space left around the dot; for example, a 90 px cell with part 1/3
		// leaves 60 px.
		int free = (int) (iv.getResources().getDimensionPixelSize(R.dimen.memo_setting_cell) * (1 - part));
		int h = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
		int v = gravity & Gravity.VERTICAL_GRAVITY_MASK;
		// Left or top puts all the free space after the dot, right or bottom puts it before, and
		// anything else splits it; a centred dot with free 60 gets 30 px on each side.
		int l = h == Gravity.LEFT ? 0 : h == Gravity.RIGHT ? free : free / 2;
		int t = v == Gravity.TOP ? 0 : v == Gravity.BOTTOM ? free : free / 2;
		// Opposite paddings always add up to free, so the dot is part × cell on each side.
		iv.setPadding(l, t, free - l, free - t);
	}
}
