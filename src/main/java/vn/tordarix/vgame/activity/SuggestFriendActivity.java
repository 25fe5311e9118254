/*
 * Shows the user's friends as a paged list of people who can be suggested to one other friend,
 * whose id and encoded name arrive as intent extras. onCreate reads the extras, InitUI builds the
 * list, adapter and error views, Event installs the scroll listener, and InitData requests page 1.
 * LoadListData fetches a page and hands a non-null result to parserListFriendResult, which drops
 * the target friend, adds the items to the adapter and records the server's paging metadata. The
 * scroll listener reads that metadata and the isLoadingMore flag, which blocks further page
 * requests until a non-null response arrives.
 */
package vn.tordarix.vgame.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import tr.xip.errorview.ErrorView;
import tr.xip.errorview.RetryListener;

import vn.tordarix.vgame.R;
import vn.tordarix.vgame.adapter.SuggestFriendAdapter;
import vn.tordarix.vgame.configuration.APIConfig;
import vn.tordarix.vgame.configuration.Configuration;
import vn.tordarix.vgame.logcat.CLog;
import vn.tordarix.vgame.models.ListFriendData;
import vn.tordarix.vgame.models.ListFriendInfo;
import vn.tordarix.vgame.models.ListFriendResult;
import vn.tordarix.vgame.models.MetaObject;
import vn.tordarix.vgame.network.CUrl;

