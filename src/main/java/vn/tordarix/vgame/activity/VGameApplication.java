package vn.tordarix.vgame.activity;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;

import vn.tordarix.vgame.R;
import vn.tordarix.vgame.models.Ads;
import vn.tordarix.vgame.models.MsisdnGetter;

/**
 * Holds app-wide state. _instance is set in onCreate, so getInstance returns null before that
 * runs.
 */
public class VGameApplication extends Application {

    // The following line should be changed to include the correct property id.
    private static final String PROPERTY_ID = "UA-00000000-0";
    private static VGameApplication _instance = null;
    public static int GENERAL_TRACKER = 0;

    /**
     * Enum used to identify the tracker that needs to be used for tracking.
     *
     * A single tracker is usually enough for most purposes. In case you do need multiple trackers,
     * storing them all in Application object helps ensure that they are created only once per
     * application instance.
     */
    public enum TrackerName {
        APP_TRACKER, // Tracker used only in this app.
        GLOBAL_TRACKER, // Tracker used by all the apps from a company. eg: roll-up tracking.
        ECOMMERCE_TRACKER, // Tracker used by all ecommerce transactions from a company.
    }

    public HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
	
    /**
     * Synchronized so concurrent callers create at most one Tracker per name; later calls return
     * the cached one.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t;
            if (trackerId == TrackerName.APP_TRACKER) {
                t = analytics.newTracker(PROPERTY_ID);
            } else if (trackerId == TrackerName.GLOBAL_TRACKER) {
                t = analytics.newTracker(R.xml.global_tracker);
            } else {
                // ECOMMERCE_TRACKER and any other value end up here.
                t = analytics.newTracker(R.xml.ecomerce_tracker);
            }
            mTrackers.put(trackerId, t);

        }
        return mTrackers.get(trackerId);
    }

	/**
	 * @return current VGameApplication instance
	 */
	public static VGameApplication getInstance() {
		return _instance;
	}
	
    public ArrayList<Ads> lstAds;
    public ArrayList<Integer> currentAdsPosition;
    public View footerView;
    public int currentPosition = 1;
    public int probality = 0;
    public MsisdnGetter msisdnDectect;
    public String defaultPhoneNumber = "0900000001";
    public String registerPhoneNumber = "0900000002";

    public static String access_token;
    public static SharedPreferences sharedPreferences;

    @Override
    public void onCreate() {
        super.onCreate();
        _instance = this;

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        lstAds = new ArrayList<>();
        currentAdsPosition = new ArrayList<>();
        // Inflated once with no parent and shared by whoever reads footerView.
        footerView = layoutInflater.inflate(R.layout.footer, null);
        sharedPreferences = getSharedPreferences("myPref", Context.MODE_PRIVATE);
        // Loaded once at startup, and empty when no token is stored.
        access_token = sharedPreferences.getString("access_token", "");
    }

    /**
     * Re-reads the stored token after it changes. It needs onCreate to have set sharedPreferences
     * first.
     */
    public static void SetAccesToken(){
        access_token = sharedPreferences.getString("access_token", "");
    }

}
