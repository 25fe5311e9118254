/*
 * Shows a swipeable pager of screenshot images, opening at a chosen position. The image URLs come
 * from the launching intent's "SCREENSHOT" string list, and the start position from "INDEX", which
 * defaults to 0. onCreate reads the extras, InitUI finds the ViewPager, and InitData attaches an
 * adapter that makes one ImageScreenShotFragment per URL.
 */
package vn.tordarix.vgame.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import java.util.ArrayList;

import vn.tordarix.vgame.R;
import vn.tordarix.vgame.fragment.ImageScreenShotFragment;

public class ScreenShortView extends ActionBarActivity {
    private ViewPager viewPager;
    private int index;
    /**
     * Replaced by the intent's list; the adapter reads it on every call.
     */
    private ArrayList<String> listUrlImg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_short_view);

        Intent intent = getIntent();
        if (intent != null) {
            index = intent.getIntExtra("INDEX", 0);
            listUrlImg = new ArrayList<>();
            listUrlImg = intent.getStringArrayListExtra("SCREENSHOT");
        }

        // InitUI must run first, because InitData uses the viewPager it assigns.
        InitUI();
        InitData();
    }

    private void InitData() {
        ImageFragmentAdapter fragmentAdapter = new ImageFragmentAdapter(getSupportFragmentManager());
        viewPager.setAdapter(fragmentAdapter);
        viewPager.setCurrentItem(index);
    }

    private void InitUI() {
        viewPager = (ViewPager) findViewById(R.id.viewPager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Serves one page per URL in listUrlImg, using the URL itself as the page title.
     */
    class ImageFragmentAdapter extends FragmentPagerAdapter {
        public ImageFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only for positions whose fragment the manager does
            // not already hold.
            return ImageScreenShotFragment.getNewInstance(listUrlImg.get(position));
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return listUrlImg.get(position);
        }

        @Override
        public int getCount() {
            return listUrlImg.size();
        }
    }
}
