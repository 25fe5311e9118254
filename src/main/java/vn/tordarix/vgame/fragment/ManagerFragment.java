/*
 * Hosts three titled tabs in a ViewPager under a PagerSlidingTabStrip, with the tab titles coming
 * from string resources and the pages built on demand by an inner FragmentPagerAdapter through the
 * child fragment manager. The tab opened first is read from the focus argument, so the fragment
 * must be created through getNewInstance, which stores both position and focus in its arguments.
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

public class ManagerFragment extends BaseFragment {
    public static final String KEY_POSITION = "position";
    public static final String KEY_FOCUS = "focus";

    private ViewPager viewPager;
    private PagerSlidingTabStrip tabs;
    /**
     * Tab titles; their count also sets the page count, which keeps tabs and pages in step.
     */
    private ArrayList<String> listTabs = new ArrayList<String>();

    private int focus;

    public static Fragment getNewInstance(int position, int focus) {
        Fragment fragment = new ManagerFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_POSITION, position);
        bundle.putInt(KEY_FOCUS, focus);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void initData(View view) {
        // getArguments is not null-checked, so a fragment created without arguments fails here.
        focus = getArguments().getInt(KEY_FOCUS);

        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        // Cleared first because the view, and so this method, can be built again for the same
        // fragment instance.
        listTabs.clear();
        listTabs.add(getString(R.string.favoriteH));
        listTabs.add(getString(R.string.damuaH));
        listTabs.add(getString(R.string.downloadedH));

        // Uses the child fragment manager so that the pages belong to this fragment, not to the
        // activity.
        FragmentPagerAdapter pagerAdapter = new CommonPagerAdapter(getChildFragmentManager());
        tabs.setIndicatorColor(getResources().getColor(R.color.indicator));
        viewPager.setAdapter(pagerAdapter);
        tabs.setViewPager(viewPager);
        // focus is a tab index, for example 2 opens the third tab.
        viewPager.setCurrentItem(focus);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_application, container, false);
        // Inflate the layout for this fragment
        initData(rootView);
        return rootView;
    }

    private class CommonPagerAdapter extends FragmentPagerAdapter {
        public CommonPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return listTabs.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            // Positions 1 and 2 create AppByTypeFragment with identical arguments; any position
            // other than 0, 1 or 2 returns null.
            switch (position) {
                case 0:
                    fragment = FavAppFragment.getNewInstance();
                    break;
                case 1:
                    fragment = AppByTypeFragment.getNewInstance(0, 5, 0,
                            getResources().getString(R.string.my_app));
                    break;
                case 2:
                    fragment = AppByTypeFragment.getNewInstance(0, 5, 0,
                            getResources().getString(R.string.my_app));
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return listTabs.size();
        }
    }

}
