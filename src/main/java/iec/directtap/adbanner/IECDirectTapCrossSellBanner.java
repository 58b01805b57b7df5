/*
 * Builds a horizontally scrolling strip of app icons that mixes DirectTap ad icons with this
 * package's own cross-sell app icons, in the order set by ad_data. Every constructor runs
 * initMyData, which adds the strip. When no network is present, it also registers a callback that
 * rebuilds the strip once the network returns. Own icons are wired through
 * ConnectGoogleClickEventForView to goToApps, which launches the installed app, opens its market
 * page, or prompts for network settings when offline. The static arrays are shared by all
 * instances, and cs_icons and cs_pkgname are paired by index.
 */
package iec.directtap.adbanner;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.directtap.DirectTap;
import com.directtap.DirectTapIcon;

import iec.ias.R;
import iec.utils.IEC_NetworkStatusChecker;
import iec.utils.Utils;
import iec.utils.UtilsMrkt;

import java.util.ArrayList;
import java.util.List;

public class IECDirectTapCrossSellBanner extends LinearLayout {

	// values > 0 are DirectTap icon numbers, 0 marks a slot for an own cross-sell app
	static int[] ad_data = new int[] { 1, 1, 1, 0, 0, 1, 1, 1, 0, 0, 1, 1, 1, 0, 0 };
	/**
	 * Entry k is the icon for the k-th zero slot of ad_data and must stay index-aligned with
	 * cs_pkgname; the six zero slots in ad_data use all six entries.
	 */
	static int[] cs_icons = new int[] {
		R.drawable.icon_framesforever,
		R.drawable.icon_funtext,
		R.drawable.icon_emoji,
		R.drawable.icon_myphotosticker,
		R.drawable.icon_mylittlewonderland,
		R.drawable.icon_redshelter
	};
	/**
	 * Package names that goToApps launches or looks up in the market; index k matches cs_icons[k].
	 */
	static String[] cs_pkgname = new String[]{
		"iec.framesforever.free", 
		"iec.photo.mytext", 
		"iec.mychatsticker.emoji", 
		"iec.myphotosticker.iab", 
		"iec.livewallpaper.mylittlewonderland.iab",
		"iec.livewallpaper.redshelter.hd.google.iab"
	};
	public IECDirectTapCrossSellBanner(Activity context) {
		super(context);
		initMyData();
	}

	public IECDirectTapCrossSellBanner(Context context) {
		super(context);
		initMyData();
	}

