/*
 * Shows a paged list of requests fetched from APIConfig.getRequestByMe, ten per page, in a
 * RecyclerView backed by RequestByMeAdapter. A page-1 load clears the adapter first, and scrolling
 * to the bottom appends the next page while currentPage is below pageCount and no load is in
 * progress. One main/error panel pair covers three states: a connection failure, an empty list and
 * login required. While attached, reject, login and logout events arrive through EventBus and
 * reload the list from page 1.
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
import vn.tordarix.vgame.adapter.RequestByMeAdapter;
import vn.tordarix.vgame.configuration.APIConfig;
import vn.tordarix.vgame.configuration.Configuration;
import vn.tordarix.vgame.event.LoginSuccessEvent;
import vn.tordarix.vgame.event.LogoutEvent;
import vn.tordarix.vgame.event.RejectRequestByMeEvent;
import vn.tordarix.vgame.logcat.CLog;
import vn.tordarix.vgame.models.ListFriendData;
import vn.tordarix.vgame.models.ListFriendInfo;
import vn.tordarix.vgame.models.ListFriendResult;
import vn.tordarix.vgame.models.MetaObject;
import vn.tordarix.vgame.network.CUrl;

public class RequestByMeFragment extends BaseFragment {
    private String TAG = RequestByMeFragment.class.getSimpleName();

    public static final String KEY_POSITION = "position";
    private RecyclerView rvListRequestByMe;
    private RequestByMeAdapter adapter;
    private ArrayList<ListFriendInfo> listFriendInfos;
    ProgressBar prbLoading;
    SharedPreferences sharedpreferences;
    /**
     * Starts true so that scrolling cannot request page 2 before the first answer. Any non-null
     * response clears it, and it is set again before each next-page load.
     */
    private boolean isLoadingMore = true;
    /**
     * currentPage, pageCount and totalCount are copied from the response's _meta; the scroll
     * listener compares currentPage against pageCount.
     */
    private int currentPage = 1;
    private static final int perPage = 10;
    private int pageCount;
    private int totalCount;

    private RelativeLayout main;
    private RelativeLayout error;
    private ErrorView errorView;

    private boolean isError = false;

    public static Fragment getNewInstance(int pos){
        Fragment fragment = new RequestByMeFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_POSITION, pos);
        fragment.setArguments(bundle);

        return fragment;
    }

    public static Fragment getNewInstance(){
        Fragment fragment = new RequestByMeFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_request_by_me, container, false);
        // InitUI has to run first, because it creates the adapter that LoadListData clears and the
        // list view that Event attaches its listener to.
        InitUI(view);
        InitData();
        Event();

        return view;
    }

    private void InitData(){
        LoadListData(1,false);
    }

    /**
     * Pages count from 1. When isContinue is false the adapter is cleared first, so the new page
     * replaces the list instead of being appended to it.
     */
    private void LoadListData(int page,boolean isContinue){
        sharedpreferences = mFragmentActivity.getSharedPreferences("myPref", Context.MODE_PRIVATE);
        String access_token = VGameApplication.getInstance().access_token;
        String url = APIConfig.getRequestByMe(page, perPage);
        if(!isContinue)
        {
            adapter.clear();
        }

        CLog.d(TAG, "Get all list friend url:" + url);

        prbLoading.setVisibility(View.VISIBLE);

        CUrl.get(mFragmentActivity, url, APIConfig.getCommonHeader(access_token), ListFriendResult.class, new CUrl.CUrlCallback<ListFriendResult>() {
            @Override
            public void onResponse(ListFriendResult result) {
                CLog.d(TAG, "get friend list response:" + result);
                // The user may have left the screen before the answer.
                if (!isAdded()) {
                    return;
                }

                // A non-null result allows further paging and restores the main panel before
                // parsing, and parsing may switch back to the error panel.
                if(result != null) {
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
     * Only a successful response updates the paging counters, and it needs a non-null _meta
     * whenever data is present. An empty page shows the no-friend panel with no title and no retry
     * button.
     */
    private void parserListFriendResult(ListFriendResult result) {
        if(result.success && result.statusCode == Configuration.REQUEST_SUCCESS) {

            if(result.data != null) {
                ListFriendData listFriendData = result.data;
                if(listFriendData.items.size() > 0) {
                    isError = false;
                    adapter.addAll(listFriendData.items);
                } else {
                    main.setVisibility(View.GONE);
                    error.setVisibility(View.VISIBLE);
                    isError = true;
                    errorView.setErrorSubtitle(getResources().getString(R.string.nofriend));
                    errorView.setErrorImageResource(R.drawable.ic_empty_1);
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

                // For example, _meta with currentPage 2 and pageCount 3 lets one more scroll load
                // page 3.
                MetaObject metaObject = listFriendData._meta;
                totalCount = metaObject.totalCount;
                currentPage = metaObject.currentPage;
                pageCount = metaObject.pageCount;
            }

        } else if(result.statusCode == Configuration.REQUIRE_LOGIN_CODE){
            main.setVisibility(View.GONE);
            error.setVisibility(View.VISIBLE);
            isError = true;
            errorView.setErrorSubtitle(getResources().getString(R.string.nologin));
            errorView.setErrorImageResource(R.drawable.icon_nologin);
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

    private void InitUI(View view) {
        rvListRequestByMe=(RecyclerView)view.findViewById(R.id.rvListRequestByMe);
        LinearLayoutManager layoutManager=new LinearLayoutManager(getActivity());
        rvListRequestByMe.setLayoutManager(layoutManager);
        rvListRequestByMe.setHasFixedSize(true);
        rvListRequestByMe.setItemAnimator(new DefaultItemAnimator());

        prbLoading = (ProgressBar)view.findViewById(R.id.prbLoading);

        main = (RelativeLayout) view.findViewById(R.id.main);
        error = (RelativeLayout) view.findViewById(R.id.error);
        errorView = (ErrorView) view.findViewById(R.id.error_view);
        errorView.setRetryButtonText(R.string.retry);

        listFriendInfos = new ArrayList<>();

        adapter = new RequestByMeAdapter(mContext, listFriendInfos);
        rvListRequestByMe.setAdapter(adapter);
    }

    private void Event() {
        // Fires on every scroll but loads at most one page at a time. For example, with
        // currentPage 1 and pageCount 3 it loads page 2 with isContinue true, which appends to the
        // list.
        rvListRequestByMe.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if(isReadyForPullEnd()){
                    if (!isLoadingMore) {
                        if(currentPage < pageCount)
                        {
                            isLoadingMore = true;
                            LoadListData(currentPage + 1, true);
                        }
                    }
                }
            }
        });
    }
    /**
     * True when the last laid-out child is the adapter's last item and its bottom is at or above
     * the list's bottom edge. An exception inside the try is logged and counts as false.
     */
    private boolean isReadyForPullEnd(){

        View lastView = rvListRequestByMe.getChildAt(rvListRequestByMe.getChildCount() - 1);
        int lastPosition = rvListRequestByMe.getChildPosition(lastView);

        try{
            return lastPosition >= rvListRequestByMe.getAdapter().getItemCount()
                    - 1 && rvListRequestByMe.getChildAt(rvListRequestByMe.getChildCount() - 1).getBottom() <= rvListRequestByMe.getBottom();
        } catch (Exception e){
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

    /**
     * After a reject, the list is emptied and reloaded from page 1.
     */
    public void onEvent(RejectRequestByMeEvent event){
        CLog.d(TAG, "event accpect success");
        adapter.clear();
        InitData();
    }

    /**
     * Both login and logout restore the main panel and reload page 1, so the list follows the
     * current token.
     */
    public void onEvent(LoginSuccessEvent event){
        main.setVisibility(View.VISIBLE);
        error.setVisibility(View.GONE);
        LoadListData(1, false);
    }

    public void onEvent(LogoutEvent event){
        main.setVisibility(View.VISIBLE);
        error.setVisibility(View.GONE);
        LoadListData(1, false);
    }
}
