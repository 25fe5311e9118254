/*
 * Shows a paged chart list for the chart type and period passed in the fragment arguments,
 * requested together with the stored access token. onCreateView binds the views and adapter, reads
 * the arguments and attaches the scroll listener; loading starts in onResume, which clears the
 * list and reloads page 1 on every resume. Responses, live or else cached, go to
 * parseContentResult. It copies content_id into id, appends the items and updates paging from the
 * meta block, shows a no-data panel, or, for a login-required status, clears data, posts a
 * LogoutEvent and reloads.
 */
package vn.tordarix.vgame.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import tr.xip.errorview.ErrorView;
import tr.xip.errorview.RetryListener;

import vn.tordarix.vgame.R;
import vn.tordarix.vgame.activity.BaseActivity;
import vn.tordarix.vgame.activity.VGameApplication;
import vn.tordarix.vgame.adapter.ChartsByTypeAdapter;
import vn.tordarix.vgame.configuration.APIConfig;
import vn.tordarix.vgame.configuration.Configuration;
import vn.tordarix.vgame.event.LogoutEvent;
import vn.tordarix.vgame.logcat.CLog;
import vn.tordarix.vgame.models.Content;
import vn.tordarix.vgame.models.GetContentResult;
import vn.tordarix.vgame.network.NetworkHelpers;

public class ChartsbyTypeFragment extends BaseFragment {

    private static final String TAG = ChartsbyTypeFragment.class.getSimpleName();
    private RecyclerView rvCharts;
    ChartsByTypeAdapter adapter;
    private ArrayList<Content> listContent = new ArrayList<>();
    private int type;
    private int period;
    /**
     * pageCount stays 0 until the first successful response, so the scroll listener cannot load
     * more before that.
     */
    private int currentPage = 1, pageCount;
    /**
     * Starts true and is reset to false by every response, blocking overlapping next-page loads.
     */
    private boolean isLoadingMore = true;
    private ProgressBar prbLoading;
    private Button btnWeek, btnMonth;
    private LinearLayout lnfiller;
    public static final String KEY_TITLE = "title";
    public static final String KEY_POSITION = "position";
    private static final String KEY_TYPE = "type";
    private static final String KEY_PERIOD = "period";
    /**
     * The type and period constants are passed unchanged into the charts URL by LoadListData.
     */
    public static final int TYPE_TOP_NEW = 1;
    public static final int TYPE_MOST_DOWNLOAD = 2;
    public static final int TYPE_MOST_RATE = 3;
    public static final int PERIOD_WEEK = 7;
    public static final int PERIOD_MONTH = 30;
    private RelativeLayout main, error;
    private ErrorView errorView;

