/*
 * Hosts four friend-related pages (friend list, received requests, sent requests and user search)
 * in a ViewPager linked to a PagerSlidingTabStrip. The tab title list sets both the page count and
 * each title, and CommonPagerAdapter builds a new child fragment for each index. The page shown
 * first comes from the KEY_FOCUS argument.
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

public class FriendManagerFragment extends BaseFragment {

  private String TAG = FriendManagerFragment.class.getSimpleName();
  private PagerSlidingTabStrip tabs;
  private ViewPager viewPager;
  private ArrayList<String> listTab;
  public static final String KEY_POSITION = "position";
  public static final String KEY_FOCUS = "focus";
  private int focus;

  /**
   * focus selects the first page shown and should fall in 0–3 to match the four tabs.
   */
  public static Fragment getNewInstance(int pos, int focus) {
    Fragment fragment = new FriendManagerFragment();

    Bundle b = new Bundle();
    b.putInt(KEY_POSITION, pos);
    b.putInt(KEY_FOCUS, focus);
    fragment.setArguments(b);

    return fragment;
  }

  public FriendManagerFragment() {
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_friend_manager, container, false);
    InitUI(view);
    InitData();
    return view;
  }

  private void InitData() {
    // Needs arguments to be set, as getNewInstance does; the no-argument constructor alone leaves
    // getArguments() null.
    focus = getArguments().getInt(KEY_FOCUS);
    listTab = new ArrayList<String>();
    listTab.add(getString(R.string.friendlist));
    listTab.add(getString(R.string.DuocMoiKetBan));
    listTab.add(getString(R.string.MoiKetBan));
    listTab.add(getString(R.string.TimBanMoi));

    // Uses the child fragment manager so the tab fragments belong to this fragment rather than to
    // the activity.
    final FragmentPagerAdapter pagerAdapter = new CommonPagerAdapter(getChildFragmentManager());
    tabs.setIndicatorColor(getResources().getColor(R.color.indicator));
    viewPager.setAdapter(pagerAdapter);
    // Linked after the adapter is set, because the strip builds its tabs from the pager's adapter
    // and titles.
    tabs.setViewPager(viewPager);
    viewPager.setCurrentItem(focus);
  }

  private void InitUI(View view) {
    tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
    viewPager = (ViewPager) view.findViewById(R.id.viewPager);
  }

  private class CommonPagerAdapter extends FragmentPagerAdapter {

    public CommonPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override public CharSequence getPageTitle(int position) {

      return listTab.get(position);
    }

    /**
     * The index order must match listTab; an index outside 0–3 returns null.
     */
    @Override public Fragment getItem(int position) {
      Fragment fragment = null;

      switch (position) {

        case 0:
          fragment = ListFriendsFragment.getNewInstance();
          break;
        case 1:
          fragment = ListRequestFriendsFragment.getNewInstance();
          break;
        case 2:
          fragment = RequestByMeFragment.getNewInstance();
          break;
        case 3:
          fragment = FindFriendFragment.getNewInstance();
          break;
      }

      return fragment;
    }

    /**
     * Tied to listTab, so adding a title without a matching case in getItem would give that page a
     * null fragment.
     */
    @Override public int getCount() {

      return listTab.size();
    }
  }
}
