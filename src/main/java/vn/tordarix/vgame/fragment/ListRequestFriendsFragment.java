/*
 * Lists incoming friend requests in a RecyclerView, fetched ten per page from the request-list
 * endpoint with the current access token and decoded as ListFriendResult. onCreateView creates the
 * views and adapter, loads page 1 and attaches a scroll listener that loads the next page once the
 * final row sits at the bottom and the server's meta data shows pages left. A response fills the
 * adapter or replaces the list with an ErrorView for a network failure, no pending requests or a
 * required login, recording that choice in isError for onResume. EventBus events for a friend
 * accepted from the search screen, login and logout clear the rows and fetch page 1 again.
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
import vn.tordarix.vgame.adapter.ListRequestFriendAdapter;
import vn.tordarix.vgame.configuration.APIConfig;
import vn.tordarix.vgame.configuration.Configuration;
import vn.tordarix.vgame.event.AcceptFromFindFriendEvent;
import vn.tordarix.vgame.event.LoginSuccessEvent;
import vn.tordarix.vgame.event.LogoutEvent;
import vn.tordarix.vgame.logcat.CLog;
import vn.tordarix.vgame.models.ListFriendData;
import vn.tordarix.vgame.models.ListFriendInfo;
import vn.tordarix.vgame.models.ListFriendResult;
import vn.tordarix.vgame.models.MetaObject;
import vn.tordarix.vgame.network.CUrl;

public class ListRequestFriendsFragment extends BaseFragment {
    private String TAG = ListRequestFriendsFragment.class.getSimpleName();
    public static final String KEY_POSITION = "position";

    private RecyclerView rvListRequestFriend;
    private ListRequestFriendAdapter adapter;

    private ArrayList<ListFriendInfo> listFriendInfos;

    /**
     * Paging state copied from the _meta of the most recent successful response; currentPage and
     * pageCount gate the next-page request.
     */
    private int totalCount;
    private int pageCount;
    /**
     * True until the first non-null response, so the scroll listener cannot fire a second request
     * before then; a null response leaves it true.
     */
    private boolean isLoadingMore = true;
    private int currentPage = 1;
    /**
     * Page size placed in every request URL.
     */
    private static final int perPage = 10;

    private RelativeLayout main;
    private RelativeLayout error;
    private ErrorView errorView;
    /**
     * Records whether the error panel is showing, for onResume to restore after the fragment
     * returns.
     */
    private boolean isError = false;

    SharedPreferences sharedpreferences;

    ProgressBar prbLoading;



    /**
     * Puts pos into the fragment arguments under KEY_POSITION.
     */
    public static Fragment getNewInstance(int pos) {
        Fragment fragment = new ListRequestFriendsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_POSITION, pos);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static Fragment getNewInstance() {
        Fragment fragment = new ListRequestFriendsFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_request_friends, container, false);
        // The views and adapter must exist before InitData starts the first request, and Event
        // needs the RecyclerView.
        InitUI(view);
        InitData();
        Event();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        CLog.d(TAG, "(on resume)");
        // Restores whichever panel the latest response chose.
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
     * A request with isContinue false clears the adapter first, so the result replaces the list; a
     * request with isContinue true adds the new page below the existing rows. The spinner is shown
     * until the callback runs.
     */
    private void LoadListData(int page, final boolean isContinue) {
        sharedpreferences = mFragmentActivity.getSharedPreferences("myPref", Context.MODE_PRIVATE);
        String access_token = VGameApplication.getInstance().access_token;
        String url = APIConfig.getRequestListFriend(page, perPage);
        if (!isContinue) {
            adapter.clear();
        }
        CLog.d(TAG, "Get all list friend url:" + url);
        prbLoading.setVisibility(View.VISIBLE);
        // Unlike the friend list, this call has no surrounding try block, so an exception thrown
        // while starting the request reaches the caller.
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
                        // A non-null result shows the list panel and clears the error flag before
                        // parsing, which may switch back to an error panel.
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
    }

    /**
     * Success needs both result.success and statusCode equal to REQUEST_SUCCESS, plus non-null
     * data. A failure carrying REQUIRE_LOGIN_CODE shows the login prompt; other failures change
     * nothing on screen.
     */
    private void parserListFriendResult(ListFriendResult result) {
        if (result.success && result.statusCode == Configuration.REQUEST_SUCCESS) {
            if (result.data != null) {
                ListFriendData listFriendData = result.data;
                // Any page that comes back empty, including a later page, swaps the list for the
                // no-request panel; a non-empty page is appended.
                if (listFriendData.items.size() > 0) {
                    main.setVisibility(View.VISIBLE);
                    error.setVisibility(View.GONE);
                    isError = false;
                    adapter.addAll(listFriendData.items);
                } else {
                    main.setVisibility(View.GONE);
                    error.setVisibility(View.VISIBLE);
                    isError = true;
                    errorView.setErrorSubtitle(getResources().getString(R.string.noRequestFriend));
                    errorView.setErrorImageResource(R.drawable.ic_empty_1);
                    // The retry button is hidden here and the title removed, so the empty state
                    // reads as a message, not a failure.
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
                // _meta is read without a null check. Example: if it says currentPage 2 and
                // pageCount 2, no further page is requested on scroll.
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
                errorView.setErrorSubtitle(getResources().getString(R.string.nologin));
                errorView.setErrorImageResource(R.drawable.icon_nologin);
                // The retry button is relabelled as a login button and reopened by handleRelogin,
                // which requires a BaseActivity host; it is shown again in case an empty result
                // hid it.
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
        rvListRequestFriend = (RecyclerView) view.findViewById(R.id.rvListRequestFriend);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        rvListRequestFriend.setLayoutManager(layoutManager);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size.
        rvListRequestFriend.setHasFixedSize(true);
        rvListRequestFriend.setItemAnimator(new DefaultItemAnimator());

        prbLoading = (ProgressBar) view.findViewById(R.id.prbLoading);

        main = (RelativeLayout) view.findViewById(R.id.main);
        error = (RelativeLayout) view.findViewById(R.id.error);
        errorView = (ErrorView) view.findViewById(R.id.error_view);

        // The adapter is backed by this list and the fragment adds or removes rows only through
        // the adapter.
        listFriendInfos = new ArrayList<>();
        adapter = new ListRequestFriendAdapter(mContext, listFriendInfos);
        rvListRequestFriend.setAdapter(adapter);
    }

    private void Event() {
        rvListRequestFriend.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // A new page is loaded only when the user has reached the bottom, no load is
                // pending and currentPage is below pageCount.
                if (isReadyForPullEnd() && !isLoadingMore && currentPage < pageCount) {
                    // Raised before loading so repeated scroll callbacks do not request the same
                    // page twice.
                    isLoadingMore = true;
                    LoadListData(currentPage + 1, true);
                }
            }
        });
    }

    /**
     * Reports true only when the last attached child is the adapter's final item and its bottom
     * edge does not pass the RecyclerView's bottom. When there are no children, or reading the
     * bottom edge throws, the exception is caught and the method returns false.
     */
    private boolean isReadyForPullEnd() {
        View lastView = rvListRequestFriend.getChildAt(rvListRequestFriend.getChildCount() - 1);
        int lastPosition = rvListRequestFriend.getChildPosition(lastView);
        if (lastPosition >= rvListRequestFriend.getAdapter().getItemCount() - 1) {
            // is last item in list
            try{
                int bottomListEdge = rvListRequestFriend.getChildAt(rvListRequestFriend.getChildCount() - 1).getBottom();

                int listBottom = rvListRequestFriend.getBottom();

                if (bottomListEdge <= listBottom) {
                    // The scrolling view and its child are at its bottom
                    return true;
                }
            }catch (Exception ex){

            }
        }
        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // greenrobot EventBus routes posted events to the onEvent methods below by parameter type
        // while the fragment is registered.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

    /**
     * A request accepted from the search screen changes this list, so page 1 is fetched again;
     * InitData also clears the adapter.
     */
    public void onEvent(AcceptFromFindFriendEvent event) {
        adapter.clear();
        InitData();
    }

    /**
     * Restores the list panel and reloads page 1 for the newly logged-in account.
     */
    public void onEvent(LoginSuccessEvent event) {
        main.setVisibility(View.VISIBLE);
        error.setVisibility(View.GONE);
        adapter.clear();
        LoadListData(1, false);
    }

    /**
     * Same reload on logout, using whatever token the application now holds; the server's answer
     * decides whether the login prompt reappears.
     */
    public void onEvent(LogoutEvent event) {
        main.setVisibility(View.VISIBLE);
        error.setVisibility(View.GONE);
        adapter.clear();
        LoadListData(1, false);
    }


}
