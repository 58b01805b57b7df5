/*
 * Base activity for the coin store screens. It builds theme cards whose button reflects price,
 * ownership or download progress. Tapping a priced card runs a chain: login, then restore from the
 * server, then a confirm dialog, then the coin debit, then the content download. Server work runs
 * on worker threads or in callbacks, and every widget change is posted back to the main looper.
 * Purchase and size state is shared through GeneralProduct.mSQL, and session state through
 * IAS_Account. Subclasses must let onCreate run first, because it opens the SQL store and creates
 * the lifecycle helper that the other overrides forward to.
 */
package iec.ias.coins;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.UiLifecycleHelper;

import iec.ias.IASDetailActivity;
import iec.ias.IASGooglePurchaseActivity;
import iec.ias.IASLoginActivity;
import iec.ias.IASMainActivity;
import iec.ias.R;
import iec.ias.coins.IAS_Account.OnLoginResultListener;
import iec.ias.items.GeneralProduct;
import iec.ias.items.ThemeContentDownloader;
import iec.ias.items.ThemeItem.OnRemoteStringGain;
import iec.ias.xml.IASProductHandler;
import iec.ias.xml.IAS_DES_Utils;
import iec.utils.IEC_NetworkStatusChecker;
import iec.utils.IEC_NetworkStatusChecker.DoIfNetwork;
import iec.utils.ULog;
import iec.utils.Utils;
import iec.utils.xml.Node;
import iec.utils.xml.XMLParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class IAS_ActivityRoot extends Activity {
	/*************************************************************************/
	/**					 Start Section : any sync task methods				**/
	/*************************************************************************/
	public Handler hr = new Handler();
	/**
	 * Maps the stored row to a price code: -2 when the theme is marked purchased, otherwise
	 * data[4] as the coin price, or 0 when no row exists, which shows as free. Example: a row with
	 * data[4]="30" that is not purchased gives initFeature(mAct, code, 30) and a "30 coins" label.
	 */
	protected static View initFeature(final IAS_ActivityRoot mAct, final String themeCode) {
		final String[] data = GeneralProduct.mSQL.getDataByMainPrpt(themeCode);
		if(data != null && data.length > 0) {
			//-2 : owned; otherwise data[4] holds the coin price
			if(GeneralProduct.mSQL.isPurchased(themeCode))
				return initFeature(mAct, themeCode, -2);
			// Integer.parseInt throws NumberFormatException for a non-numeric data[4], and nothing
			// here catches it.
			return initFeature(mAct, themeCode, Integer.parseInt(data[4]));
		} else
			return initFeature(mAct, themeCode, 0);
	}
	
	
	/**
	 * @Description : init view by given {@link IAS_ActivityRoot}, themeCode and Price.
	 * @param mAct : the {@link IAS_ActivityRoot}
	 * @param themeCode : the pack-name of theme, also is the folder name.
	 * @param Price : If >= 0, the coin price of the item; -1 : buy it; -2 : item is owned.
	 * @return : The view(need addView) of item.
	 */
	protected static View initFeature(final IAS_ActivityRoot mAct, final String themeCode, final int Price) {
		// The main page uses the layout without the small icon, and there an owned item only shows
		// the owned state instead of checking its download.
		final boolean main_feature = mAct instanceof IASMainActivity;
		final View feature = View.inflate(mAct, main_feature ? R.layout.ias_feature_set_noicon 
				: R.layout.ias_feature_set, null);
		final String theme_path = GeneralProduct.getRootPath() + themeCode + File.separator;
		ImageView banner = (ImageView)feature.findViewById(R.id.ias_feature_set_banner);
		// decodeFile returns null when the banner file is absent, so the layout's default image is
		// kept.
		Bitmap bit = BitmapFactory.decodeFile(theme_path + "t_banner.gif");
		if(bit != null) {
			banner.setImageBitmap(bit);
		}
		if(!main_feature) {
			ImageView small = (ImageView)feature.findViewById(R.id.ias_feature_set_small);
			small.setImageBitmap(BitmapFactory.decodeFile(theme_path + "t_icon.gif"));
		}
		
		final Button btn = (Button)feature.findViewById(R.id.ias_feature_set_button);
		btn.setBackgroundResource(R.drawable.ias_btn_state_bg_light_blue);
		String btn_str = mAct.getString(R.string.ias_btn_coin_free);
		// Label rules: above 1 formats the plural string with the price, exactly 1 uses the
		// singular string, -1 shows buy-it, and 0 or any other negative keeps the free label.
		if(Price > 1) {
			btn_str = String.format(mAct.getString(R.string.ias_btn_coins), Price);
		} else if(Price == 1){
			btn_str = mAct.getString(R.string.ias_btn_coin_1);
		} else if(Price == -1) {
			btn_str = mAct.getString(R.string.ias_btn_buy_it);
		} else if(Price == -2) {
			if(main_feature)
				btnOwned(btn);
			else
				IEC_NetworkStatusChecker.CheckIfNetworkAvlb(mAct, new Handler(mAct.getMainLooper()), new DoIfNetwork(){
				@Override
				public void toDo() {
					startDownloadTheme(btn, themeCode);
				}
			}, false);
		}
		// Owned items keep the text that btnOwned or the download states set, so it is not
		// overwritten here.
		if(Price != -2)
			btn.setText(btn_str);
		
		OnClickListener ocl = new OnClickListener() {
			@Override
			public void onClick(View v) {
				//on sale : purchase; owned in main page : open detail
				if(v.getId() == R.id.ias_feature_set_button && Price >= 0) {
					if(Utils.isNetworkAvailable(mAct))
						checkPurchase(mAct, themeCode, Price, btn);
					else
						Utils.notifyNetworkSet(new Handler(), mAct);
				}
				else if(Price < 0 && main_feature)
					v.getContext().startActivity(
							new Intent(v.getContext(), IASDetailActivity.class)
							.putExtra("detail_id", themeCode)
					);
			}
		};
		
		btn.setOnClickListener(ocl);
		feature.setOnClickListener(ocl);
		feature.setContentDescription(themeCode);
		return feature;
	}
	
	/**
	 * Shows the loading dialog only when no session cookie exists yet, because login and restore
	 * will take time; the same flag later decides who dismisses it.
	 */
	private static void checkPurchase(final IAS_ActivityRoot mAct, final String themeCode, final int Price, final Button btn){
		final boolean noSession = !IAS_Account.isCookie();
		if(noSession)
			Utils.showLoading(mAct);

		IAS_Account.doIfLogin(mAct, new OnLoginResultListener() {
			@Override
			public void onLoginResult(boolean success) {
				if(success) {
					// With an existing session only the balance is refreshed (onlyCoin true).
					// After a fresh login the purchase list is restored too, so a theme already
					// bought on the server goes straight to download instead of the debit dialog.
					mAct.startRestore(true, !noSession, new OnRemoteStringGain() {
						@Override
						public void onStringGain(final String string) {
							// The restore callback runs on its worker thread, so dialogs and the
							// button are only touched after posting to the main looper.
							new Handler(mAct.getMainLooper()).post(new Runnable(){
								@Override
								public void run() {
									Utils.dismissLoading();
									// Any completed restore yields a string with a comma, for
									// example "150," or "150,3", so a null string means nothing
									// more happens.
									if(string != null && string.contains(",")) {
										if(GeneralProduct.mSQL.isPurchased(themeCode))
											startDownloadTheme(btn, themeCode);
										else
											popupConsumeDialog(mAct, Price, themeCode, btn);
									}
								}
							});
						}
					});
				} else {
					// On login failure the loading dialog is dismissed only if this method showed
					// it.
					if(noSession)
						Utils.dismissLoading(new Handler(mAct.getMainLooper()));
				}
			}
		});
		
	}
	/**
	 * @Description : set the memberAcount.
	 * @param memberAcount : memberAcount.
	 */
	protected static void setMemberAcount(String memberAcount) {
		IAS_Account.FBUserEmail = memberAcount;
	}
	/**
	 * @Description : cache the memberPW.
	 * @param memberPW : pw of User.
	 */
	protected static void setCacheMemberPW(String memberPW) {
		IAS_Account.MEMBER_PW = memberPW;
	}
	/*
	 * Clear the cached UserToken.
	 */
	protected static void ClearUserToken() {
		IAS_Account.USER_TOKEN = "";
	}
	
	/**
	 * Return the cached member password.
	 * @return : the cached password.
	 */
	protected static String getCacheMemberPW() {
		return IAS_Account.MEMBER_PW;
	}
	
	/**
	 * Add 2000 gift coins to one's IAS Account.
	 */
	protected void giftCoin() {
		// Credits 2000 coins with reason "gift". The toast appears only for the exact reply
		// "success"; other replies starting with "success" are accepted silently.
		IAS_Config.handleCoin(IAS_ActivityRoot.this, 2000, "gift", new OnRemoteStringGain() {
			@Override
			public void onStringGain(final String string) {
				if(string.startsWith("success")) {
					hr.post(new Runnable() {
						
						@Override
						public void run() {
							String text = String.format(getString(R.string.ias_getcoin_success), 2000);
							if(string.equals("success"))
								Toast.makeText(IAS_ActivityRoot.this, text, Toast.LENGTH_LONG).show();
						}
					});
						
						
				}
				
			}
		});
	}
	
	/**
	 * Pay default coin amount for a sale item.
	 * @param act : Activity currently requesting.
	 * @param coin_to_consume : amount to consume. > 0
	 * @param buy_themeCode : the theme to buy.
	 * @param osg : receives the server result, "fail" if amount is not > 0.
	 */
	protected static void consumeCoin(final Activity act, final int coin_to_consume, final String buy_themeCode, final OnRemoteStringGain osg) {
		// Non-positive amounts are rejected locally with "fail" and never reach the server.
		// Otherwise the amount is negated so handleCoin debits it. Example: 30 becomes
		// handleCoin(act, -30, themeCode, osg).
		if(coin_to_consume <= 0) {
			osg.onStringGain("fail");
		} else {
			IAS_Config.handleCoin(act, -coin_to_consume, buy_themeCode, osg);
		}
	}
	
	protected static void popupConsumeDialog(final Activity act, final int coin_to_consume, final String themeCode, final Button purchase_btn) {
		// The local balance is compared first, so a price of 50 with 40 coins shows the
		// lack-of-coins dialog without asking the server.
		if(IAS_Config.getCurrentCoin(act) < coin_to_consume) {
			popupCoinsDialog(act);
		} else {
			String[] datas = GeneralProduct.mSQL.getDataByMainPrpt(themeCode);
			// datas[1] of the theme row is formatted into the confirm message together with the
			// price.
			String text = String.format(act.getString(R.string.ias_ask_buy_text), coin_to_consume, datas[1]);
			AlertDialog dialog = new AlertDialog.Builder(act).setTitle(R.string.ias_ask_buy_title).setMessage(text)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							consumeCoin(act, coin_to_consume, themeCode, new OnRemoteStringGain() {
								@Override
								public void onStringGain(final String string) {
									if(string.startsWith("success")) {
										new Handler(act.getMainLooper()).post(new Runnable() {
											@Override
											public void run() {
												// The local purchase flag is written before the
												// isPurchased check below, so that check passes
												// right after a successful debit.
												GeneralProduct.mSQL.updateDatas(themeCode, "purchase_state", "1");
												String success = String.format(act.getString(R.string.ias_purchase_success),
														GeneralProduct.mSQL.getDataByMainPrpt(themeCode)[1]);
												// The isEnabled guard stops a second download when
												// the button is already in a downloading or owned
												// state.
												if(purchase_btn != null && purchase_btn.isEnabled() && GeneralProduct.mSQL.isPurchased(themeCode)) {
													purchase_btn.setEnabled(false);
													startDownloadTheme(purchase_btn, themeCode);
													if(act instanceof Activity)
														updateCoinTextViewOfAct((Activity)act);
												}
												// As in giftCoin, only the exact reply "success"
												// shows a toast; the unlock still happens for other
												// "success…" replies.
												if(string.equals("success"))
													Toast.makeText(act, success, Toast.LENGTH_LONG).show();
											}
										});
									} else {
										// A refused debit while logged in is reported as a lack of
										// coins.
										if(IAS_Account.isLogin(act))
											popupCoinsDialog(act);
									}
								}
							});
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.create();
			dialog.show();
		}
	}
	
	
	
	/*************************************************************************/
	/**					 Start Section : any sync UI methods				**/
	/*************************************************************************/
	
	/**
	 * UI changes if state is OWNED.
	 * @param btn : subject button.
	 */
	protected static void btnOwned(Button btn) {
		if(btn != null) {
			btn.setBackgroundResource(R.drawable.ias_clip_file_download_btn_bg);
			// Clip drawable levels run from 0 to 10000, so 10000 fills the whole button
			// background.
			btn.getBackground().setLevel(10000);
			btn.setText(R.string.ias_btn_owned);
			btn.setEnabled(false);
		}
	}
	
	protected static void btnLevel(final Button btn, final int level) {
		if(btn != null) {
			btn.setBackgroundResource(R.drawable.ias_clip_file_download_btn_bg);
			// The level goes straight to the clip drawable, so the progress values passed in are
			// read on its 0 to 10000 scale.
			btn.getBackground().setLevel(level);
			btn.setText(R.string.ias_btn_downloading);
			btn.setEnabled(false);
		}
	}
	protected static void btnFailed(final Button btn, final String themeCode) {
		if(btn != null) {
			btn.setBackgroundResource(R.drawable.ias_clip_file_download_btn_bg);
			btn.getBackground().setLevel(0);
			btn.setText(R.string.ias_btn_fail);
			// Replaces the card listener with a retry listener; the text check limits retries to
			// the failed state.
			btn.setEnabled(true);//should be clickable to download again.
			btn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(btn != null && btn.getText().toString().equalsIgnoreCase(v.getContext().getString(R.string.ias_btn_fail))) {
						startDownloadTheme(btn, themeCode);
					}
				}
			});
		}
	}
	
	/**
	 * Marks the theme as owned if its content file is complete, otherwise downloads it.
	 * @param btn : button showing the download state.
	 * @param themeCode : the theme to download.
	 */
	protected static void startDownloadTheme(final Button btn, final String themeCode) {
		//check if the theme content file is already downloaded
		long size = 0;
		try {
			// The file is created empty when missing, so the FileInputStream below opens, and an
			// empty file then counts as not downloaded.
			File destfile = new File(GeneralProduct.getRootPath() + themeCode + File.separator + "destfile");

			if(!destfile.getParentFile().exists()) {
				
				destfile.getParentFile().mkdirs();
				destfile.createNewFile();
				
			} else if(!destfile.exists()) {
				
				destfile.createNewFile();
				
			}
			
			
			FileInputStream fis = new FileInputStream(destfile);
			try {
				//'local' content : any existing bytes count as downloaded
				if("local".equals(GeneralProduct.mSQL.getDataByMainPrpt(themeCode, "url_content")))
					size = fis.available();
				else {
					// If content_filesize is null or not a number, parseLong throws before the
					// assignment, size stays 0, and the download runs.
					size = Long.parseLong(GeneralProduct.mSQL.getDataByMainPrpt(themeCode, "content_filesize"));
					if(fis.available() != size)
						size = 0;
				}
			} finally {
				fis.close();
			}
			
		} catch (FileNotFoundException e1) {
			
			e1.printStackTrace();
			
		} catch (NumberFormatException e) {
			
			e.printStackTrace();
			
		} catch (IOException e) {
			
			size = 0;
			e.printStackTrace();
		}
		

		if(size != 0) {
			btnOwned(btn);
		} else {
			
			// Progress protocol handled below: -1 means finished (owned), 0 while the downloader
			// is not running means failed, and any other value is a bar level.
			final ThemeContentDownloader dler = ThemeContentDownloader.getDownloader(themeCode);
			if(btn != null) {
				btnLevel(btn, 0);
				dler.setOnProgressChangeListener(new ThemeContentDownloader.OnProgressChangeListener(){
					@Override
					public void onProgressChange(final int progress) {
						new Handler(btn.getContext().getMainLooper()).post(new Runnable(){
							@Override
							public void run() {
								if(progress == -1) {
									btnOwned(btn);
								} else if(progress == 0 && !dler.isRunning()) {
									btnFailed(btn, themeCode);
								} else {
									btnLevel(btn, progress);
								}
							}
						});
					}
					
				});
				
				
			}
			// Starting only an idle downloader means a repeated tap or a rebuilt card attaches its
			// listener to the running download instead of restarting it.
			if(!dler.isRunning())
				dler.start(btn.getContext());
		}
	}

	protected static void popupCoinsDialog(final Context context) {
		// Posted to the main looper because server callbacks call this from worker threads; the OK
		// button only closes the dialog.
		new Handler(context.getMainLooper()).post(new Runnable(){
			@Override
			public void run() {
				AlertDialog dialog = new AlertDialog.Builder(context).setTitle(R.string.ias_ask_coin_lack_title).setMessage(R.string.ias_ask_coin_lack_text)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).create();
				dialog.show();
			}
		});
		
	}
	
	/**
	 * @Description : search and update coinTextView in the given Activity.
	 * @param act : the Activity.
	 */
	protected static void updateCoinTextViewOfAct(final Activity act) {
		final TextView coinText = (TextView)act.findViewById(R.id.ias_tool_coins);
		// Screens whose layout has no coin counter are left untouched.
		if(coinText == null)
			return;
		if(IAS_Account.isCookie() == coinText.isShown()){
			if(!coinText.getText().toString().equals(IAS_Config.getCurrentCoin(act))) {
			} else
				return;
		}
		// Posted to the main looper so any thread may call this. Without a session cookie the
		// login button replaces the counter; with one, the counter shows the local balance.
		new Handler(act.getMainLooper()).post(new Runnable(){
			@Override
			public void run() {
				if(!IAS_Account.isCookie()) {
					act.findViewById(R.id.ias_tool_coins_login).setVisibility(View.VISIBLE);
					coinText.setVisibility(View.INVISIBLE);
				} else {
					coinText.setText(IAS_Config.getCurrentCoin(act) + "");
					coinText.setVisibility(View.VISIBLE);
					act.findViewById(R.id.ias_tool_coins_login).setVisibility(View.INVISIBLE);
				}
				
			}
		});
		
	}
	
	/**
	 * Shared toolbar handler for back, login and get-coins, attached to the views in onResume.
	 */
	private OnClickListener generalOCL = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.ias_top_back) {
				IAS_ActivityRoot.this.finish();
			} else if(v.getId() == R.id.ias_tool_coins_login) {
				startActivity(new Intent(v.getContext(), IASLoginActivity.class));
			} else if(v.getId() == R.id.ias_tool_getcoins) {
				startActivity(new Intent(v.getContext(), IASGooglePurchaseActivity.class));
			}
		}
	};

	protected void iab_initEnv(Activity act) {
		IAS_Config.iab_initEnv(act);
	}
	
	protected void mm_initEnv(Activity act) {
		IAS_Config.mm_initEnv(act);
	}
	protected void samsung_iap_initEnv(Activity act) {
		IAS_Config.samsung_iap_initEnv(act);
	}
	
	/**
	 * Logs in, then runs a full restore with onlyCoin false. A login failure is toasted only when
	 * the caller asked for the loading dialog.
	 */
	protected void restoreMyCoins(final boolean showLoading) {
		IAS_Account.doIfLogin(IAS_ActivityRoot.this, new OnLoginResultListener() {
			@Override
			public void onLoginResult(boolean success) {
				if(success)
					startRestore(showLoading, false, null);
				else if(showLoading)
					IAS_Account.toastLong(IAS_ActivityRoot.this, R.string.ias_loginfail, hr);
			}
		}, showLoading);
		
	}
	
	/**
	 * Runs on a new thread and reports "coin,count" to orsg. coin is the synced balance, or -1
	 * without a reply. count is the server's result count, or -1 without a reply or on failure,
	 * and it is omitted when onlyCoin is set. Example: "150,3", or "150," for a coin-only restore.
	 */
	protected void startRestore(boolean showLoading, final boolean onlyCoin , final OnRemoteStringGain orsg) {
		if(showLoading) {
			Utils.showLoading(this);
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				ULog.debug("restore start");
				StringBuffer sb = new StringBuffer();
				
				Node request = IAS_Config.newBasicNode();
				// Each request carries an encrypted string made with a key and 5, plus the cached
				// user token.
				String crypt = IAS_DES_Utils.generateIASEncryptStr("USECOIN_KEY_PLACEHOLDER", 5);
				request.addChildren("boo", crypt);
				request.addChildren("bookey", IAS_Account.USER_TOKEN);
				String xml = XMLParser.sendXML("http://coins.example/project/ias/usecoin.html", request.trim());
				int coin = -1;
				if(xml != null && xml.length() > 0) {
					// syncCoinWithServerResult both stores the server balance locally and returns
					// it.
					coin = IAS_SyncCoins.syncCoinWithServerResult(IAS_ActivityRoot.this, xml, null);
				}
				sb.append(coin);
				sb.append(',');
				if(!onlyCoin) {
					request = IAS_Config.newBasicNode();
					request.addChildren("ctype", "2");
					crypt = IAS_DES_Utils.generateIASEncryptStr("USECOINLIST_KEY_PLACEHOLDER", 5);
					request.addChildren("boo", crypt);
					request.addChildren("bookey", IAS_Account.USER_TOKEN);
					xml = XMLParser.sendXML("http://coins.example/project/ias/usecoinlist.html", request.trim());
					int resultCount = -1;
					if(xml != null && xml.length() > 0) {
						IASProductHandler handler = new IASProductHandler(IASProductHandler.coin_list);
						XMLParser.parse(xml, handler);
						if(handler.isStatusSuccess()) {
							resultCount = handler.getResultCount();
							if(resultCount > 0) {
								List<String> restoreList = new ArrayList<String>();
								for(int i=0; i < handler.getResultCount(); i++) {
									String[] datas = handler.getResultAtIndex(i);
									// Restored entries are de-duplicated by datas[2], the theme
									// code. Each code is marked purchased once, and its coin
									// record is updated under the existing local id for that theme
									// or, if none exists, under the server's datas[0].
									if(!restoreList.contains(datas[2])) {
										restoreList.add(datas[2]);
										GeneralProduct.mSQL.updateDatas(datas[2], "purchase_state", "1");
										
										List<String> l = IAS_SyncCoins.coinRecordSQL
												.getAllId(null, false, "theme_code=?", new String[]{datas[2]});
										String sql_id = null;
										if(l.size() > 0)sql_id = l.get(0);
										if(sql_id == null || sql_id.length() == 0)
											sql_id = datas[0];
										IAS_SyncCoins.coinRecordSQL.updateDatas(sql_id, 
												new String[] {
														datas[3],
														datas[6],
														datas[2],
														datas[4],
														datas[5],
														"1",
														datas[7]
												}
										);
									}
								}
								if(restoreList.size() > 0) {
									for(int i=0; i < restoreList.size(); i++) {
										final ThemeContentDownloader tcd = 
												ThemeContentDownloader.getDownloader(restoreList.get(i));
										// After each restored theme downloads in the background,
										// content_filesize is set to the real file length on
										// success (-1) or to 0 on failure, which is the size
										// startDownloadTheme later compares against.
										tcd.setOnProgressChangeListener(new ThemeContentDownloader.OnProgressChangeListener(){
											@Override
											public void onProgressChange(int progress) {
												if(progress <= 0 && !tcd.isRunning()) {
													if(progress == 0)
														ULog.debug("finish loading destfile in bg progress " + tcd.getThemeCode() + " fail." );
													else
														ULog.debug("finish loading destfile in bg progress " + tcd.getThemeCode() + " success." );
													long size = 0;
													if(progress == -1)
														size = new File(
																	GeneralProduct.getRootPath()
																		+ tcd.getThemeCode() 
																		+ File.separator + "destfile"
																).length();
													GeneralProduct.mSQL.updateDatas(tcd.getThemeCode() ,"content_filesize", String.valueOf(size));
												}
											}
										});
										tcd.start(IAS_ActivityRoot.this);
									}
								}
							}
						}
					}
					sb.append(resultCount);
				}
				// orsg is called on this worker thread, so callers must post UI work themselves,
				// as checkPurchase does.
				if(orsg != null)
					orsg.onStringGain(sb.toString());
				Utils.dismissLoading(hr);
			}
		}).start();
		
	}
	
	/**
	 * Created with a null callback in onCreate; every lifecycle override forwards to it.
	 */
	UiLifecycleHelper uiHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The SQL stores must exist before subclasses or the static helpers read
		// GeneralProduct.mSQL.
		IAS_Config.initSQL(this);
		uiHelper = new UiLifecycleHelper(this, null);
		uiHelper.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		View v = findViewById(R.id.ias_top_back);
		if(v != null)
			v.setOnClickListener(generalOCL );
		v = findViewById(R.id.ias_tool_coins_login);
		if(v != null)
			v.setOnClickListener(generalOCL);
		v = findViewById(R.id.ias_tool_getcoins);
		// On the purchase screen itself the get-coins button is not wired, so it cannot reopen
		// that screen.
		if(v != null)
			if(!(v.getContext() instanceof IASGooglePurchaseActivity))
					v.setOnClickListener(generalOCL);
		// While logged in, local coin records are synced on every resume, except on the purchase
		// screen; the counter is then refreshed from the local balance.
		if(IAS_Account.isLogin(this) && !(this instanceof IASGooglePurchaseActivity)) {
			IAS_SyncCoins.syncAllLocalRecord(this, null);
		}
		updateCoinTextViewOfAct(this);
		uiHelper.onResume();
	}
	
	@Override
	protected void onPause() {
		uiHelper.onPause();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		uiHelper.onDestroy();
		super.onDestroy();
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		uiHelper.onActivityResult(requestCode, resultCode, data);
	    super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		uiHelper.onSaveInstanceState(outState);
	    super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onStop() {
		uiHelper.onStop();
		super.onStop();
	}
}
