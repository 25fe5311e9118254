/*
 * Rotates banner images for one ad type in an ImageView, loading each with Picasso and moving on
 * when a Handler timer fires. The type from the arguments picks a slice of the app-wide lstAds
 * list, bounded by two neighbouring entries of currentAdsPosition, and mAdsRunnable steps
 * currentPos through that slice and wraps around. onResume starts the cycle by setting isRotating
 * and running the runnable; onPause clears the flag and drops the pending post. The close button
 * only posts a CloseAdsEvent on the EventBus and leaves the removal to whoever listens.
 */
package vn.tordarix.vgame.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import vn.tordarix.vgame.R;
import vn.tordarix.vgame.activity.VGameApplication;
import vn.tordarix.vgame.configuration.Configuration;
import vn.tordarix.vgame.event.CloseAdsEvent;
import vn.tordarix.vgame.logcat.CLog;
import vn.tordarix.vgame.models.Ads;

public class AdsFragment extends BaseFragment {
    private static final String TAG = AdsFragment.class.getSimpleName();
    private static final String KEY_TYPE = "type";
    private int type;

    private ImageView ivAds;
    private ImageButton btnClose;
    /**
     * Bound to the looper of the thread that constructs the fragment; every rescheduled run of
     * mAdsRunnable is posted here.
     */
    private Handler mHandler = new Handler();
    /**
     * lhs is the first index of this type's slice of lstAds and rhs is the index just past its
     * end; currentPos moves between them.
     */
    private int lhs;
    private int rhs;
    private int currentPos;

    private boolean isRotating = false;

    public static Fragment getNewInstance(int type) {
        Fragment fragment = new AdsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_TYPE, type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        isRotating = true;
        mAdsRunnable.run();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ads, container, false);
        initUI(rootView);
        initData();
        return rootView;
    }

    private void initData() {
        // On a fresh fragment isRotating is still false here, so this call only clears pending
        // posts and the first image loads in onResume.
        mAdsRunnable.run();
    }


    @Override
    public void onPause() {
        super.onPause();
        isRotating = false;
        mHandler.removeCallbacks(mAdsRunnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mAdsRunnable = null;
    }

    private void initUI(View rootView) {
        ivAds = (ImageView) rootView.findViewById(R.id.ivAds);
        btnClose = (ImageButton) rootView.findViewById(R.id.btnClose);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new CloseAdsEvent());
            }
        });

        type = getArguments().getInt(KEY_TYPE);

        // Both bounds come from neighbouring entries, so type must be at least 1. For example, if
        // currentAdsPosition held 0, 3, 7 and type were 2, then lhs = 3 and rhs = 7, and the
        // rotation shows entries 3, 4, 5, 6 and then 3 again.
        lhs = VGameApplication.getInstance().currentAdsPosition.get(type - 1);
        rhs = VGameApplication.getInstance().currentAdsPosition.get(type);
        currentPos = lhs;
        CLog.d(TAG, "lhs:" + lhs + ", rhs:" + rhs + ", type:" + type);

        ivAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Ads ads = VGameApplication.getInstance().lstAds.get(currentPos);
            }
        });

    }

    private Runnable mAdsRunnable = new Runnable() {
        @Override
        public void run() {
            // Removing any queued run first keeps at most one pending post, even when run() is
            // called directly from onCreateView or onResume while a delayed run is still waiting.
            mHandler.removeCallbacks(mAdsRunnable);
            // Nothing is shown or rescheduled unless isRotating is set. onResume sets it and starts
            // the rotation; onPause clears it.
            if (isRotating) {
                Ads ads = VGameApplication.getInstance().lstAds.get(currentPos);
                // A null entry shows nothing, but the position still advances past it.
                if (ads != null) {
                    CLog.d(TAG, "current pos:" + currentPos + " " + ads.image);
                    Picasso.with(mFragmentActivity).load(ads.image).placeholder(R.drawable.banner)
                            .into(ivAds);
                }

                currentPos += 1;

                // rhs is exclusive, so reaching it wraps back to lhs before the next run.
                if (currentPos == rhs) {
                    currentPos = lhs;
                }

                //repeat it after 5 seconds
                mHandler.postDelayed(mAdsRunnable, Configuration.ADS_DELAY);
            }
        }
    };


}