public class SuggestFriendActivity extends BaseActivity {
    private ProgressBar prbLoading;
    private RecyclerView rvListFriend;
    SharedPreferences sharedpreferences;
    private RelativeLayout error,main;
    private ErrorView errorView;
    private TextView txtsuggestto;
    private String suggesttoName;
    /**
     * ID_A holds the "FRIEND_ID" extra, or 0 when it is absent; it is passed to the adapter and
     * used to filter that friend out of each page.
     */
    private int ID_A, ID_B;
    private static final int perPage=Configuration.ITEM_PER_PAGE;
    private ArrayList<ListFriendInfo> listFriendInfos;
    private SuggestFriendAdapter adapter;
    private String TAG = SuggestFriendActivity.class.getSimpleName();
    /**
     * Starts true so no scroll can trigger a page load before the first response; it is cleared on
     * each non-null response and set again just before a next page is requested.
     */
    private boolean isLoadingMore = true;
    /**
     * Page number last reported by the server's metadata, not the page that was asked for; the
     * scroll listener requests currentPage + 1.
     */
    private int currentPage = 1;
    private int pageCount;
    private int totalCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggest_friend);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        if(intent!=null){
            suggesttoName=intent.getStringExtra("FRIEND_NAME");
            ID_A=intent.getIntExtra("FRIEND_ID",0);
        }
        // InitUI must run first: Event and InitData use rvListFriend and the adapter it creates,
        // and it decodes suggesttoName, so the extras must already be read.
        InitUI();
        Event();
        InitData();
    }

    private void InitData() {
        LoadListData(1,false);
    }

    /**
     * The currentPage parameter shadows the field and only goes into the URL; the field is updated
     * later from the response. With isContinue false the adapter is cleared so the page replaces
     * the list, with true it is appended.
     */
    private void LoadListData(int currentPage, final boolean isContinue) {
        sharedpreferences=getSharedPreferences("myPref", Context.MODE_PRIVATE);
        String access_token = VGameApplication.getInstance().access_token;
        String requestUrl = APIConfig.getListFrined(currentPage,perPage);
        if (!isContinue) {
            adapter.clear();
        }
        CLog.d(TAG, "Get all list friend url:" + requestUrl);
        prbLoading.setVisibility(View.VISIBLE);
        CUrl.get(SuggestFriendActivity.this,requestUrl, APIConfig.getCommonHeader(access_token), ListFriendResult.class, new CUrl.CUrlCallback<ListFriendResult>() {
            @Override
            public void onResponse(ListFriendResult result) {
                CLog.d(TAG, "get friend list response:" + result);
                // On a null result the error panel is shown with a retry that reloads page 1, and
                // isLoadingMore keeps its value.
                if(result != null) {
                    isLoadingMore = false;
                    main.setVisibility(View.VISIBLE);
                    error.setVisibility(View.GONE);
                    parserListFriendResult(result);
                }
                else {
                    main.setVisibility(View.GONE);
                    error.setVisibility(View.VISIBLE);
                    errorView.setOnRetryListener(new RetryListener() {
                        @Override
                        public void onRetry() {
                            main.setVisibility(View.VISIBLE);
                            error.setVisibility(View.GONE);
                            InitData();
                        }
                    });
                }
                // Runs after both branches, so the spinner is hidden whatever the result.
                prbLoading.setVisibility(View.GONE);
            }

        });
    }

    private void parserListFriendResult(ListFriendResult result){
        // Success needs both the flag and the status code; a response matching neither this nor
        // the login branch leaves the views as they are.
        if(result.success && result.statusCode == Configuration.REQUEST_SUCCESS) {
            if(result.data != null) {
                ListFriendData listFriendInfoData = result.data;
                // A page with no items replaces the list with a "no friends" message and hides the
                // retry button.
                if (listFriendInfoData.items.size()>0) {
                    // drop the friend the suggestion is made to
                    for(int i=0;i<listFriendInfoData.items.size();i++)
                    {
                        // Items whose friend_id equals ID_A are removed before adding; for example
                        // ids 5, 7, 9 with ID_A = 7 give the adapter 5 and 9.
                        if(listFriendInfoData.items.get(i).friend_id==ID_A)
                            listFriendInfoData.items.remove(i);
                    }
                    adapter.addAll(listFriendInfoData.items);
                } else {
                    main.setVisibility(View.GONE);
                    error.setVisibility(View.VISIBLE);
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
                            LoadListData(1,false);
                        }
                    });
                }
                // Metadata is stored for both the empty and non-empty case; for example
                // currentPage 2 and pageCount 3 let the next scroll to the end request page 3, and
                // at 3 of 3 no request is made.
                MetaObject meta = listFriendInfoData._meta;
                totalCount = meta.totalCount;
                currentPage = meta.currentPage;
                pageCount = meta.pageCount;
            }
        }else if(result.statusCode == Configuration.REQUIRE_LOGIN_CODE){
            // When login is required the retry button is relabelled and calls handleRelogin
            // instead of reloading.
            main.setVisibility(View.GONE);
            error.setVisibility(View.VISIBLE);
            errorView.setErrorSubtitle(getResources().getString(R.string.nologin));
            errorView.setErrorImageResource(R.drawable.icon_nologin);
            errorView.setRetryButtonText(getResources().getString(R.string.login));
            errorView.setOnRetryListener(new RetryListener() {
                @Override
                public void onRetry() {
                    handleRelogin();
                }
            });
        }
    }

    private void InitUI() {
        txtsuggestto=(TextView)findViewById(R.id.txtsuggestto);
        // The name extra is decoded before being appended to the "suggest to" label text.
        suggesttoName = Configuration.decodeString(suggesttoName);
        txtsuggestto.setText(getResources().getString(R.string.suggesto)+suggesttoName);
        rvListFriend=(RecyclerView)findViewById(R.id.rvListFriend);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        rvListFriend.setLayoutManager(linearLayoutManager);
        rvListFriend.setHasFixedSize(true);
        rvListFriend.setItemAnimator(new DefaultItemAnimator());
        prbLoading=(ProgressBar)findViewById(R.id.prbLoading);
        main=(RelativeLayout)findViewById(R.id.main);
        error=(RelativeLayout)findViewById(R.id.error);
        errorView = (ErrorView)findViewById(R.id.error_view);
        errorView.setRetryButtonText(R.string.retry);
        // Default retry listener; the null-result, empty-page and login branches each replace it
        // with their own.
        errorView.setOnRetryListener(new RetryListener() {
            @Override
            public void onRetry() {
                InitData();
            }
        });
        listFriendInfos = new ArrayList<>();
        // The adapter is built on listFriendInfos and also receives ID_A.
        adapter = new SuggestFriendAdapter(this,listFriendInfos, ID_A);
        rvListFriend.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRet;
        // The action bar home/up button behaves like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            bRet = true;
        } else {
            bRet = super.onOptionsItemSelected(item);
        }
        return bRet;
    }
    private void Event()
    {
        rvListFriend.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // load the next page once the list is scrolled to its end
                if (isReadyForPullEnd() && !isLoadingMore ) {
                    // Stops requesting once the server's current page reaches its page count.
                    if(currentPage < pageCount) {
                        isLoadingMore = true;
                        LoadListData(currentPage + 1, true);
                    }
                }
            }
        });
    }

    /**
     * True when the last attached child shows the adapter's last item and its bottom edge is at or
     * above the RecyclerView's bottom; for example with 20 items the last child must be at
     * position 19.
     */
    private boolean isReadyForPullEnd() {
        View lastVisibleChild = rvListFriend.getChildAt(rvListFriend.getChildCount() - 1);
        final int lastPosition = rvListFriend.getChildPosition(lastVisibleChild);
        return lastVisibleChild != null && lastPosition >= rvListFriend.getAdapter().getItemCount() - 1 &&
                rvListFriend.getChildAt(rvListFriend.getChildCount() - 1).getBottom() <= rvListFriend.getBottom();
    }

}
