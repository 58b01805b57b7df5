/*
 * Fills a grid of theme images for ConfigureActivity; tapping an image applies it as a doll, a
 * widget background or a memo tag icon, according to settingType 0, 1 or 2. onCreateView reads the
 * theme code, content type, setting type and large-support level from the arguments and inflates
 * the parent layout. onResume fetches the cached theme bitmaps and builds the rows, and onPause
 * removes the rows and recycles every bitmap, so the grid is rebuilt each time the fragment
 * returns. For backgrounds, images too narrow for the widget are filtered out, and bitmap_index
 * maps each shown position back to its index in the theme.
 */
package iec.widgets.memowidget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import iec.ias.coins.IAS_Config;
import iec.widget.mydecomemo.mm.R;

import java.util.List;

public class SettingFragmentDokuyi extends Fragment {


	static final String ARGUMENT_THEME_CODE = "themecode";
	static final String ARGUMENT_CONTENT_TYPE = "contenttype";
	static final String ARGUMENT_LARGE_SUPPORT = "large_support";

	/**
	 * Cells per row; pageNumber below is cells per page, with the page read from the argument
	 * "page_"+settingType.
	 */
	public static final int lineNumber = 4;    
	
	public static final int pageNumber = 12;   

	/**
	 * Filled only for backgrounds with largeSupport below 4: entry n is the theme index of the nth
	 * shown bitmap.
	 */
	int[] bitmap_index; 

	String themeCode = "";
	String content_type_name = "";
	
