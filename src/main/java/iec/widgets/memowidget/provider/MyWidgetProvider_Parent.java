/*
 * Draws home-screen widgets, each showing one saved memo. onUpdate finds the memo row bound to
 * each widget id and passes its fields to getWidgetWithDatas. That method builds RemoteViews with
 * a doll image, a tag icon and a text area with a background. Each image comes from the
 * SettingFragment resource arrays, or, for negative indices, from an extra-theme row through
 * IAS_Config. Tapping the widget opens ConfigureActivity for that memo and widget. onDeleted
 * resets the widget's entries in the "widget_data" preferences.
 */
package iec.widgets.memowidget.provider;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import iec.ias.coins.IAS_Config;
import iec.widget.mydecomemo.mm.R;
import iec.widgets.memowidget.ConfigureActivity;
import iec.widgets.memowidget.MainActivity;
import iec.widgets.memowidget.SettingFragment;
import iec.widgets.memowidget.sqldatas.MemoExtraThemeSQLDatas;
import iec.widgets.memowidget.sqldatas.MemoSQLDatas;

import java.util.List;

public class MyWidgetProvider_Parent extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
        // Runs before any IAS_Config theme bitmap is requested in getWidgetWithDatas.
        MainActivity.initIAS(context);
        MemoSQLDatas sql=new MemoSQLDatas(context);
        MemoExtraThemeSQLDatas sql_extra = new MemoExtraThemeSQLDatas(context);
		for(int i=0;i<appWidgetIds.length;i++){
            // With no memo bound, the empty id is still queried, and the widget is only updated
            // when that lookup returns data.
            String myMemoId="";
            List<String> myMemosId=sql.getAllId(null, true, "widget_id=?", new String[]{Integer.toString(appWidgetIds[i])});
            if(myMemosId.size()>0){
                myMemoId=myMemosId.get(0);
                Log.i("found widget","========myMemoId - "+myMemoId);
            }else{
                Log.i("found widget","========myMemoId - empty ; widgetId = "+appWidgetIds[i]);
            }

            String[] datas= sql.getDataByMainPrpt(myMemoId);

            if(datas!=null){
                RemoteViews views = getWidgetWithDatas(myMemoId, datas ,sql_extra, context);

                Intent intent = new Intent(context, ConfigureActivity.class);
                intent.putExtra("memo_id_", myMemoId);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);

                // Using the widget id as request code keeps each widget's PendingIntent distinct;
                // PendingIntents differing only in extras would otherwise match, and with flags 0
                // the widgets would share the first one's memo id.
                PendingIntent pendingIntent = PendingIntent.getActivity(context,
                        appWidgetIds[i], intent, 0);

                views.setOnClickPendingIntent(R.id.widget_whole_widget, pendingIntent);

                appWidgetManager.updateAppWidget(appWidgetIds[i], views);
            }
		}

	}
    /**
     * Reads datas positionally: 1 text, 2 doll index, 3 tag index, 4 doll position, 5 background
     * index, 6 gravity, 7 text size, 10 text colour.
     */
    public static RemoteViews getWidgetWithDatas(String myMemoId,String[] datas,MemoExtraThemeSQLDatas sql_extra,Context context){
        String text = datas[1];
        int current_dokuyi_doll_index =0;
        int current_tag_icon_index =0;
        int current_doll_pos =0;
        int current_background_index =0;
        int current_text_gravity =0;
        float text_size =0;
        int current_text_color = Color.BLACK;

        String[] extra_datas = null;
        // Fields are parsed in order, so a bad value leaves it and every later field at its
        // default; e.g. a bad datas[5] leaves background 0, size 0 and colour black.
        try{
            current_dokuyi_doll_index= Integer.parseInt(datas[2])  ;
            current_tag_icon_index= Integer.parseInt(datas[3])  ;
            current_doll_pos= Integer.parseInt(datas[4])  ;
            current_background_index= Integer.parseInt(datas[5])  ;
            current_text_gravity= Integer.parseInt(datas[6])  ;
            text_size= Float.parseFloat(datas[7])  ;
            current_text_color = Integer.parseInt(datas[10]);
        }catch(NumberFormatException e)
        {

        }
        // negative indices refer to extra themes stored separately
        if(current_dokuyi_doll_index<-1||current_background_index<0||current_tag_icon_index<0){
            // Doll index -1 is still a built-in entry, so only values below -1 need the
            // extra-theme row.
            extra_datas=sql_extra.getDataByMainPrpt(myMemoId);
        }


        int layoutid = R.layout.widget_layout_ori;

        // Doll position 0 selects the right-hand layout; any other value uses the original one.
        if(current_doll_pos==0){
            layoutid = R.layout.widget_layout_ori_right;
        }

        RemoteViews views = new RemoteViews(context.getPackageName(), layoutid);


        // Built-in doll indices are shifted by one: with five dolls, -1..3 map to entries 0..4,
        // and anything from 3 up is reset to -1, giving entry 0.
        if(current_dokuyi_doll_index>=SettingFragment.dokuyi_dolls.length-1){
            current_dokuyi_doll_index=-1;
        }

        if(current_dokuyi_doll_index>=-1){
            views.setImageViewResource(R.id.widget_image,
                    SettingFragment.dokuyi_dolls[current_dokuyi_doll_index+1]);
        }else{
            // Extra-row fields 1–2, 3–4 and 5–6 feed the "dokuyi", "tag" and "memo" categories; an
            // empty first field or a null bitmap leaves the layout's own image for doll and tag.
            if (extra_datas[1].length() > 0) {
                Bitmap bitmap = IAS_Config.getThemeBitmapOfCateAt(
                        "dokuyi", extra_datas[1], Integer.parseInt(extra_datas[2]));
                if (bitmap != null) {

                    views.setImageViewBitmap(R.id.widget_image,
                            bitmap);
                }
            }
        }

        // An out-of-range built-in tag index falls back to the first icon.
        if (current_tag_icon_index >= SettingFragment.tag_icons.length) {
            current_tag_icon_index = 0;
        }
        if(current_tag_icon_index>=0){
            views.setImageViewResource(R.id.widget_image_tag,
                    SettingFragment.tag_icons[current_tag_icon_index]);
        }else{
            if (extra_datas[3].length() > 0) {
                Bitmap bitmap = IAS_Config.getThemeBitmapOfCateAt(
                        "tag", extra_datas[3], Integer.parseInt(extra_datas[4]));
                if (bitmap != null) {

                    views.setImageViewBitmap(R.id.widget_image_tag,
                            bitmap);
                }
            }
        }

        if (current_background_index >= SettingFragment.backgrounds.length) {
            current_background_index = 0;
        }
        if(current_background_index>=0){
            ConfigureActivity.initTextViewInRemoteViews(views,current_text_gravity,text,text_size,current_text_color, SettingFragment.backgrounds[current_background_index]);
        }else {
            Bitmap memo_bitmap = null;
            if (extra_datas[5].length() > 0) {
                memo_bitmap = IAS_Config.getThemeBitmapOfCateAt(
                        "memo", extra_datas[5], Integer.parseInt(extra_datas[6]));
            }
            if (memo_bitmap != null) {
                ConfigureActivity.initTextViewInRemoteViews(views, current_text_gravity, text, text_size, current_text_color,memo_bitmap);
            } else {
                // Background falls back to the empty drawable when no theme bitmap could be
                // loaded.
                ConfigureActivity.initTextViewInRemoteViews(views, current_text_gravity, text, text_size, current_text_color, R.drawable.iec_empty);

            }
        }

        return views;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		for(int i=0;i<appWidgetIds.length;i++){
			// Entries are overwritten with default values rather than removed, one commit per
			// deleted widget.
			context.getSharedPreferences("widget_data", Context.MODE_PRIVATE)
					.edit()
					.putString("string_for_" + appWidgetIds[i], "")
					.putInt("dokuyi_for_" + appWidgetIds[i], iec.ias.R.drawable.ic_launcher)
					.putInt("background_for_" + appWidgetIds[i],
							R.drawable.widget_background_1_yellow)
                    .commit();
		}
	}
    @TargetApi(16)
	@Override
	public void onAppWidgetOptionsChanged(Context context,
                                          AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
	}

}