    /**
     * Stores both values in the arguments; onCreateView reads them back with getInt.
     */
    public static Fragment getNewInstance(int type, int period) {
        Fragment fragment = new ChartsbyTypeFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_TYPE, type);
        bundle.putInt(KEY_PERIOD, period);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chartsby_type, container, false);
        initUI(view);
        // The arguments are read here, before onResume triggers the first load that needs them.
        type = getArguments().getInt(KEY_TYPE);
        period = getArguments().getInt(KEY_PERIOD);
        Event();
        return view;
    }

    private void Event() {
        rvCharts.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Requests currentPage + 1 only when the list end is fully visible, no load is
                // pending and more pages exist; the flag is set first to stop duplicate requests.
                if (isReadyForPullEnd()&&!isLoadingMore&& currentPage < pageCount) {
                    isLoadingMore = true;
                    LoadListData(currentPage+1, true);
                }
            }
        });
    }

    /**
     * True only when the adapter's last item is a visible child whose bottom edge is at or above
     * the list's bottom; an exception during the check is printed and counts as false.
     */
    private boolean isReadyForPullEnd() {
        View lastView = rvCharts.getChildAt(rvCharts.getChildCount()-1);
        int lastPos = rvCharts.getChildPosition(lastView);
        try {
            if (lastPos >= rvCharts.getAdapter().getItemCount() - 1) {
                if (rvCharts.getChildAt(rvCharts.getChildCount()
                        - 1).getBottom() <= rvCharts.getBottom()) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume clears the list and refetches page 1, so returning to the tab always shows
        // fresh data.
        adapter.clear();
        InitData();
        main.setEnabled(true);
        error.setEnabled(false);
    }

    private void InitData() {

        LoadListData(1,false);
    }

    private void LoadListData(int page,final boolean isContinue) {
        // The token is read from the application's static field at call time, so a changed token
        // applies to the next request.
        String access_token = VGameApplication.access_token;

        String url = APIConfig.getChartsList(type, period, page, access_token);
        // A first-page load clears the adapter; continued loads append to it.
        if (!isContinue)
            adapter.clear();
        CLog.d(TAG, "Get all list charts url:" + url);
        prbLoading.setVisibility(View.VISIBLE);
        NetworkHelpers.get(mFragmentActivity, url, GetContentResult.class,
                new NetworkHelpers.CUrlCallback<GetContentResult>() {
                    @Override
                    public boolean onResponse(GetContentResult dataResult, GetContentResult dataCacheResult) {
                        isLoadingMore = false;
                        // Live data is preferred over the cached copy; with neither, only the
                        // error panel is shown.
                        if (dataResult != null) {
                            parseContentResult(dataResult);
                        } else if (dataCacheResult != null) {
                            parseContentResult(dataCacheResult);
                        } else {
                            main.setVisibility(View.GONE);
                            error.setVisibility(View.VISIBLE);
                        }
                        prbLoading.setVisibility(View.GONE);
                        return false;
                    }
                });
    }

    private void parseContentResult(GetContentResult contentResult) {
        // Any other status besides success and the login-required code leaves the views and paging
        // state unchanged.
        if (contentResult.success && contentResult.statusCode == Configuration.REQUEST_SUCCESS) {
            if (contentResult.data.items != null && contentResult.data.items.size() > 0) {
                main.setVisibility(View.VISIBLE);
                error.setVisibility(View.GONE);
                ArrayList<Content> lstContentResult = contentResult.data.items;
                // Use content_id as the item id when the server provides one
                for (int i = 0; i < lstContentResult.size(); i++) {
                    Content content = lstContentResult.get(i);
                    if (content.content_id != 0) {
                        content.id = content.content_id;
                    }
                    // The same object is written back in place, so the adapter receives the
                    // adjusted items.
                    lstContentResult.set(i, content);
                }
                adapter.addAll(lstContentResult);
            } else {
                main.setVisibility(View.GONE);
                error.setVisibility(View.VISIBLE);
                errorView.setErrorSubtitle(getResources().getString(R.string.nodata));
                errorView.setErrorImageResource(R.drawable.ic_empty_1);
                // This listener replaces the one set in initUI and stays in place afterwards; it
                // resets currentPage to 1 and reloads the first page.
                errorView.setOnRetryListener(new RetryListener() {
                    @Override
                    public void onRetry() {
                        currentPage = 1;
                        LoadListData(currentPage, false);
                    }
                });
            }
            // Paging values are taken from meta for every successful response, including an empty
            // one.
            pageCount = contentResult.data._meta.pageCount;
            currentPage = contentResult.data._meta.currentPage;
        } else if (contentResult.statusCode == Configuration.REQUIRE_LOGIN_CODE) {
            ((BaseActivity) mFragmentActivity).clearData();
            // For the login-required status the host activity is cast to BaseActivity and cleared
            // before the LogoutEvent is posted, then page 1 is requested again.
            EventBus.getDefault().post(new LogoutEvent());
            InitData();
        }
    }

    private void initUI(View rootview) {
        prbLoading = (ProgressBar) rootview.findViewById(R.id.prbLoading);
        rvCharts = (RecyclerView) rootview.findViewById(R.id.rvCharts);
        main = (RelativeLayout) rootview.findViewById(R.id.main);
        error = (RelativeLayout) rootview.findViewById(R.id.error);
        errorView = (ErrorView) rootview.findViewById(R.id.error_view);
        errorView.setRetryButtonText(R.string.retry);
        // The error panel starts hidden; the retry listener below shows the list again and reloads
        // page 1.
        error.setVisibility(View.GONE);
        errorView.setOnRetryListener(new RetryListener() {
            @Override
            public void onRetry() {
                main.setVisibility(View.VISIBLE);
                error.setVisibility(View.GONE);
                InitData();
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        rvCharts.setLayoutManager(layoutManager);
        rvCharts.setHasFixedSize(true);
        rvCharts.setItemAnimator(new DefaultItemAnimator());
        // The adapter wraps listContent, and all clears and appends go through the adapter.
        adapter = new ChartsByTypeAdapter(mFragmentActivity, listContent);
        rvCharts.setAdapter(adapter);
    }
}