	int settingType = 0;

	
	int largeSupport = 1; // 布局支持大图

	
	int layoutId = R.layout.widget_setting_bg_option;
	List<Bitmap> bitmaps;
	View root_view;
	@Override
	public void onPause() {
		super.onPause();
		// The views are removed before the bitmaps are recycled, so no ImageView keeps drawing a
		// recycled bitmap; onResume loads them again.
		LinearLayout main = (LinearLayout) root_view.findViewById(R.id.widget_setting_content);
		main.removeAllViews();
		if(bitmaps!=null&&bitmaps.size()>0)
		{
			for(int i=0;i<bitmaps.size();i++)
			{
				if(bitmaps.get(i)!=null)
					bitmaps.get(i).recycle();
			}
			bitmaps.clear();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		LinearLayout main = (LinearLayout) root_view.findViewById(R.id.widget_setting_content);
		createCustomView(main);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Arguments are read only when the host is ConfigureActivity, which createCustomView casts
		// to; any other host gets the default view and root_view stays null.
		if (getActivity() instanceof ConfigureActivity) {
			Bundle b = getArguments();
			if (b != null) {
				themeCode  = b.getString(ARGUMENT_THEME_CODE);
				content_type_name  = b.getString(ARGUMENT_CONTENT_TYPE);
				settingType = b.getInt("setting_type");
				largeSupport = b.getInt(ARGUMENT_LARGE_SUPPORT);
			}
			root_view = inflater.inflate(R.layout.widget_setting_parent, null);
		}else
		{
			return super.onCreateView(inflater, container, savedInstanceState);
		}
		
		return root_view;
	}


	public void createCustomView(LinearLayout main) { 
		ConfigureActivity conAct = (ConfigureActivity) getActivity();
		

		ImageView iv_title_ic = (ImageView)root_view.findViewById(R.id.widget_setting_sub_title);
		
		// Setting types other than 0, 1 and 2 leave the title image unchanged.
		if(settingType == 0)
		{
			iv_title_ic.setImageResource(R.drawable.setting_title_icon);
		}else if(1 == settingType){
			iv_title_ic.setImageResource(R.drawable.setting_title_design);
		}else if(2 == settingType){
			iv_title_ic.setImageResource(R.drawable.setting_title_tag);
		}
		
		initBitmaps();
		
		// Backgrounds use the background option cell; icons and tags use the plain option cell.
		if(settingType == 1){
			layoutId = R.layout.widget_setting_bg_option;
		}else{
			layoutId = R.layout.widget_setting_option;
		}
		
		addViewToMainDoll(conAct, main);
	}



	private void initBitmaps() {
		
		bitmaps = IAS_Config.getThemeCacheBitmapOfCate(content_type_name, themeCode);
		// 自定义动态资源
		if ((1 == settingType) && (largeSupport < 4)) // 背景
		{
			
		
			// temp starts as the identity 0..n-1. Each rejected image is marked -1 in temp and
			// removed from bitmaps at k, which is image i's position in the shrinking list, hence
			// k-- after a removal. Example: ratios 4, 2, 5 and 1 with largeSupport 1 remove images
			// 1 and 3, leaving bitmap_index {0, 2}.
			int temp[]=new int[bitmaps.size()];
			for(int i=0;i<temp.length;i++)
				temp[i]=i;
			int k=0;
			for (int i = 0; i < temp.length;i++) {
				BitmapFactory.Options opt=new BitmapFactory.Options();
				// Only the bounds are decoded, which gives width and height without allocating
				// pixels.
				opt.inJustDecodeBounds = true;
				IAS_Config.getThemeBitmapOfCateAt(content_type_name, themeCode, i,opt);
				// Level 1 keeps images at least 3 times wider than tall and level 2 at least 1.2
				// times; level 3 keeps all of them.
				if(largeSupport ==1 ){//支持大图3.0
					if(((float)opt.outWidth/(float)opt.outHeight)<3f)
					{
						temp[i]=-1;
						bitmaps.remove(k);
						k--;
					}
				}
				else if(largeSupport == 2)
				{
					if(((float)opt.outWidth/(float)opt.outHeight)<1.2f)
					{
						temp[i]=-1;
						bitmaps.remove(k);
						k--;
					}
				}
				k++;
			}
			bitmap_index = new int[bitmaps.size()];
			for (int i = 0,k1=0; i < temp.length&&k1<bitmap_index.length; i++) {
				if(temp[i]>=0)
				{
					bitmap_index[k1]=temp[i];
					k1++;
				}
			}
		}
	}

	public void addViewToMainDoll(final ConfigureActivity conAct, ViewGroup main_root) {

		// A missing argument means page 0.
		int page = getArguments().getInt("page_"+settingType, 0);


		LinearLayout dolls_list = null;

		int count = 0;
		// Runs from page*pageNumber while bitmaps remain or the page is not yet full, so cells
		// past the last bitmap are inflated empty, with no click listener. Example: page 0 with 5
		// bitmaps gives 12 cells in 3 rows of 4, 5 of them filled.
		for(int i=page*pageNumber;(i < bitmaps.size())||(i<(page+1)*pageNumber);i++)
		{
			// A new centred row starts every lineNumber cells.
			if(dolls_list==null||count%lineNumber == 0){
	
				dolls_list = new LinearLayout(conAct);

				
				dolls_list.setGravity(Gravity.CENTER);
				main_root.addView(dolls_list, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			}
			View.inflate(conAct, layoutId, dolls_list);
			
			// The freshly inflated cell is the row's last child, cast to ImageView.
			ImageView iv = (ImageView) dolls_list.getChildAt(dolls_list.getChildCount() - 1);
			if(i < bitmaps.size()){
				final Bitmap bitmap = bitmaps.get(i);
				
				iv.setImageBitmap(bitmap);
				final int index = i;
				iv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (settingType) {
						case 0:
							conAct.setDokuyiDoll(themeCode, index, null);
							break;
						case 1:
							// For filtered backgrounds, the shown position is translated to the
							// theme index through bitmap_index.
							if(bitmap_index != null&&bitmap_index.length > 0){
								conAct.setWidgetBackground(themeCode,bitmap_index[index],null);
							}else{
								conAct.setWidgetBackground(themeCode, index, null);
							}
							break;
						case 2:
							conAct.setMemoTagIcon(themeCode,index, null);
							break;
						default:
							break;
						}
					}
				});
			}
			count++;
		}
		
		// Pads the last row with empty cells up to lineNumber; for example, 13 cells leave 1 in
		// the row and 3 are added.
		if(count%lineNumber != 0){
			
			for (int i = 0; i < lineNumber - count%lineNumber; i++) {
				View.inflate(conAct, layoutId, dolls_list);
			}
		}
	}

}
