/*
 * Hosts the main screen: a navigation drawer and a fragment container whose back stack sets the
 * action bar title and the shared drawer position. Drawer, category, VIP package and buy clicks
 * arrive as EventBus events while the activity is resumed. Each becomes a fragment push, an
 * activity launch, or a buy flow: the flow fetches a download URL and starts a download service,
 * whose progress returns through a ResultReceiver and is re-posted as events. At creation the
 * activity also checks for a newer build of itself, refreshes the stored profile, and watches
 * connectivity. On mobile data it detects the phone number; on Wi-Fi it ends a mobile-data
 * session. The "myPref" flags is3G and is_remember link that receiver to the double-back exit.
 */
package vn.tordarix.vgame.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Random;

import vn.tordarix.vgame.R;
import vn.tordarix.vgame.configuration.APIConfig;
import vn.tordarix.vgame.configuration.Configuration;
import vn.tordarix.vgame.event.BuyEvent;
import vn.tordarix.vgame.event.CategoryClickEvent;
import vn.tordarix.vgame.event.DrawListPositionChangedEvent;
import vn.tordarix.vgame.event.DrawerListItemClickEvent;
import vn.tordarix.vgame.event.EditProfileSucessEvent;
import vn.tordarix.vgame.event.LoadGameInVipPackageEvent;
import vn.tordarix.vgame.event.LoginSuccessEvent;
import vn.tordarix.vgame.event.LogoutEvent;
import vn.tordarix.vgame.event.UpdateDownloadEvent;
import vn.tordarix.vgame.fragment.AdsFragment;
import vn.tordarix.vgame.fragment.AppByTypeFragment;
import vn.tordarix.vgame.fragment.ApplicationFragment;
import vn.tordarix.vgame.fragment.ChartsManagerFragment;
import vn.tordarix.vgame.fragment.FindFriendFragment;
import vn.tordarix.vgame.fragment.FriendManagerFragment;
import vn.tordarix.vgame.fragment.HomeFragment;
import vn.tordarix.vgame.fragment.ListFriendsFragment;
import vn.tordarix.vgame.fragment.ListRequestFriendsFragment;
import vn.tordarix.vgame.fragment.ManagerFragment;
import vn.tordarix.vgame.fragment.NavigationDrawerFragment;
import vn.tordarix.vgame.fragment.VipZoneFragment;
import vn.tordarix.vgame.helpers.Utils;
import vn.tordarix.vgame.logcat.CLog;
import vn.tordarix.vgame.models.AccountDrawerListItem;
import vn.tordarix.vgame.models.Category;
import vn.tordarix.vgame.models.CategoryDrawerListItem;
import vn.tordarix.vgame.models.CheckAppVersionResult;
import vn.tordarix.vgame.models.CommonModel;
import vn.tordarix.vgame.models.DrawerListItem;
import vn.tordarix.vgame.models.GetUserInfoResult;
import vn.tordarix.vgame.models.LoginFormModel;
import vn.tordarix.vgame.models.MenuDrawerListItem;
import vn.tordarix.vgame.models.MsisdnGetter;
import vn.tordarix.vgame.models.UserPackageInfo;
import vn.tordarix.vgame.network.CUrl;
import vn.tordarix.vgame.network.NetworkHelpers;
import vn.tordarix.vgame.network.NetworkUtils;
import vn.tordarix.vgame.utils.MyDownloadService;

/**
 * Both search query callbacks return false, so the search view keeps its default behaviour and
 * submits through the searchable configuration set up in onCreateOptionsMenu.
 */
public class MainActivity extends BaseActivity implements SearchView.OnQueryTextListener {

	/**
	 * Fragment managing the behaviors, interactions and presentation of the
	 * navigation drawer.
	 */
	private NavigationDrawerFragment mNavigationDrawerFragment;
	/**
	 * Used to store the last screen title. For use in
	 * {@link #restoreActionBar()}.
	 */
	private CharSequence mTitle;
	/**
	 * Serves as both the home fragment's tag and its back-stack entry name. goHome and addFragment
	 * pop back to the entry by this name, so it must match what goHome pushes.
	 */
	private static final String HOME_FRAGMENT_TAG = HomeFragment.class
			.getSimpleName();
	private static final String TAG = MainActivity.class.getSimpleName();
	/**
	 * Argument key that fragments in the container carry. The back-stack listener copies its value
	 * into the application's currentPosition, and Bundle.getInt yields 0 when the key is absent.
	 */
	private static final String KEY_POSITION = "position";

	/**
	 * Id of the progress notification that DownloadApp posts and updates during an APK download.
	 */
	private static final int VGAME_NOTIFICATION_ID = 1;
	private NotificationCompat.Builder mBuilder;
	private NotificationManager notificationManager;