	public IECDirectTapCrossSellBanner(Activity context, AttributeSet attrs) {
		super(context, attrs);
		initMyData();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public IECDirectTapCrossSellBanner(Activity context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initMyData();
	}
	/**
	 * Casts getContext() to Activity, so every constructor, including the Context one, needs an
	 * Activity or the cast throws. The background is white with alpha 0xBE (190 of 255), about 75%
	 * opaque.
	 */
	private void initMyData(){
		
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.argb(0xBE, 0xff, 0xff, 0xff));
		this.addView(getScrollBanner((Activity)getContext()), LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		
		// rebuild the banner once the network becomes available
		if(!Utils.isNetworkAvailable(this.getContext())){
			IEC_NetworkStatusChecker.CheckIfNetworkAvlb((Activity)getContext(), new Handler(), new IEC_NetworkStatusChecker.DoIfNetwork() {
				@Override
				public void toDo() {
					// Clears the offline strip, which held only own icons, before adding a fresh
					// one that now includes the DirectTap icons.
					IECDirectTapCrossSellBanner.this.removeAllViews();
					IECDirectTapCrossSellBanner.this.addView(IECDirectTapCrossSellBanner.getScrollBanner((Activity)IECDirectTapCrossSellBanner.this.getContext()), LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				}
			}, false);
		}
	}
	
	/**
	 * Walks ad_data once, keeping csIndex as the next own-app slot. For the pattern 1,1,1,0,0 the
	 * strip gets three DirectTap icons and then the next two own apps. Once cs_pkgname is used up,
	 * further zero slots fall into the DirectTap branch with icon number 0.
	 */
	public static View getScrollBanner(final Activity act){
		
		HorizontalScrollView hsv = new HorizontalScrollView(act);
        hsv.setHorizontalScrollBarEnabled(false);
        LinearLayout cross_sell_iec = new LinearLayout(act);
        hsv.addView(cross_sell_iec);
        cross_sell_iec.setGravity(Gravity.CENTER_VERTICAL);
        
        // DirectTap is started on every call, before the loop builds any DirectTap.Icon.
        new DirectTap.Starter(act, act.getString(R.string.directtap_id)).setTestMode(false).start();

		int csIndex=0;
        for(int i=0;i<ad_data.length;i++){
        	if(ad_data[i]<=0 && csIndex<cs_pkgname.length){
        		
        		// View.inflate attaches the inflated layout to cross_sell_iec and returns that
        		// parent, so the new icon is taken as its last child; the layout's root must be an
        		// ImageView.
        		View.inflate(act, iec.widget.mydecomemo.mm.R.layout.iec_app_ad_icon_first_small, cross_sell_iec);
        		ImageView iv = (ImageView) cross_sell_iec.getChildAt(cross_sell_iec.getChildCount()-1);
        		
        		iv.setImageResource(cs_icons[csIndex]);
        		ConnectGoogleClickEventForView(iv, cs_pkgname[csIndex]);
        		
        		csIndex++;
        	}else{
        		// When offline, ad slots add nothing, so the strip shows only own icons until
        		// initMyData's network callback rebuilds it.
        		if(Utils.isNetworkAvailable(act)){
					DirectTapIcon directTap = new DirectTap.Icon(act).setIconNumber(ad_data[i])
						.setIconSize(62)
						.setRefreshTimeInterval(60000L)
						.setIconOrientation(LinearLayout.HORIZONTAL)
						.build();

					cross_sell_iec.addView(directTap);
        		}
        	}
        }
        
		return hsv;
	}
	
	/**
	 * Launches the app only when it is installed and has a launcher intent. Otherwise it opens the
	 * market page when online, or asks the user to turn the network on.
	 */
	public static void goToApps(Context context, String appsPackname) {
    	if (isAvailible(context, appsPackname) && context.getPackageManager().getLaunchIntentForPackage(appsPackname) != null) {
			context.startActivity(context.getPackageManager().getLaunchIntentForPackage(appsPackname));
    	} else {
    		
    		if(!Utils.isNetworkAvailable(context)){
    			Utils.notifyNetworkSet(new Handler(), context);
    		}else {
	    		String url = "market://details?id="+appsPackname;
	    		UtilsMrkt.openURL(context,url);
    		}
    		
    	}
    }
	/**
	 * Collects every installed package name and checks membership, so the cost grows with the
	 * number of installed packages. A null list yields false.
	 */
	private static boolean isAvailible(Context context, String packageName) {
		
        final PackageManager pm =  context.getPackageManager();
        List<PackageInfo> pinfo = pm.getInstalledPackages(0);
        List<String> pName = new ArrayList<String>();
        
        if(pinfo != null){
            for(int i=0; i<pinfo.size();i++){
                pName.add(pinfo.get(i).packageName);
            }
        }
        
        return pName.contains(packageName);
    }
	public static void ConnectGoogleClickEventForView(View v, final String targetPackageName){
		v.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goToApps(v.getContext(), targetPackageName);
			}
		});
	}
	
	/**
	 * Opens any URI with ACTION_VIEW; if no activity handles it, startActivity throws
	 * ActivityNotFoundException.
	 */
	public static  void ConnectGooglePlay(Context context,String full_ver_link ){
		Intent installIntent = new Intent(Intent.ACTION_VIEW);
		 
		//Make sure you get the link right in order to create intent
		installIntent.setData(Uri.parse(full_ver_link));
		context.startActivity(installIntent);
	}
}
