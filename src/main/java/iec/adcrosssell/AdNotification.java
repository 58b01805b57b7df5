/*
 * Fetches a notification list from the ad server on a background thread. Each row is stored
 * through AdDataNoti.mSQL, its image is queued for download, and a start_time in milliseconds is
 * given to rows that lack one. A second thread, started by checkInBG, polls every second for rows
 * whose start_time is not "0" and posts a system notification once that time has passed. Posting,
 * or rejecting, a row sets start_time to "0" so it fires only once. When nothing is pending, the
 * poller clears curThread and imbl and exits. AdDataNoti.initSQL must have run first.
 */
package iec.adcrosssell;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import iec.adcross.R;
import iec.utils.ImageBackgroundLoader;
import iec.utils.xml.Node;
import iec.utils.xml.XMLHandler;
import iec.utils.xml.XMLParser;

import java.io.File;
import java.util.Calendar;
import java.util.List;

public class AdNotification {
	/**
	 * Created lazily and set to null by the poller when it exits, so the next loadAllNotification
	 * call builds a fresh loader.
	 */
	static ImageBackgroundLoader imbl;
	/**
	 * Non-null while the poller runs, which stops checkInBG from starting a second one.
	 */
	static Thread curThread;
	/**
	 * Used both as the notification id and as the PendingIntent request code, then incremented, so
	 * posted notifications do not replace each other.
	 */
	static int notification_id = 0;
	static void loadAllNotification(final Context context){
		if(imbl == null)
			imbl = new ImageBackgroundLoader(context);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Node request = AdCrossSell.getBasicNode();
				request.addChildren("orderby", 0);
				String xml;
				String xmlContent;
				try {
					xml = request.trim();
					xmlContent = XMLParser.sendXML("http://adserver.example/project/ias/adnotificatoinlist.html", xml);
					// An empty or failed response skips parsing but still reaches checkInBG, so
					// rows stored earlier can still fire.
					if(xmlContent != null && xmlContent.length() > 0){
						NotiListHandler handler = new NotiListHandler();
						XMLParser.parse(xmlContent, handler);
						if(handler.isStatusSuccess()){
							if(handler.getResultCount() > 0){
								for(int i = 0; i < handler.getResultCount(); i++){
									String[] datas = handler.getResultAtIndex(i);
									// start_time is read back after the write, and a new value is
									// computed below only when the stored one is empty or the text
									// "null".
									AdDataNoti.mSQL.updateDatas(datas[0], datas);
									String startT = AdDataNoti.mSQL.getDataByMainPrpt(datas[0], "start_time");
									int color = AdCrossSell.DEFAULT_BG_COLOR;
									try {
										// datas[10] is hex colour text without the leading '#'. A
										// value that cannot be parsed leaves DEFAULT_BG_COLOR in
										// place.
										color = Color.parseColor("#" + datas[10]);
									} catch (IllegalArgumentException e) {
										e.printStackTrace();
									}
									// The row id becomes the local image file name only when it is
									// a bare name, so the path stays directly inside the
									// notification folder.
									if(isPlainFileName(datas[0]))
										imbl.addToLoadQuene(AdCrossSell.ADCP_SD_PATH + AdCrossSell.FOLDER_NAME_NOTI + File.separator + datas[0], datas[2], bgld, color);
									if(startT == null || startT.length() == 0 || "null".equals(startT)){
										int notiY = 0;
										int notiM = 0;
										int notiD = 0;
										// datas[14] is read as four digits of year, then two of
										// month, then two of day. A shorter value leaves all three
										// at zero, which selects the daily-time branch below.
										// Non-digits throw, and the outer catch then abandons the
										// rest of the list.
										if(datas[14] != null && datas[14].length() >= 8){
											notiY = Integer.parseInt(datas[14].substring(0, 4));
											notiM = Integer.parseInt(datas[14].substring(4, 6));
											notiD = Integer.parseInt(datas[14].substring(6, 8));
										}
										// datas[13] is read as HHmm, for example "0930" gives 9
										// and 30. A missing or short value makes the row due
										// immediately.
										if(datas[13] != null && datas[13].length() >= 4){
											int notiHH = Integer.parseInt(datas[13].substring(0, 2));
											int notiMM = Integer.parseInt(datas[13].substring(2, 4));
											Calendar now = Calendar.getInstance();
											Calendar notiTime = Calendar.getInstance();
											// Without a full date, the next occurrence of HH:MM is
											// used. At 10:15 with "0930" the time has already
											// passed, so the base moves forward 24 hours to
											// tomorrow. At 09:30 exactly the minute is not
											// greater, so today is used.
											if(notiY == 0 || notiM == 0 || notiD == 0){
												if(now.get(Calendar.HOUR_OF_DAY) > notiHH ||
														(now.get(Calendar.HOUR_OF_DAY) == notiHH && now.get(Calendar.MINUTE) > notiMM))
													notiTime.setTimeInMillis(System.currentTimeMillis() + 24 * 60 * 60 * 1000);
												else
													notiTime.setTimeInMillis(System.currentTimeMillis());
												notiTime.set(Calendar.HOUR_OF_DAY, notiHH);
												notiTime.set(Calendar.MINUTE, notiMM);
												notiTime.set(Calendar.SECOND, 0);
											} else {
												// Calendar months are zero-based, so month 03 from
												// the text is stored as 2.
												notiTime.set(notiY, notiM - 1, notiD, notiHH, notiMM, 0);
											}
											AdDataNoti.mSQL.updateDatas(datas[0], "start_time", String.valueOf(notiTime.getTimeInMillis()));
										} else {
											AdDataNoti.mSQL.updateDatas(datas[0], "start_time", String.valueOf(System.currentTimeMillis()));
										}
									}
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// This runs even after a failed fetch, so the poller can start for rows already
				// stored.
				checkInBG(context);
			}
		}).start();
	}

	private static void checkInBG(final Context context) {
		// The poller starts only when none is running and the table holds at least one row.
		if(curThread == null && AdDataNoti.mSQL.getAllId().size() > 0){
			curThread = new Thread(new Runnable() {
				@Override
				public void run() {
					while(true){
						// Pending rows are those whose start_time is not "0"; rows already sent or
						// rejected hold "0".
						List<String> allId = AdDataNoti.mSQL.getAllId(null, false, "start_time<>?", new String[]{"0"});
						if(allId.size() == 0){
							curThread = null;
							imbl = null;
							break;
						} else {
							for(int i = 0; i < allId.size(); i++){
								long startTime = 0;
								try {
									// A null or non-numeric start_time is reset to "0" so it is
									// never retried. startTime stays 0, so nothing is sent for
									// that row on this pass.
									startTime = Long.parseLong(AdDataNoti.mSQL.getDataByMainPrpt(allId.get(i), "start_time"));
								} catch (NumberFormatException e) {
									e.printStackTrace();
									AdDataNoti.mSQL.updateDatas(allId.get(i), "start_time", "0");
								}
								if(startTime > 0 && startTime < System.currentTimeMillis())
									sendNotification(context, allId.get(i));
							}
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			});
			curThread.start();
		}
	}

	/**
	 * File.getName keeps only the last path segment, so any name containing a separator fails the
	 * equality check.
	 */
	private static boolean isPlainFileName(String name) {
		return name != null && name.length() > 0 && !".".equals(name) && !"..".equals(name)
				&& name.equals(new File(name).getName());
	}

	/**
	 * Gives the row index of the title: 5 for "th", 4 for "cn", 3 for anything else, ignoring
	 * case. desInt uses 8, 7 and 6 in the same way.
	 */
	static int titleInt(String country) {
		int result = 0;
		if("th".equalsIgnoreCase(country))
			result = 5;
		else if("cn".equalsIgnoreCase(country))
			result = 4;
		else
			result = 3;
		return result;
	}

	static int desInt(String country) {
		int result = 0;
		if("th".equalsIgnoreCase(country))
			result = 8;
		else if("cn".equalsIgnoreCase(country))
			result = 7;
		else
			result = 6;
		return result;
	}

	/**
	 * Every return path sets the row's start_time to "0", so a row is shown at most once and is
	 * not picked up again by the poller.
	 */
	static void sendNotification(Context context, String id) {
		String[] datas = AdDataNoti.mSQL.getDataByMainPrpt(id);
		// A row whose datas[18] is not "1" is retired without showing anything.
		if(!"1".equals(datas[18])){
			AdDataNoti.mSQL.updateDatas(id, "start_time", "0");
			return;
		}
		String title = datas[titleInt(AdCrossSell.LANGUAGE_ISO)];
		if(title == null || title.length() == 0)//国别语言
			title = datas[titleInt("")];//默认英文
		String description = datas[desInt(AdCrossSell.LANGUAGE_ISO)];
		if(description == null || description.length() == 0)//国别语言
			description = datas[desInt("")];//默认英文
		// If the title or description is still empty after the fallback, the row is retired
		// without a notification.
		if(title == null || title.length() == 0 || description == null || description.length() == 0){
			AdDataNoti.mSQL.updateDatas(id, "start_time", "0");
			return;
		}
			
		int icon = iec.adcross.R.drawable.ad_cross_i;
		// When the advertised package is this app itself, the app's own icon replaces the default
		// one.
		if(context.getPackageName().equals(datas[11]))
			icon = context.getApplicationInfo().icon;
		Intent intent = new Intent(context, GetmoreAPP.class);
		intent.putExtra("ad_id", id);
		intent.putExtra("downloadurltype", datas[20]);
		intent.putExtra("packagecode", datas[11]);
		// datas[9] is preferred as the download URL, with datas[16] used when it is empty.
		if(datas[9] != null && datas[9].length() > 0)
			intent.putExtra("downloadurl", datas[9]);
		else
			intent.putExtra("downloadurl", datas[16]);
		intent.putExtra("click", datas[15]);
		intent.putExtra("ad_type", "noti");
		// FLAG_UPDATE_CURRENT combined with a distinct request code keeps each notification's
		// extras separate.
		PendingIntent pi = PendingIntent.getActivity(context, notification_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Bitmap bitmap = null;
		// decodeFile returns null for a missing or unreadable file, and the builder then gets a
		// null large icon. The pre-Honeycomb path ignores the bitmap.
		if(isPlainFileName(datas[0]))
			bitmap = BitmapFactory.decodeFile(AdCrossSell.ADCP_SD_PATH + AdCrossSell.FOLDER_NAME_NOTI + File.separator + datas[0]);
		
		Notification n;
		// The construction method is chosen by API level: the legacy constructor before Honeycomb,
		// Builder.getNotification before Jelly Bean, and build() after that.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			n = getNotificationOld(context, title, description, bitmap, pi);
		else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			n = getNotificationHONEYCOMB(context, title, description, bitmap, pi);
		else
			n = getNotificationJELLY_BEAN(context, title, description, bitmap, pi);
		
		// None of the three construction paths sets a small icon, so it is assigned here on the
		// finished object for all of them.
		n.icon = icon;
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(notification_id, n);
		notification_id++;
		AdDataNoti.mSQL.updateDatas(id, "start_time", "0");
	}
	
	@SuppressWarnings("deprecation")
	private static Notification getNotificationOld(Context context, String title, String description, Bitmap bitmap, PendingIntent pi){
		Notification n = new Notification();
		n.flags = Notification.FLAG_AUTO_CANCEL;
		n.when = System.currentTimeMillis();
		n.setLatestEventInfo(context, title, description, pi);
		return n;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static Notification getNotificationHONEYCOMB(Context context, String title, String description, Bitmap bitmap, PendingIntent pi){
		return getHONEYCOMB_NotiBuilder(context, title, description, bitmap, pi).getNotification();
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static Notification getNotificationJELLY_BEAN(Context context, String title, String description, Bitmap bitmap, PendingIntent pi){
		return getHONEYCOMB_NotiBuilder(context, title, description, bitmap, pi).build();
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static Notification.Builder getHONEYCOMB_NotiBuilder(Context context, String title, String description, Bitmap bitmap, PendingIntent pi){
		return new Notification.Builder(context)
	     .setContentTitle(title)
	     .setContentText(description)
	     .setContentIntent(pi)
	     .setLargeIcon(bitmap)
	     .setWhen(System.currentTimeMillis())
	     .setAutoCancel(true);
	}

	/**
	 * After a successful download, the file name, which is the row id from the path built in
	 * loadAllNotification, marks that row's download_finish as "1".
	 */
	private static final ImageBackgroundLoader.BGLoadDoneListener bgld = new ImageBackgroundLoader.BGLoadDoneListener() {
		@Override
		public void onBGLoadDone(String path, boolean success) {
			if (success) {
				String id = new File(path).getName();
				AdDataNoti.mSQL.updateDatas(id, "download_finish", "1");
			}
		}
	};
	
	/**
	 * Tells the XML parser to read the column names in AdDataNotiSQL.sub_datas from each "List"
	 * element.
	 */
	private static class NotiListHandler extends XMLHandler{
		@Override
		public int getPropertyCount() {
			return AdDataNotiSQL.sub_datas.length;
		}

		@Override
		public String getElementAt(int index) {
			return AdDataNotiSQL.sub_datas[index];
		}

		@Override
		public String getListElement() {
			return "List";
		}
	}
}
