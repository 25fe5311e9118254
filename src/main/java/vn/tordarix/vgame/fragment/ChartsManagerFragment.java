/*
 * Hosts five chart tabs in a ViewPager under a sliding tab strip. onCreateView binds the two
 * views, then InitData builds the tab titles and attaches a pager adapter that uses the child
 * fragment manager. The adapter's getItem maps each tab position to a ChartsbyTypeFragment with a
 * chart type and a period. The title list and the adapter stay in step because getCount returns
 * the list size and getItem covers positions 0 to 4.
 */
package vn.tordarix.vgame.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;

import java.util.ArrayList;

import vn.tordarix.vgame.R;

public class ChartsManagerFragment extends Fragment {
    private ViewPager viewPager;
    private PagerSlidingTabStrip tabs;
    private ArrayList<String> listTab;
    public static final String KEY_TITLE = "title";
    public static final String KEY_POSITION = "position";
    private static final String KEY_TYPE = "type";

    private static final String KEY_PERIOD = "period";

    public static Fragment getNewInstance() {
        Fragment fragment = new ChartsManagerFragment();
        return fragment;
    }

    public static Fragment getNewInstance(int position) {
        Fragment fragment = new ChartsManagerFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_POSITION, position);
        fragment.setArguments(bundle);
        return fragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_charts, container, false);
        InitUI(view);
        InitData();
        return view;
    }
    private void InitUI(View view){
        tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
    }
    private void InitData(){
        listTab = new ArrayList<>();
        // The order of these titles must match the switch cases in getItem, because getPageTitle
        // indexes this list by the same position.
        listTab.add(getString(R.string.topdownload));
        listTab.add(getString(R.string.topnewbyweek));
        listTab.add(getString(R.string.topnewbymonth));
        listTab.add(getString(R.string.topratebyweek));
        listTab.add(getString(R.string.topratebymonth));
        // The child fragment manager is used because the pages are fragments nested inside this
        // fragment.
        FragmentPagerAdapter adapter = new CommonPagerAdapter(getChildFragmentManager());
        tabs.setIndicatorColor(getResources().getColor(R.color.indicator));
        viewPager.setAdapter(adapter);
        // Keeps up to two pages on each side of the current tab alive instead of recreating them.
        viewPager.setOffscreenPageLimit(2);
        tabs.setViewPager(viewPager);
    }

    private class CommonPagerAdapter extends FragmentPagerAdapter {

        public CommonPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return listTab.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            // A position outside 0–4 returns null; getCount limits positions to the five titles in
            // listTab.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    // The most-downloaded tab passes period 0 rather than one of the period
                    // constants.
                    fragment = ChartsbyTypeFragment.getNewInstance(ChartsbyTypeFragment.TYPE_MOST_DOWNLOAD,0);
                    break;
                case 1:
                    fragment = ChartsbyTypeFragment.getNewInstance(ChartsbyTypeFragment.TYPE_TOP_NEW,ChartsbyTypeFragment.PERIOD_WEEK);
                    break;
                case 2:
                    fragment = ChartsbyTypeFragment.getNewInstance(ChartsbyTypeFragment.TYPE_TOP_NEW,ChartsbyTypeFragment.PERIOD_MONTH);
                    break;
                case 3:
                    fragment = ChartsbyTypeFragment.getNewInstance(ChartsbyTypeFragment.TYPE_MOST_RATE,ChartsbyTypeFragment.PERIOD_WEEK);
                    break;
                case 4:
                    fragment = ChartsbyTypeFragment.getNewInstance(ChartsbyTypeFragment.TYPE_MOST_RATE,ChartsbyTypeFragment.PERIOD_MONTH);
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {

            return listTab.size();
        }

        /**
         * The body is empty and does not call the superclass, so page fragments are not removed
         * when scrolled away.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

    }

}
