/*
 * Shows a user profile in one of two layouts chosen by the "ismysefl" intent extra, which defaults
 * to true. For the user's own profile, initTabs builds tab titles from CONTENT_TABS_ID, and a
 * ViewPager with UserProfileFragmentPagerAdapter shows info, transaction history and friend list
 * fragments under a tab indicator bound to the pager. For another user, the friend id and name
 * extras are read, the decoded name becomes the action bar title, and a single UserInfoFragment is
 * added to FLFriend. initTabs must run before the adapter is attached because getCount and
 * getPageTitle read mListTabs.
 */
package vn.tordarix.vgame.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import vn.tordarix.vgame.R;
import vn.tordarix.vgame.configuration.Configuration;
import vn.tordarix.vgame.fragment.ListFriendsFragment;
import vn.tordarix.vgame.fragment.TransactionFragment;
import vn.tordarix.vgame.fragment.UserInfoFragment;
import vn.tordarix.vgame.indicator.TabPageIndicator;
import vn.tordarix.vgame.logcat.CLog;

public class UserProfile extends BaseActivity {
	private ProgressDialog progressDialog;
	private RelativeLayout lnMysefl, lnFriend;
	private FrameLayout FLFriend;
    private static final String KEY_MY_SEFL = "ismysefl";
    private static final String KEY_FRIEND_ID = "FRIEND_ID";
    private static final String KEY_FRIEND_NAME = "FRIEND_NAME";

    private String friend_name;
    /**
     * Stays 0 for the user's own profile, since only the other-user branch reads the extra.
     */
    private int friend_id = 0;					
    private boolean ismysefl;
    
	private FragmentPagerAdapter mFragmentPagerAdapter;
	private ViewPager mViewPager;
	private TabPageIndicator mTitlePageIndicator;
	private ArrayList<String> mListTabs;
	private ImageView ivCoverPicture;
    private static final String TAG =  UserProfile.class.getSimpleName();
	/**
	 * Order must match the positions handled in getItem: 0 info, 1 history, 2 friends.
	 */
	private static final int [] CONTENT_TABS_ID = { 
		R.string.user_info,
		R.string.history,
        R.string.friend
	};

	private void initTabs() {
		mListTabs = new ArrayList<String>();
		if (ismysefl) {
			for (int index = 0; index < CONTENT_TABS_ID.length; index++) {
				mListTabs.add(getResources().getString(CONTENT_TABS_ID[index]));
			}
		} else {		
			for (int index = 0; index < CONTENT_TABS_ID.length; index++) {
				if(index!=1||index!=2)
                mListTabs.add(getResources().getString(CONTENT_TABS_ID[index]));
			}
		}		
	}

    SharedPreferences sharedpreferences;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
        sharedpreferences = getSharedPreferences("myPref", Context.MODE_PRIVATE);
        // Display icon in top bar
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Intent intent = getIntent();
		if (intent != null) {
			// A missing extra means the user's own profile.
			ismysefl = intent.getBooleanExtra(KEY_MY_SEFL, true);	
			if(!ismysefl){
				friend_id = intent.getIntExtra(KEY_FRIEND_ID, 0);
                friend_name=intent.getStringExtra(KEY_FRIEND_NAME);
                // The name extra is encoded and is decoded before it becomes the title.
                setTitleActionBar(Configuration.decodeString(friend_name));
            }
		}		
		InitUI();
	}

	private void InitUI() {
		lnMysefl = (RelativeLayout) findViewById(R.id.lnMysefl);
		lnFriend = (RelativeLayout) findViewById(R.id.lnFriend);
		FLFriend = (FrameLayout) findViewById(R.id.FLFriend);
		if (ismysefl) {
			lnMysefl.setVisibility(View.VISIBLE);
			lnFriend.setVisibility(View.GONE);
			// Must come before the adapter is set, since the adapter's count and titles come from
			// mListTabs.
			initTabs();	
			mFragmentPagerAdapter = new UserProfileFragmentPagerAdapter(getSupportFragmentManager());
			mViewPager = (ViewPager) findViewById(R.id.viewPager);
			mTitlePageIndicator = (TabPageIndicator) findViewById(R.id.titleTabIndicator);
			// A limit of 2 keeps every page of the three alive whichever one is shown.
			mViewPager.setOffscreenPageLimit(2);
			mViewPager.setAdapter(mFragmentPagerAdapter);
			mTitlePageIndicator.setViewPager(mViewPager);
			

		} else {
			lnMysefl.setVisibility(View.GONE);
			lnFriend.setVisibility(View.VISIBLE);
			Fragment mFragment;
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			//Add Fragment
			mFragment = UserInfoFragment.getNewInstance(ismysefl, friend_id);
			fragmentTransaction.add(R.id.FLFriend, mFragment);
			fragmentTransaction.commit();		
		}				
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue;
		if (item.getItemId() == android.R.id.home) {
			 onBackPressed();
	         retValue= true;
	     } else {
	         retValue= super.onOptionsItemSelected(item);
	     }
		return retValue;
	}
	
	private class UserProfileFragmentPagerAdapter extends FragmentPagerAdapter {
		public UserProfileFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public Fragment getItem(int position) {
			Fragment mFragment = null;
			if(ismysefl){
			switch (position) {
            //Follow Adapter position 
			case 0: {
				mFragment = UserInfoFragment.getNewInstance(ismysefl, friend_id);				
				break;
			}
			case 1: {
				mFragment = TransactionFragment.getNewInstance();				
				break;
			}
			case 2:{
                mFragment=ListFriendsFragment.getNewInstance();
                break;
            }
			default:
				break;
			    }
			}
			else{
				switch (position) {
				case 0: {
					mFragment = UserInfoFragment.getNewInstance(ismysefl, friend_id);				
					break;
				}
				default:
					break;
				}
				}
			return mFragment;
		}
		@Override
		public CharSequence getPageTitle(int position) {
			CharSequence nRet;
			// An out-of-range position falls back to the first tab's title instead of throwing.
			if (position >= getCount()) {
				nRet = mListTabs.get(0);
			} else {
				CLog.d(TAG, "get title position:" + mListTabs.get(position));
				nRet = mListTabs.get(position);
			}
			return nRet;
		}

		/**
		 * An empty body skips FragmentPagerAdapter's detaching of the page's fragment, so pages
		 * leaving the offscreen range stay attached.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// pages are kept, never destroyed
		}

		@Override
		public int getCount() {
			// The page count equals the number of titles, so tabs and pages stay in step.
			return mListTabs.size();
		}
	}
}
