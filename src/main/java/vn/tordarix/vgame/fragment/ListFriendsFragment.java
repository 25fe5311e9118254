/*
 * Shows the signed-in user's friend list in a RecyclerView, fetched from the server ten rows per
 * page through CUrl with the app's access token. onCreateView builds the views, requests page 1,
 * then installs a scroll listener that asks for the next page when the last row is visible and the
 * server's paging data says more pages remain. Each response either appends rows to the adapter or
 * swaps the main panel for an ErrorView that shows a connection failure, an empty list or a login
 * prompt. isError records which panel is up so onResume can restore it. Accept/unfriend, login and
 * logout events arriving through EventBus reload page 1; the fragment is registered only between
 * onAttach and onDetach.
 */
package vn.tordarix.vgame.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import tr.xip.errorview.ErrorView;
import tr.xip.errorview.RetryListener;

import vn.tordarix.vgame.R;
import vn.tordarix.vgame.activity.BaseActivity;
import vn.tordarix.vgame.activity.VGameApplication;
import vn.tordarix.vgame.adapter.ListFriendAdapter;
import vn.tordarix.vgame.configuration.APIConfig;
import vn.tordarix.vgame.configuration.Configuration;
import vn.tordarix.vgame.event.AcceptOrUnfriendEvent;
import vn.tordarix.vgame.event.LoginSuccessEvent;
import vn.tordarix.vgame.event.LogoutEvent;
import vn.tordarix.vgame.logcat.CLog;
import vn.tordarix.vgame.models.ListFriendData;
import vn.tordarix.vgame.models.ListFriendInfo;
import vn.tordarix.vgame.models.ListFriendResult;
import vn.tordarix.vgame.models.MetaObject;
import vn.tordarix.vgame.network.CUrl;

public class ListFriendsFragment extends BaseFragment {
    private String TAG = ListFriendsFragment.class.getSimpleName();
    public static final String KEY_POSITION = "position";

    private RecyclerView rvListContact;
    private ListFriendAdapter adapter;

    private ArrayList<ListFriendInfo> listFriendInfos;

    /**
     * totalCount, currentPage and pageCount are overwritten from the _meta block of each
     * successful response with data; currentPage and pageCount decide whether scrolling may ask
     * for another page.
     */
    private int totalCount;
    private int pageCount;
    /**
     * Starts true so scrolling cannot request a page before the first response arrives. Only a
     * non-null response sets it back to false, so after a null response paging stays blocked until
     * a later request succeeds.
     */
    private boolean isLoadingMore = true;
    private int currentPage = 1;
    /**
     * Sent as the page size in every request URL.
     */
    private static final int perPage = 10;

    private RelativeLayout main;
    private RelativeLayout error;
    private ErrorView errorView;
    /**
     * Set whenever the error panel replaces the list and cleared on a good response; onResume
     * reads it to pick the visible panel.
     */
    private boolean isError = false;

    SharedPreferences sharedpreferences;

    ProgressBar prbLoading;


    /**
     * Stores pos in the arguments under KEY_POSITION.
     */
    public static Fragment getNewInstance(int pos) {
        Fragment fragment = new ListFriendsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_POSITION, pos);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static Fragment getNewInstance() {
        Fragment fragment = new ListFriendsFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_friend, container, false);
        // InitUI must run first, because LoadListData uses the adapter, the progress bar and the
        // panels that it creates.
        InitUI(view);
        InitData();
        Event();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        CLog.d(TAG, "(on resume)");

