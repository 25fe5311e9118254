/*
 * Shows one content item in three swipeable tabs (details, comments and send-gift), each a
 * fragment built for the same content id. The id, plus a name and price for the gift tab, comes
 * from intent extras written by getNewInstanceBundle. When the activity is opened with a data URI,
 * the id comes from the link instead, through a chain of parsers that stops at the first non-zero
 * result. onCreate must run InitUI before InitData, because InitData binds the adapter to the
 * views found there. The adapter reads content_id, content_name and content_price when it builds
 * each fragment, so they are set before setAdapter.
 */
package vn.tordarix.vgame.activity;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;

import java.util.ArrayList;

import vn.tordarix.vgame.R;
import vn.tordarix.vgame.fragment.CommentFragment;
import vn.tordarix.vgame.fragment.DetailFragment;
import vn.tordarix.vgame.fragment.SendGiftFragment;
import vn.tordarix.vgame.helpers.Utils;
import vn.tordarix.vgame.indicator.TabPageIndicator;
import vn.tordarix.vgame.logcat.CLog;
import vn.tordarix.vgame.models.ListContentItemInfo;
import vn.tordarix.vgame.models.MyAppInfo;

public class DetailAppItalledActivity extends BaseActivity {

    private static final String TAG = DetailAppItalledActivity.class.getSimpleName();
    private static final String KEY_DETAIL_APP = "detail_app";
    private static final String KEY_CONTENT_ID = "content_id";
    private static final String KEY_CONTENT_NAME = "content_name";
    private static final String KEY_CONTENT_PRICE = "content_price";
    private static final String KEY_POSITION = "position";
    private static final String KEY_APP_PRICE = "appPrice";

    public static int POSITION = 0;
    public static MyAppInfo myAppInfo;
    public static ListContentItemInfo contentInfo;
    /**
     * Static, so it holds the choice of whichever parcelable factory ran last, across all
     * instances: 0 for a ListContentItemInfo and 1 for a MyAppInfo. The int overloads leave it
     * unchanged.
     */
    public static int checkBundle;
    private TabPageIndicator indicator;
    private PagerSlidingTabStrip tabs;
    private ViewPager viewPager;
    private int content_id;
    private String content_name;
    private double content_price;
    private ArrayList<String> listTab;

    /**
     * Stores the item as a parcelable under KEY_DETAIL_APP. InitData reads only the id, name and
     * price keys.
     */
    public static Bundle getNewInstanceBundle(ListContentItemInfo contentItemInfo) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_DETAIL_APP, contentItemInfo);
        checkBundle = 0;
        return bundle;
    }

    public static Bundle getNewInstanceBundle(MyAppInfo myAppInfo) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_DETAIL_APP, myAppInfo);
        checkBundle = 1;
        return bundle;
    }
    /**
     * With only the id set, the Bundle lookups in InitData give a null name and a price of 0.0 for
     * the send-gift tab.
     */
    public static Bundle getNewInstanceBundle(int content_id) {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_CONTENT_ID, content_id);
        return bundle;
    }

    public static Bundle getNewInstanceBundle(int content_id, String content_name, double content_price) {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_CONTENT_ID, content_id);
        bundle.putString(KEY_CONTENT_NAME, content_name);
        bundle.putDouble(KEY_CONTENT_PRICE, content_price);
        return bundle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_app_italled);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        InitUI();
        InitData();
    }

    private void InitData() {
        // The title order must match the positions handled in LessonFragmentAdapter.getItem. The
        // list size is also the page count.
        listTab = new ArrayList<>();
        listTab.add(getString(R.string.details));
        listTab.add(getString(R.string.comment));
        listTab.add(getString(R.string.sendgift));

        Uri data = getIntent().getData();
        // Without a data URI, the activity expects extras from one of the int getNewInstanceBundle
        // overloads.
        if (data == null) {
            content_id = getIntent().getExtras().getInt(KEY_CONTENT_ID);
            content_name = getIntent().getExtras().getString(KEY_CONTENT_NAME);
            content_price = getIntent().getExtras().getDouble(KEY_CONTENT_PRICE);
        } else {
            // Opened from a link: resolve the content id from the URL
            String url = data.toString();
            CLog.d(TAG, "url:" + url);

            // The id is first taken from the last path piece. For a URL ending in .../1234/ the
            // split ends in "1234", because Java's split drops trailing empty strings, so
            // content_id becomes 1234.
            String[] spitStrings = url.split("/");

            try {
                if (spitStrings.length > 0) {
                    content_id = Integer.parseInt(spitStrings[spitStrings.length - 1]);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                content_id = 0;
            }

            // Each Utils parser runs only while the id is still 0, so the first one to find an id
            // wins. If all of them return 0, the fragments are built with id 0.
            if (content_id == 0)
                content_id = Utils.findContentIdbyPattern(url);
            if (content_id == 0) {
                content_id = Utils.findContentIdbyPC(url);
            }
            if (content_id == 0)
                content_id = Utils.findContentIdbyDownloadLink(url);
        }
        CLog.d(TAG, "content id: " + content_id);

        FragmentPagerAdapter pagerAdapter = new LessonFragmentAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // A limit of 2 around any of the three pages keeps every page within the offscreen range.
        viewPager.setOffscreenPageLimit(2);
        tabs.setIndicatorColor(getResources().getColor(R.color.indicator));
        tabs.setViewPager(viewPager);
    }

    private void InitUI() {
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
    }

    class LessonFragmentAdapter extends FragmentPagerAdapter {

        public LessonFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Positions outside 0 to 2 return null. The page count taken from listTab keeps the pager
         * within 0 to 2.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = DetailFragment.getNewInstance(content_id);
                    break;
                case 1:
                    fragment = CommentFragment.getNewInstance(content_id);
                    break;
                case 2:
                    fragment = SendGiftFragment.getNewInstance(content_id, content_name, content_price);
                    break;
            }
            return fragment;
        }

        /**
         * Left empty, so the base class's handling of a page leaving the offscreen range does not
         * run.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return listTab.get(position);
        }

        @Override
        public int getCount() {
            return listTab.size();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button performs a back press, and the item is still passed on to the base class
        // afterwards.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
