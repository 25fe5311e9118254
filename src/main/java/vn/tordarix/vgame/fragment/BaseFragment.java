package vn.tordarix.vgame.fragment;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import tr.xip.errorview.ErrorView;
import vn.tordarix.vgame.R;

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

    /**
     * Sets errorView back to a connection error with its Retry button, whatever an empty page or a
     * 401 left on it.
     */
    protected void showConnectionError(ErrorView errorView) {
        errorView.setErrorSubtitle(getString(R.string.error_connect));
        errorView.setErrorImageResource(R.drawable.error_view_cloud);
        errorView.setRetryButtonText(R.string.retry);
        errorView.showRetryButton(true);
    }
}