        // Reapplies the panel that the last response chose, so returning to the fragment does not
        // show an empty list over an error.
        if (isError) {
            main.setVisibility(View.GONE);
            error.setVisibility(View.VISIBLE);
        } else {
            main.setVisibility(View.VISIBLE);
            error.setVisibility(View.GONE);
        }
    }

    private void InitData() {
        LoadListData(1, false);
    }

    /**
     * page is the server's page number, starting at 1. When isContinue is false the adapter is
     * cleared first, so the result replaces the list; when it is true the rows are appended below
     * the rows already shown.
     */
    private void LoadListData(int page, final boolean isContinue) {
        sharedpreferences = mFragmentActivity.getSharedPreferences("myPref", Context.MODE_PRIVATE);
        String access_token = VGameApplication.getInstance().access_token;
        String url = APIConfig.getListFrined(page, perPage);
        if (!isContinue) {
            adapter.clear();
        }
        CLog.d(TAG, "Get all list friend url:" + url);
        // The spinner is hidden at the end of the callback on both the success and the failure
        // path, but not when the fragment is no longer added.
        prbLoading.setVisibility(View.VISIBLE);
        try {
            CUrl.get(mFragmentActivity,
                    url, APIConfig.getCommonHeader(access_token), ListFriendResult.class,
                    new CUrl.CUrlCallback<ListFriendResult>() {
                        @Override
                        public void onResponse(ListFriendResult result) {
                            CLog.d(TAG, "get friend list response:" + result);
                            // The user may have left the screen before the answer.
                            if (!isAdded()) {
                                return;
                            }
                            // Any non-null result first restores the list panel;
                            // parserListFriendResult may then switch back to the error panel for
                            // an empty list or a login error.
                            if (result != null) {
                                isLoadingMore = false;
                                isError = false;
                                main.setVisibility(View.VISIBLE);
                                error.setVisibility(View.GONE);
                                parserListFriendResult(result);
                            } else {
                                main.setVisibility(View.GONE);
                                error.setVisibility(View.VISIBLE);
                                isError = true;
                                // Replaces what an earlier empty list or 401 left on the panel.
                                showConnectionError(errorView);
                                // Retry reloads from page 1 and clears any rows already loaded.
                                errorView.setOnRetryListener(new RetryListener() {
                                    @Override
                                    public void onRetry() {
                                        CLog.d(TAG, "(on retry)");
                                        main.setVisibility(View.VISIBLE);
                                        error.setVisibility(View.GONE);
                                        LoadListData(1, false);
                                    }
                                });

                            }
                            prbLoading.setVisibility(View.GONE);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A response counts as success only when result.success is set and statusCode equals
     * REQUEST_SUCCESS. On success the items are appended and the paging fields are copied from
     * _meta. A failure with REQUIRE_LOGIN_CODE shows the login prompt, and any other failure code
     * leaves the screen unchanged.
     */
    private void parserListFriendResult(ListFriendResult result) {
        if (result.success && result.statusCode == Configuration.REQUEST_SUCCESS) {
            if (result.data != null) {
                ListFriendData listFriendData = result.data;
                // Any page with no items shows the empty-list panel, not only page 1; items is
                // dereferenced without a null check.
                if (listFriendData.items.size() > 0) {
                    isError = false;
                    adapter.addAll(listFriendData.items);
                } else {
                    main.setVisibility(View.GONE);
                    error.setVisibility(View.VISIBLE);
                    isError = true;
                    errorView.setErrorSubtitle(getResources().getString(R.string.nofriend));
                    errorView.setErrorImageResource(R.drawable.ic_empty_1);
                    // With the retry button hidden, the listener below does nothing until a later
                    // state shows the button again.
                    errorView.showRetryButton(false);
                    errorView.showTitle(false);
                    errorView.setOnRetryListener(new RetryListener() {
                        @Override
                        public void onRetry() {
                            CLog.d(TAG, "(on retry)");
                            main.setVisibility(View.VISIBLE);
                            error.setVisibility(View.GONE);
                            LoadListData(1, false);
                        }
                    });
                }

                // Example: if _meta reports currentPage 1 and pageCount 3, scrolling to the bottom
                // loads page 2 and then page 3, and stops once currentPage equals pageCount.
                MetaObject metaObject = listFriendData._meta;
                totalCount = metaObject.totalCount;
                currentPage = metaObject.currentPage;
                pageCount = metaObject.pageCount;
            }
        } else {
            if (result.statusCode == Configuration.REQUIRE_LOGIN_CODE) {
                main.setVisibility(View.GONE);
                error.setVisibility(View.VISIBLE);
                isError = true;
                errorView.setErrorSubtitle(mFragmentActivity.getResources().getString(R.string.nologin));
                errorView.setErrorImageResource(R.drawable.icon_nologin);
                // The retry button becomes a login button. The cast requires the host activity to
                // be a BaseActivity.
                errorView.setRetryButtonText(getResources().getString(R.string.login));
                // An earlier empty list hid the button.
                errorView.showRetryButton(true);
                errorView.setOnRetryListener(new RetryListener() {
                    @Override
                    public void onRetry() {
                        ((BaseActivity) mFragmentActivity).handleRelogin();
                    }
                });
            }
        }
    }

    private void InitUI(View view) {
        rvListContact = (RecyclerView) view.findViewById(R.id.rvListContact);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        rvListContact.setLayoutManager(layoutManager);
        // Fixed size lets RecyclerView skip relayout of itself when the adapter's contents change.
        rvListContact.setHasFixedSize(true);
        rvListContact.setItemAnimator(new DefaultItemAnimator());

        prbLoading = (ProgressBar) view.findViewById(R.id.prbLoading);
        main = (RelativeLayout) view.findViewById(R.id.main);
        error = (RelativeLayout) view.findViewById(R.id.error);
        errorView = (ErrorView) view.findViewById(R.id.error_view);
        // The login branch overwrites this label with the login text.
        errorView.setRetryButtonText(R.string.retry);


        // The adapter is built over this list; after this point the fragment changes rows only
        // through adapter.clear and addAll.
        listFriendInfos = new ArrayList<>();
        adapter = new ListFriendAdapter(mContext, listFriendInfos);
        rvListContact.setAdapter(adapter);
    }

    private void Event() {
        rvListContact.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // All three conditions must hold: the bottom is reached, no request is in flight,
                // and the server reported a later page.
                if (isReadyForPullEnd() && !isLoadingMore && currentPage < pageCount) {
                    // Set before the call so that the many scroll callbacks fired during one fling
                    // trigger only one request for the next page.
                    isLoadingMore = true;
                    LoadListData(currentPage + 1, true);
                }
            }
        });
    }

    /**
     * Returns true only when the last attached child is the adapter's last item and that child's
     * bottom edge is at or above the RecyclerView's bottom. The null check on lastView covers a
     * list with no children.
     */
    private boolean isReadyForPullEnd() {
        View lastView = rvListContact.getChildAt(rvListContact.getChildCount() - 1);
        int lastPosition = rvListContact.getChildPosition(lastView);
        if (lastView != null && lastPosition >= rvListContact.getAdapter().getItemCount() - 1) {
            // is last item in list

            int bottomListEdge = rvListContact.getChildAt(rvListContact.getChildCount() - 1).getBottom();

            int listBottom = rvListContact.getBottom();

            if (bottomListEdge <= listBottom) {
                // The scrolling view and its child are at its bottom
                return true;
            }
        }
        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // greenrobot EventBus delivers events to the public onEvent methods below by their
        // parameter type; registering here and unregistering in onDetach keeps delivery to the
        // attached period.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

    /**
     * InitData clears the adapter again and reloads page 1, so the list reflects the changed
     * friendships.
     */
    public void onEvent(AcceptOrUnfriendEvent event) {
        CLog.d(TAG, "event accpect success");
        adapter.clear();
        InitData();
    }

    /**
     * Reloads page 1 so the list matches the account that just logged in, and shows the main panel
     * in place of any login prompt.
     */
    public void onEvent(LoginSuccessEvent event) {
        main.setVisibility(View.VISIBLE);
        error.setVisibility(View.GONE);
        LoadListData(1, false);
    }

    /**
     * Reloads with whatever access token the application now holds; the response decides between
     * the list and the login prompt.
     */
    public void onEvent(LogoutEvent event) {
        main.setVisibility(View.VISIBLE);
        error.setVisibility(View.GONE);
        LoadListData(1, false);
    }
}