	/**
	 * Assigned in onCreate before goHome runs, because goHome, addFragment and the back-stack
	 * listener all read it.
	 */
	private FragmentManager fragmentManager;
	private Handler handler;

	/**
	 * onStart and onStop report this activity's visible lifetime to Google Analytics as a pair, so
	 * removing one would unbalance the tracking.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	public static void getLinkAds(Context ctx) {
		String url = APIConfig.getAdsUrl(0);
		CLog.d(TAG, "get link ads url:" + url);
	}

	/**
	 * Asks the server for the latest version of the given package. A null response is dropped
	 * without a message, and any other response goes to parserCheckUpdateResult, which decides
	 * whether to prompt.
	 */
	private void checkUpdateApp(final String packageName) {
		String url = APIConfig.getCheckUpdateAppUrl(packageName);
		CUrl.get(this, url, CheckAppVersionResult.class,
				new CUrl.CUrlCallback<CheckAppVersionResult>() {

					@Override
					public void onResponse(CheckAppVersionResult result) {
						if (result != null) {
							parserCheckUpdateResult(packageName, result);
						}
					}
				});
	}

	/**
	 * Only delivered between onResume and onPause, when the activity is registered on the bus. The
	 * price picks the path: exactly 0 shows a free-download confirmation, -1 skips the dialog and
	 * buys at once, and any other value shows a priced confirmation. Accepting either dialog calls
	 * getDownloadUrlApp with the event's id and title.
	 */
	public void onEvent(BuyEvent event) {
		CLog.d(TAG, "(Buy item event)");
		final int content_id = event.id;
		final String content_title = event.title;
		final android.app.AlertDialog.Builder dBuilder = new android.app.AlertDialog.Builder(
				this);
		dBuilder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				getDownloadUrlApp(content_id, content_title);
			}
		});
		dBuilder.setCancelable(true);
		dBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		// These are exact double comparisons, so the free and skip-dialog paths are taken only
		// when the server sends exactly 0 or -1.
		if (event.price == 0.00) {
			dBuilder.setMessage(getResources().getString(
					R.string.download_app_free));
			dBuilder.show();
		} else if (event.price != -1.0) {
			// The price is formatted with US grouping, then commas become dots. For example, 15000
			// becomes "15,000" and then "15.000" before it is placed in the message with the
			// trimmed title.
			dBuilder.setMessage(getResources().getString(R.string.download_app_price,event.title.trim(),NumberFormat.getInstance(Locale.US).format(event.price).replace(",", ".")));
			dBuilder.show();
		} else {
			// Price -1 goes straight to the purchase request with no confirmation step.
			getDownloadUrlApp(content_id, content_title);
		}
	}

	/**
	 * Sends the buy-content request with the stored access token in the common header and passes
	 * the parsed reply to parserBuyContentResult. A null reply is logged and otherwise ignored, so
	 * the user sees nothing.
	 */
	private void getDownloadUrlApp(final int content_id,
			final String content_title) {
		String url = APIConfig.getBuyContentUrl(content_id);
		CLog.d(TAG, "buy content url:" + url);
		String access_token = VGameApplication.getInstance().access_token;
		CUrl.get(this, url, APIConfig.getCommonHeader(access_token),
				CommonModel.class, new CUrl.CUrlCallback<CommonModel>() {

					@Override
					public void onResponse(CommonModel result) {
						CLog.d(TAG, "buy content response:" + result);
						if (result != null) {
							parserBuyContentResult(content_id, result,
									content_title);
						}
					}
				});
	}

	/**
	 * The download starts only when status is 200 and success is true. Status 401 shows the
	 * login-required toast. Every other combination, including 200 with success false, shows the
	 * server's own message.
	 */
	private void parserBuyContentResult(int content_id, CommonModel result,
			String content_title) {
		if (result.statusCode == 200 && result.success) {
			downloadApp(content_id, result.data.download_url, content_title);
		} else if (result.statusCode == 401) {
			Utils.showToast(getApplicationContext(), this,
					getResources().getString(R.string.requide_login));
		} else {
			Utils.showToast(getApplicationContext(), this,
					result.message);
		}

	}

	/**
	 * Each call overwrites downloadServiceIntent, so the field holds only the latest request. The
	 * receiver's Handler is created on the calling thread's looper, and onReceiveResult runs
	 * there. The service reads the four extras by these exact keys.
	 */
	private void downloadApp(int content_id, String download_url,final String contentTitle) {
		downloadServiceIntent = new Intent(MainActivity.this,
				MyDownloadService.class);
		CLog.d(TAG, "download url:" + download_url);
		downloadServiceIntent.putExtra("download_url", download_url);
		downloadServiceIntent.putExtra("content_id", content_id);
		downloadServiceIntent.putExtra("receiver", new MyDownloadReceiver(
				new Handler()));
		downloadServiceIntent.putExtra("content_title", contentTitle);
		startService(downloadServiceIntent);
	}

	/**
	 * Prompts only when the request succeeded, the package is installed (getPackageInfo non-null),
	 * and the installed versionCode is strictly lower than the server's. For example, installed 12
	 * against server 13 prompts, while 13 against 13 does nothing. Accepting reuses downloadApp
	 * with the app name as the title.
	 */
	private void parserCheckUpdateResult(final String packageName,
			final CheckAppVersionResult result) {
		if (result.success && result.statusCode == Configuration.REQUEST_SUCCESS) {
			int versionCode = result.data.version_code;
			PackageInfo pInfo = Configuration.getPackageInfo(MainActivity.this,
					packageName);
			if (pInfo != null) {
				int currentVersionCode = pInfo.versionCode;
				if (currentVersionCode < versionCode) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							MainActivity.this);
					builder.setMessage(R.string.update_message);
					builder.setPositiveButton(R.string.accept,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									downloadApp(result.data.id,
											result.data.download_url,  getResources().getString(R.string.app_name));
								}
							});
					builder.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.show();
				}
			}
		}
	}

	/**
	 * Registered for CONNECTIVITY_ACTION at the end of onCreate and unregistered in onDestroy. It
	 * branches on the connection type that NetworkUtils reports and shares the "myPref"
	 * preferences with onBackPressed.
	 */
	BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			int connectionStatus = NetworkUtils.getConnectivityStatus(context);
			SharedPreferences sharedpreferences = getSharedPreferences(
					"myPref", Context.MODE_PRIVATE);
			boolean isLocked = false;
			if (!isLocked) {
				// On mobile data, is3G is stored as true before the phone-number request is sent,
				// so the flag is set whatever the request returns.
				if (connectionStatus == NetworkUtils.TYPE_MOBILE) {
					SharedPreferences.Editor editor = sharedpreferences.edit();
					editor.putBoolean("is3G", true);
					editor.commit();
					String url = APIConfig.getMsisdnUrl();
					CLog.d(TAG, "get msisdn url:" + url);
					final String defaultPhoneNumber = VGameApplication
							.getInstance().defaultPhoneNumber;
					NetworkHelpers.get(MainActivity.this, url,
							LoginFormModel.class,
							new NetworkHelpers.CUrlCallback<LoginFormModel>() {

								@Override
								public boolean onResponse(LoginFormModel result,
										LoginFormModel resultCache) {
									CLog.d(TAG, "get misisdn response:"
											+ result);
									if (result != null) {

										if (result.success) {
											Utils.showToast(getApplicationContext(), MainActivity.this, result.message);
											CLog.d(TAG, "result data id:"
													+ result.data.id);
											// Inside this branch result.success is already true,
											// so the mapping reduces to data.id. A non-zero id
											// such as 57 gives CAN_DETECT_EXIST_PHONE, and 0 gives
											// CAN_DETECT_NOT_EXIST_PHONE.
											VGameApplication
													.getInstance().msisdnDectect = result.success ? (result.data.id != 0 ? MsisdnGetter.CAN_DETECT_EXIST_PHONE
													: MsisdnGetter.CAN_DETECT_NOT_EXIST_PHONE)
													: MsisdnGetter.CANNOT_DETECT;
										} else {
											VGameApplication
													.getInstance().msisdnDectect = MsisdnGetter.CANNOT_DETECT;
											Utils.showToast(getApplicationContext(), MainActivity.this, result.message);
										}
										CLog.d(TAG,
												"msisdn detect:"
														+ VGameApplication
																.getInstance().msisdnDectect
																.name());
										// Only a detected, existing phone posts LoginSuccessEvent
										// with the returned account data. A phone that is not
										// registered leaves the session as it was.
										if (VGameApplication
												.getInstance().msisdnDectect == MsisdnGetter.CAN_DETECT_EXIST_PHONE) {
											EventBus.getDefault().post(new LoginSuccessEvent(
															result.data, false));
										}
									}
									return false;
								}
							});
				} else if (connectionStatus == NetworkUtils.TYPE_WIFI) {
					TelephonyManager mTelephonyMgr;
					mTelephonyMgr = (TelephonyManager) MainActivity.this
							.getSystemService(Context.TELEPHONY_SERVICE);
					String simSerialNumber = mTelephonyMgr.getSimSerialNumber();
					CLog.d(TAG, "msisdn: " + simSerialNumber);
					// A true is3G means the current session came from mobile-data detection.
					// Moving to Wi-Fi clears that session, posts LogoutEvent, and resets the flag,
					// so the logout happens once per switch.
					if (sharedpreferences.getBoolean("is3G", false)) {
						clearData();
						EventBus.getDefault().post(new LogoutEvent());
						SharedPreferences.Editor editor = sharedpreferences
								.edit();
						editor.putBoolean("is3G", false);
						editor.commit();
					}
					// Every Wi-Fi change resets detection to CANNOT_DETECT, whether or not a
					// mobile-data session existed.
					VGameApplication
							.getInstance().msisdnDectect = MsisdnGetter.CANNOT_DETECT;
				} else if (connectionStatus == NetworkUtils.TYPE_NOT_CONNECTED) {
					// With no connection, only a toast is shown, and stored flags and detection
					// state stay as they were.
					Utils.showToast(getApplicationContext(),
							MainActivity.this,
							getString(R.string.error_connect));
				}
			}
		}
	};
	private Intent downloadServiceIntent;
	/**
	 * Null until the back-stack listener first fires. goHome treats null as "home not pushed yet".
	 * onBackPressed and addFragment compare this value with HomeFragment to decide whether home is
	 * on top.
	 */
	private Class<? extends Fragment> currentFragmentClass = null;
	/**
	 * Time of the last back press that reached the home-screen branch. Two presses less than 2000
	 * ms apart exit. Because it is static, the value outlives a single activity instance.
	 */
	private static long back_pressed;

	/**
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
	 * That case is caught and logged, so destroy still completes.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			if (networkChangeReceiver != null) {
				unregisterReceiver(networkChangeReceiver);
			}
		} catch (IllegalArgumentException ex) {
			CLog.d(TAG, ex.getMessage());
		}
	}

	/**
	 * Order matters here. fragmentManager and its back-stack listener are set before goHome, so
	 * the first home commit already updates the title, currentFragmentClass and the drawer
	 * position. The receiver is registered last, after the screen is built.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		handler = new Handler();
		
		mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
				.findFragmentById(R.id.navigation_drawer);
		mTitle = getTitle();
		getLinkAds(this);
		Tracker t = VGameApplication.getInstance()
				.getTracker(VGameApplication.TrackerName.APP_TRACKER);
		t.setScreenName("Home");
		t.send(new HitBuilders.AppViewBuilder().build());
		fragmentManager = getSupportFragmentManager();
		// Runs after every back-stack change and reads the fragment on top of the container. Fixed
		// titles come from string resources, and ApplicationFragment and AppByTypeFragment supply
		// their own "title" argument. Other classes keep the previous title. The listener relies
		// on each fragment having arguments. It then copies KEY_POSITION into currentPosition,
		// redraws the title, and posts DrawListPositionChangedEvent so the drawer can follow.
		fragmentManager
				.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
					@Override
					public void onBackStackChanged() {
						Fragment fr = fragmentManager
								.findFragmentById(R.id.container);
						if (fr != null) {
							currentFragmentClass = fr.getClass();
							Bundle bundle = fr.getArguments();
							if (currentFragmentClass == HomeFragment.class) {
								mTitle = getResources().getString(
										R.string.GameDeXuat);
							}
							if (currentFragmentClass == ManagerFragment.class) {
								mTitle = getResources().getString(
										R.string.mygame);
							}
							if (currentFragmentClass == ChartsManagerFragment.class) {
								mTitle = getResources().getString(
										R.string.charts);
							}
							if (currentFragmentClass == ApplicationFragment.class) {
								mTitle = bundle.getString("title");
							}
							if (currentFragmentClass == AppByTypeFragment.class) {
								mTitle = bundle.getString("title");
							}
							if (currentFragmentClass == VipZoneFragment.class) {
								mTitle = getResources().getString(
										R.string.vip_zone);
							}
							if (currentFragmentClass == FriendManagerFragment.class) {
								mTitle = getString(R.string.friendmanager);
							}
							VGameApplication.getInstance().currentPosition = bundle
									.getInt(KEY_POSITION);
							restoreActionBar();
							EventBus.getDefault().post(new DrawListPositionChangedEvent());
						}
						CLog.d(TAG, "current fragment class:" + currentFragmentClass);
					}
				});
		// The drawer fragment is taken from the layout by id and must be set up before any drawer
		// event can arrive.
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer,
				(DrawerLayout) findViewById(R.id.drawer_layout));
		// With currentFragmentClass still null, this pushes HomeFragment as the first back-stack
		// entry.
		goHome();
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		checkUpdateApp(this.getPackageName());
		getUserInfo();
		registerReceiver(networkChangeReceiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * Brings the stored session's user up to date at start: the fields as the login stores them,
	 * or, when the server no longer accepts the token, signed out.
	 */
	private void getUserInfo() {
		// Without a stored token there is no session to refresh, so no request is made.
		final String access_token = VGameApplication.access_token;
		if (access_token == null || access_token.isEmpty()) {
			return;
		}
		CUrl.get(this, APIConfig.getUserInfoUrl(), APIConfig.getCommonHeader(access_token),
				GetUserInfoResult.class, new CUrl.CUrlCallback<GetUserInfoResult>() {

					@Override
					public void onResponse(GetUserInfoResult result) {
						CLog.d(TAG, "get user info response:" + result);
						if (result != null) {
							// full_name and company pass through Configuration.decodeString before
							// storage, while email and phone are stored as received.
							// EditProfileSucessEvent then tells subscribers to re-read the stored
							// profile.
							if (result.success && result.statusCode == Configuration.REQUEST_SUCCESS) {
								SharedPreferences.Editor editor = VGameApplication.sharedPreferences.edit();
								editor.putString("display_name", Configuration.decodeString(result.data.full_name));
								editor.putString("company", Configuration.decodeString(result.data.company));
								editor.putString("email", result.data.email);
								editor.putString("phone_number", result.data.phone_number);
								editor.commit();
								EventBus.getDefault().post(new EditProfileSucessEvent());
							} else if (result.statusCode == Configuration.REQUIRE_LOGIN_CODE) {
								clearData();
								EventBus.getDefault().post(new LogoutEvent());
							}
						}
					}
				});
	}

	/**
	 * Shows the ad container with a chance set by probality, read as a percentage. The draw is
	 * uniform over 1 to 100, so probality 30 passes on draws 1 to 30, a 30% chance. A value of 0
	 * never passes, and 100 or more always passes. A passing draw with an empty currentAdsPosition
	 * leaves visibility unchanged. commitAllowingStateLoss avoids an exception if state was
	 * already saved. Any exception hides the container.
	 */
	private void bindAds() {
		try {
			int randomNumber = new Random().nextInt(100)+1;
			CLog.d(TAG, "random number:" + randomNumber + ": probality:" + VGameApplication.getInstance().probality);
			if(randomNumber <= VGameApplication.getInstance().probality) {
				if(VGameApplication.getInstance().currentAdsPosition.size() > 0) {
					findViewById(R.id.adsContainer).setVisibility(View.VISIBLE);
					if(!isFinishing()){
						FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
						ft.replace(R.id.adsContainer, AdsFragment.getNewInstance(1), AdsFragment.class.getSimpleName() );
						ft.commitAllowingStateLoss();	
					}
				}
			}
			else {
				findViewById(R.id.adsContainer).setVisibility(View.GONE);
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
			findViewById(R.id.adsContainer).setVisibility(View.GONE);
		}
	}

	/**
	 * Checks run in order. An open drawer is closed. Any screen other than home pops normally. On
	 * home, a first press shows a toast and a second press within 2000 ms exits. The early returns
	 * skip the timestamp update, so only home presses count. Example: presses at 10000 and 11500
	 * ms are 1500 ms apart, so the app exits.
	 */
	@Override
	public void onBackPressed() {
		CLog.d(TAG, "(on back pressed)");
		if (mNavigationDrawerFragment.isDrawerOpen()) {
			((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
			return;
		} else {
			if (currentFragmentClass != HomeFragment.class) {
				super.onBackPressed();
				return;
			}
			else {
				if ((System.currentTimeMillis() - back_pressed) < 2000) {
					SharedPreferences sharedpreferences = getSharedPreferences(
							"myPref", Context.MODE_PRIVATE);
					boolean isRemember = sharedpreferences.getBoolean(
							"is_remember", false);
					boolean is3G = sharedpreferences.getBoolean("is3G", false);
					CLog.d(TAG, "is3G back: "+ is3G + " " + isRemember);
					// A mobile-data session is always wiped on exit, while other sessions are
					// wiped unless is_remember is set. editor.clear removes every key in "myPref",
					// including is3G and is_remember. SetAccesToken runs after the clear, and the
					// log line records only whether a token key remains, not its value.
					if (is3G) {
						SharedPreferences.Editor editor = sharedpreferences
								.edit();
						editor.clear();
						editor.commit();
					} else if (!isRemember) {
						SharedPreferences.Editor editor = sharedpreferences
								.edit();
						editor.clear();
						editor.commit();
					}
					VGameApplication.SetAccesToken();
					CLog.d(TAG, "access_token exit: " + (sharedpreferences.contains("access_token") ? "present" : "none"));
					finish();
				} else {
					Toast.makeText(
							MainActivity.this,
							getResources()
									.getString(
											R.string.ClickBackAgainToExitTheApplication),
							Toast.LENGTH_LONG).show();
				}				
			}
		}

		back_pressed = System.currentTimeMillis();
	}

	/**
	 * Applies mTitle with the title shown. It is called from onCreateOptionsMenu and the
	 * back-stack listener, so an mTitle change takes effect on the next call.
	 */
	public void restoreActionBar() {
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(mTitle);
	}

	/**
	 * Covers three cases. If home is on top, nothing happens. If nothing has been shown yet
	 * (null), the container is replaced with HomeFragment and the entry is recorded under
	 * HOME_FRAGMENT_TAG. Otherwise popBackStack with flag 0 removes every entry above home and
	 * keeps home itself.
	 */
	private void goHome() {
		CLog.d(TAG, "currentFragmentClass :" + currentFragmentClass);
		if (currentFragmentClass != HomeFragment.class) {
			if (currentFragmentClass == null) {
				fragmentManager
						.beginTransaction()
						.setCustomAnimations(R.anim.slide_in_left,
								R.anim.slide_in_right)
						.replace(R.id.container,
								HomeFragment.getNewInstance(1),
								HOME_FRAGMENT_TAG).addToBackStack(HOME_FRAGMENT_TAG)
						.commit();
			} else {
				fragmentManager.popBackStack(HOME_FRAGMENT_TAG, 0);
			}
		}

	}

	/**
	 * Shorthand for an animated top-level screen (level 1).
	 */
	private void addFragment(final Fragment fragment, final String name) {
		addFragment(fragment, name, true, 1);
	}

	private void addFragment(final Fragment fragment, final String name,
			int level) {
		addFragment(fragment, name, true, level);
	}

	/**
	 * Level 1 first pops back to home when home is not on top. The pop is queued before this
	 * commit, so the new screen lands directly above home. Level 2 stacks on whatever is showing.
	 * add, unlike replace, keeps the earlier fragments in the container beneath, and each push
	 * gets its own back-stack entry named by the name argument.
	 */
	private void addFragment(final Fragment fragment, final String name,
			boolean animated, int level) {
		if (level == 1) {
			// Top-level screens always start from the home fragment
			if (currentFragmentClass != HomeFragment.class) {
				fragmentManager.popBackStack(HOME_FRAGMENT_TAG, 0);
			}
		}

		FragmentTransaction ft = fragmentManager.beginTransaction();
		if (animated == true) {
			ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_in_right);
		}
		ft.add(R.id.container, fragment)
				.addToBackStack(name).commit();
	}

	/**
	 * Swaps the container's content without recording a back-stack entry. Back cannot undo it, and
	 * the back-stack listener does not run, so the title and drawer position are not updated here.
	 */
	public void replaceFragment(final Fragment fragment, final String name) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.container, fragment, name);
		ft.commit();
	}

	/**
	 * Pushes the category's app list as a level-2 screen on top of the current one. The title is
	 * set at once from the category's display name instead of waiting for the back-stack listener.
	 */
	public void onEvent(CategoryClickEvent event) {
		CLog.d(TAG, "(CategoryClickEvent)");
		Category category = event.category;
		addFragment(
				AppByTypeFragment.getNewInstance(category.id, 0, 0,event.category.display_name),
				AppByTypeFragment.class.getSimpleName(), 2);
		mTitle = event.category.display_name;
		setTitleActionBar(mTitle.toString());
	}

	/**
	 * Same pattern as the category click, but builds the list from a VIP package id and name, with
	 * "vip game" as the back-stack entry name.
	 */
	public void onEvent(LoadGameInVipPackageEvent event) {
		CLog.d(TAG, "Game in vip event");
		UserPackageInfo packageObject = event.packageObject;
		addFragment(
				AppByTypeFragment.getNewInstance(packageObject.id,
						packageObject.name, true), "vip game", 2);
		mTitle = packageObject.name;
		setTitleActionBar(mTitle.toString());
	}

	/**
	 * Dispatches on the drawer item type. Account type 4 opens login, and type 3 opens the
	 * profile. Menu id 2 goes home, 3 opens the user's own profile, and 8, 9 and 10 push charts,
	 * the VIP zone and the free zone. Category ids map to friend, my-game and game-list fragments,
	 * all pushed at level 1. After the switch, every item type updates currentPosition and
	 * reapplies mTitle, which is unchanged for account items and menu id 3.
	 */
	public void onEvent(DrawerListItemClickEvent event) {
		DrawerListItem drawerListItem = event.mDrawerListItem;
		switch (drawerListItem.getType()) {
		case DrawerListItem.TYPE_ACCOUNT:
			if (((AccountDrawerListItem) drawerListItem).getAccountType() == 4) {
				Intent intent = new Intent(MainActivity.this,
						LoginActivity.class);
				startActivity(intent);
			}
			if (((AccountDrawerListItem) drawerListItem).getAccountType() == 3) {
				Intent intent = new Intent(MainActivity.this,
						UserProfile.class);
				startActivity(intent);
			}
			break;
		case DrawerListItem.TYPE_MENU:
			if (((MenuDrawerListItem) drawerListItem).getMenuId() == 2) {
				mTitle = getResources().getString(R.string.GameDeXuat);
				goHome();
			}
			if (((MenuDrawerListItem) drawerListItem).getMenuId() == 3) {
				Intent intent = new Intent(MainActivity.this,
						UserProfile.class);
				intent.putExtra("ismysefl", true);
				startActivity(intent);
			}
			if (((MenuDrawerListItem) drawerListItem).getMenuId() == 8) {
				addFragment(ChartsManagerFragment.getNewInstance(event.position),
						ChartsManagerFragment.class.getSimpleName());
				mTitle = getResources().getString(
						R.string.charts);
			}
			if (((MenuDrawerListItem) drawerListItem).getMenuId() == 9) {
				addFragment(VipZoneFragment.getNewInstance(event.position),
						VipZoneFragment.class.getSimpleName());
				mTitle = getResources().getString(
						R.string.vip_zone);				
			}
			if (((MenuDrawerListItem) drawerListItem).getMenuId() == 10) {				
				addFragment(AppByTypeFragment.getNewInstance(0, Configuration.FREEZONE_TYPE,0,getResources().getString(R.string.free_zone)),
						AppByTypeFragment.class.getSimpleName());
				mTitle = getResources().getString(
						R.string.free_zone);				
			}
			break;
		case DrawerListItem.TYPE_CATEGORY:
			int categoryId = ((CategoryDrawerListItem) drawerListItem)
					.getCategoryId();
			CLog.d(TAG, "category id:" + categoryId);
			String categoryName = ((CategoryDrawerListItem) drawerListItem)
					.getCategoryName();
			// Only the ids listed here push a screen. For any other category id, the title still
			// changes to the category name at the end of this case.
			if (categoryId == Configuration.CONTACT_TYPE) {
				addFragment(ListFriendsFragment.getNewInstance(event.position),
						ListFriendsFragment.class.getSimpleName());
			} else if (categoryId == Configuration.REQUEST_FRIEND_TYPE) {
				addFragment(
						ListRequestFriendsFragment.getNewInstance(event.position),
						ListRequestFriendsFragment.class.getSimpleName());
			} else if (categoryId == Configuration.FIND_FRIEND_TYPE) {
				addFragment(FindFriendFragment.getNewInstance(event.position),
						FindFriendFragment.class.getSimpleName());
			} else if (categoryId == Configuration.MANAGER_FRIEND_TYPE_LISTFRIEND) {
				addFragment(
						FriendManagerFragment.getNewInstance(event.position, 0),
						FriendManagerFragment.class.getSimpleName());
			} else if (categoryId == Configuration.MANAGER_FRIEND_TYPE_DUOCMOIKB) {
				addFragment(
						FriendManagerFragment.getNewInstance(event.position, 1),
						FriendManagerFragment.class.getSimpleName());
			} else if (categoryId == Configuration.MANAGER_FRIEND_TYPE_MOIKB) {
				addFragment(
						FriendManagerFragment.getNewInstance(event.position, 2),
						FriendManagerFragment.class.getSimpleName());
			} else if (categoryId == Configuration.MANAGER_FRIEND_TYPE_TIMBANBE) {
				addFragment(
						FriendManagerFragment.getNewInstance(event.position, 3),
						FriendManagerFragment.class.getSimpleName());
			} else if (categoryId == Configuration.MYGAME_FAV) {
				addFragment(
						ManagerFragment.getNewInstance(event.position, 0),
						ManagerFragment.class.getSimpleName());
			} else if (categoryId == Configuration.MYGAME_BUY) {
				addFragment(
						ManagerFragment.getNewInstance(event.position, 1),
						ManagerFragment.class.getSimpleName());
			} else if (categoryId == Configuration.MYGAME_DOWN) {
				addFragment(
						ManagerFragment.getNewInstance(event.position, 2),
						ManagerFragment.class.getSimpleName());
			} else if (categoryId == Configuration.GAME_TYPE) {
				CLog.d(TAG, "home id: " + categoryId + " " + categoryName + " " + event.position);
				addFragment(
						ApplicationFragment.getNewInstance(categoryId,
								categoryName, event.position),
						ApplicationFragment.class.getSimpleName());
			} 
			mTitle = categoryName;
			break;
		default:
			break;
		}
		VGameApplication.getInstance().currentPosition = event.position; 
		setTitleActionBar(mTitle.toString());
	}

	/**
	 * EventBus registration follows the resumed state, so events posted while paused are not
	 * delivered here. Each resume also hides the ad container.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		EventBus.getDefault().register(this);
		findViewById(R.id.adsContainer).setVisibility(View.GONE);
	}

	@Override
	protected void onPause() {
		EventBus.getDefault().unregister(this);
		super.onPause();
	}

	/**
	 * While the drawer is open, the menu is not inflated, so action items are hidden until the
	 * drawer closes. The search view is wired to this activity's searchable configuration only on
	 * API 11 and above.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (!mNavigationDrawerFragment.isDrawerOpen()) {
			getMenuInflater().inflate(R.menu.main, menu);
			if (Build.VERSION.SDK_INT >= 11) {
				SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
				SearchView searchView = (SearchView) menu
						.findItem(R.id.mnuSearch).getActionView();
				searchView.setQueryHint(getString(R.string.search_hint));
				searchView.setSearchableInfo(searchManager
						.getSearchableInfo(getComponentName()));
			}
			restoreActionBar();
			return true;
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onQueryTextSubmit(String s) {
		return false;
	}

	@Override
	public boolean onQueryTextChange(String s) {
		return false;
	}

	/**
	 * Downloads an APK to the app's external Downloads folder and shows progress in a
	 * notification. mBuilder and notificationManager must be initialised before execute. When the
	 * result path is non-null, the package installer is opened on the file through an ACTION_VIEW
	 * intent started as a new task.
	 */
	private class DownloadApp extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			return updateAPKFile(params[0]);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mBuilder.setProgress(100, 0, false);
			notificationManager.notify(VGAME_NOTIFICATION_ID,
					mBuilder.build());
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			mBuilder.setContentText("Download complete");
			// Removes the progress bar
			mBuilder.setProgress(0, 0, false);
			notificationManager.notify(0, mBuilder.build());
			if (result != null) {
				CLog.d(TAG, "response:" + result);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(result)),
						"application/vnd.android.package-archive");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mBuilder.setProgress(100, values[0], false);
			notificationManager.notify(VGAME_NOTIFICATION_ID,
					mBuilder.build());
			super.onProgressUpdate(values);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		/**
		 * Last computed percentage, shared between the download loop and publishProgress.
		 */
		private int progress;

		/**
		 * The file name is the link's hashCode plus ".apk", so the same link always maps to the
		 * same file, which is deleted and rewritten. For example, hashCode -12345 gives
		 * "-12345.apk". A non-200 response closes the output and returns null. Progress is
		 * total*100/fileLength and is published only when the length is positive and the
		 * percentage changed. A 1 MB file therefore yields about 100 updates.
		 */
		private String updateAPKFile(String link) {
			String path = null;
			try {
				URL url = new URL(link);
				HttpURLConnection urlConnection = (HttpURLConnection) url
						.openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.setDoInput(true);
				urlConnection.connect();
				InputStream inputStream = null;
				String fileApkName = link.hashCode() + ".apk";
				String PATH = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
						.getPath() + "/";
				File file = new File(PATH);
				file.mkdirs();
				CLog.d(TAG, "Download path:" + PATH);
				File outputFile = new File(PATH, fileApkName);
				if (outputFile.exists()) {
					outputFile.delete();
				}
				FileOutputStream fileOutput = new FileOutputStream(outputFile);
				int responseCode = urlConnection.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					inputStream = urlConnection.getInputStream();
				} else {
					fileOutput.close();
					return path;
				}
				long fileLength = urlConnection.getContentLength();
				byte[] buffer = new byte[1024];
				int bufferLength = 0, total = 0, oldPrecent = -1;
				while ((bufferLength = inputStream.read(buffer)) > 0) {
					fileOutput.write(buffer, 0, bufferLength);
					total += bufferLength;
					progress = (int) (total * 100 / fileLength);
					if (fileLength > 0 && oldPrecent != progress) {
						oldPrecent = progress;
						publishProgress(progress);
					}
				}
				inputStream.close();
				fileOutput.close();
				urlConnection.disconnect();
				return outputFile.getPath();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return path;
		}
	}

	private static final String KEY_MY_SEFL = "ismysefl";
	/**
	 * Turns the download service's results into UpdateDownloadEvent(progress, contentId) for
	 * subscribers, running on the Handler given in downloadApp. Progress passes through unchanged.
	 * Failure shows a toast and posts -1. Finished posts 100 unless the "cancel" flag is set, so a
	 * cancelled download sends no final event. resultData must be non-null, because content_id is
	 * read first.
	 */
	private class MyDownloadReceiver extends ResultReceiver {
		public MyDownloadReceiver(Handler handler) {
			super(handler);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			super.onReceiveResult(resultCode, resultData);
			int contentId = resultData.getInt("content_id");
			if (resultCode == MyDownloadService.RESULT_PROGRESS) {
				int progress = resultData.getInt("progress");
				EventBus.getDefault().post(
						new UpdateDownloadEvent(progress, contentId));
			} else if (resultCode == MyDownloadService.RESULT_FAILED) {
				Utils.showToast(getApplicationContext(), MainActivity.this,
						getString(R.string.download_fail));
				EventBus.getDefault().post(new UpdateDownloadEvent(-1, contentId));
			} else if (resultCode == MyDownloadService.RESULT_FINISHED) {
				boolean isCancel = resultData.getBoolean("cancel");
				if (!isCancel) {
					EventBus.getDefault().post(new UpdateDownloadEvent(100, contentId));
				}
			}

		}
	}

}
