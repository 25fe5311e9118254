package vn.tordarix.vgame.indicator;

import android.content.Context;
import android.util.AttributeSet;

import com.astuetz.PagerSlidingTabStrip;

/**
 * The tab strip over a ViewPager, titled by the pager adapter's page titles.
 */
public class TabPageIndicator extends PagerSlidingTabStrip {

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
