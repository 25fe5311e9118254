package vn.tordarix.vgame.fragment;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's fragments: the host activity and a context, set from onAttach to onDetach.
 */
public class BaseFragment extends Fragment {
    protected FragmentActivity mFragmentActivity;
    protected Context mContext;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mFragmentActivity = (FragmentActivity) activity;
        mContext = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mFragmentActivity = null;
        mContext = null;
    }
}
