/*
 * Shows the signed-in user's apps in a RecyclerView and loads them from the server one page at a
 * time. onResume builds a new empty list and adapter and asks for page 1. The scroll listener set
 * up in Event asks for the next page when the last row is fully on screen, no request is pending,
 * and fewer rows are shown than the server's totalCount. Each answer goes from LoadListData's
 * callback into parserContentResult. That method appends rows through the adapter and copies the
 * paging metadata into fields that the scroll listener reads. A null answer, a page with no items
 * or a login-required status replaces the list panel with an ErrorView that has its own retry
 * action.
 */
package vn.tordarix.vgame.fragment;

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

import java.util.ArrayList;

import tr.xip.errorview.ErrorView;
import tr.xip.errorview.RetryListener;

import vn.tordarix.vgame.R;
import vn.tordarix.vgame.activity.BaseActivity;
import vn.tordarix.vgame.activity.VGameApplication;
import vn.tordarix.vgame.adapter.MyAppAdapter;
import vn.tordarix.vgame.configuration.APIConfig;
import vn.tordarix.vgame.configuration.Configuration;
import vn.tordarix.vgame.logcat.CLog;
import vn.tordarix.vgame.models.MetaObject;
import vn.tordarix.vgame.models.MyAppData;
import vn.tordarix.vgame.models.MyAppInfo;
import vn.tordarix.vgame.models.MyAppResult;
import vn.tordarix.vgame.network.CUrl;

public class MyAppFragment extends BaseFragment {
    private static final String TAG=MyAppFragment.class.getSimpleName();

    private ArrayList<MyAppInfo> listMyApp;
    private RecyclerView lstMyApp;
    private MyAppAdapter adapter;

    private RelativeLayout main;
    private RelativeLayout error;
    ProgressBar prbLoading;
    SharedPreferences sharedpreferences;

    private ErrorView errorView;

    /**
     * Starts true so the scroll listener cannot request a page before the first load has answered.
     * Each answer clears it.
     */
    private boolean isLoadingMore = true;

    /**
     * Total item count reported by the server. It stays 0 until the first successful answer, so
     * the listener's count < totalCount test blocks paging until then.
     */
    private int totalCount;
    /**
     * Used for the first request, then replaced by the server's perPage after each successful
     * answer. Later page numbers therefore follow the server's page size.
     */
    private int perPage=Configuration.ITEM_PER_PAGE;
    /**
     * Overwritten from the metadata and reset to 1 by the retry action. The scroll listener works
     * out its page from the adapter's item count, not from this field.
     */
    private int currentPage=1;
    private int pageCount;

    /**
     * Takes no arguments and passes none to the fragment, which gets all its content from the
     * network in onResume.
     */
    public static Fragment getNewInstance(){
        Fragment fragment=new MyAppFragment();
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_my_app,container,false);
        InitUI(view);
        Event();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs every time the fragment comes back to the foreground. It restores the list panel in
        // case an error was showing, then reloads from page 1.
        main.setVisibility(View.VISIBLE);
        error.setVisibility(View.GONE);

        InitData();
    }

    private void InitUI(View view) {
        lstMyApp= (RecyclerView) view.findViewById(R.id.lstMyApp);
        LinearLayoutManager layoutManager=new LinearLayoutManager(getActivity());
        lstMyApp.setLayoutManager(layoutManager);
        lstMyApp.setHasFixedSize(true);
        lstMyApp.setItemAnimator(new DefaultItemAnimator());

        prbLoading= (ProgressBar) view.findViewById(R.id.prbLoading);
        main= (RelativeLayout) view.findViewById(R.id.main);
        error= (RelativeLayout) view.findViewById(R.id.error);
        errorView= (ErrorView) view.findViewById(R.id.error_view);
        // The login-required branch of parserContentResult later changes this label to the login
        // text, and nothing here sets it back.
        errorView.setRetryButtonText(R.string.retry);
    }

    private void InitData() {
        // A new list on each resume, so rows from an earlier visit are dropped. The adapter
        // created below wraps this list, and parserContentResult adds rows through that adapter.
        listMyApp=new ArrayList<>();

        LoadListData(1);

        adapter=new MyAppAdapter(mContext,listMyApp);
        lstMyApp.setAdapter(adapter);
    }

    public void Event(){
        lstMyApp.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // All three tests must pass: the list is scrolled to its end, no request is in
                // flight, and rows remain on the server. Setting the flag before asking keeps
                // later scroll events from requesting the same page again.
                if(isReadyForPullEnd() && !isLoadingMore && lstMyApp.getAdapter().getItemCount()<totalCount){
                    isLoadingMore=true;
                    int count=lstMyApp.getAdapter().getItemCount();
                    // Rounds a partial last page up before picking the next page. For example, with
                    // 10 per page, 20 items give page 3, and 25 items become 35, giving page 4.
                    if(count%perPage!=0){
                        count=count+perPage;
                    }

                    int page=count/perPage+1;
                    LoadListData(page);
                }
            }
        });
    }

    /**
     * True when the last attached child is at the adapter's final position or beyond, and its
     * bottom is at or above the list's getBottom(). With 20 items, that child must be at position
     * 19 or later.
     */
    private boolean isReadyForPullEnd(){
        View lastView=lstMyApp.getChildAt(lstMyApp.getChildCount()-1);
        int lastPosition=lstMyApp.getChildPosition(lastView);
        return lastView != null && lastPosition >= lstMyApp.getAdapter().getItemCount()-1 && lstMyApp.getChildAt(lstMyApp.getChildCount() - 1).getBottom() <= lstMyApp.getBottom();
    }

    private void LoadListData(int page){
        sharedpreferences = mFragmentActivity.getSharedPreferences("myPref", Context.MODE_PRIVATE);
        // The token comes from the application singleton, where LoginSuccessEvent handling stores
        // it.
        String access_token=VGameApplication.getInstance().access_token;
        String url= APIConfig.getMyApp(page,perPage,Configuration.ANDROID_PLATFORM,access_token);
        CLog.d(TAG, "Get all myapp page:" + page);

        // Hidden again at the end of the callback, whichever branch the answer takes.
        prbLoading.setVisibility(View.VISIBLE);
        CUrl.get(mFragmentActivity, url, MyAppResult.class, new CUrl.CUrlCallback<MyAppResult>() {
            @Override
            public void onResponse(MyAppResult response) {
                // Answers can arrive after the fragment has left its activity. Returning here
                // keeps the code below from calling getResources(), which throws
                // IllegalStateException on a detached fragment.
                if (!isAdded()) {
                    return;
                }
                CLog.d(TAG, "get content detail response:" + response);
                // Cleared on every answer, success or failure, which enables the scroll trigger
                // again.
                isLoadingMore=false;

                if(response!=null){
                    main.setVisibility(View.VISIBLE);
                    error.setVisibility(View.GONE);

                    parserContentResult(response);
                }else{
                    main.setVisibility(View.GONE);
                    error.setVisibility(View.VISIBLE);

                    // Set each time a null answer arrives, so the button's action becomes a reload
                    // from page 1.
                    errorView.setOnRetryListener(new RetryListener() {
                        @Override
                        public void onRetry() {
                            currentPage=1;

                            main.setVisibility(View.VISIBLE);
                            error.setVisibility(View.GONE);

                            // Page 1 replaces what was shown, as on resume.
                            listMyApp.clear();
                            adapter.notifyDataSetChanged();
                            LoadListData(currentPage);
                        }
                    });
                }

                prbLoading.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Only a successful result that carries data changes the rows and the paging fields. A failed
     * result changes the screen only when its statusCode equals REQUIRE_LOGIN_CODE; any other
     * failure leaves the view as it was.
     */
    private void parserContentResult(MyAppResult result){
        if(result.success){
            if(result.data!=null){
                MyAppData myAppData=result.data;

                // Any page with no items shows the no-data error, not only page 1. The metadata
                // below is still read in that case.
                if(myAppData.items.size()==0){
                    main.setVisibility(View.GONE);
                    error.setVisibility(View.VISIBLE);

                    errorView.setErrorSubtitle(getResources().getString(R.string.nodata));
                    errorView.setErrorImageResource(R.drawable.ic_empty_1);
                }else {
                    for (MyAppInfo myAppInfo : myAppData.items) {
                        // Each server item is copied field by field into a new MyAppInfo before
                        // the adapter receives it.
                        MyAppInfo myApp = new MyAppInfo();

                        myApp.user_id = myAppInfo.user_id;
                        myApp.content_id = myAppInfo.content_id;
                        myApp.price = myAppInfo.price;
                        myApp.status = myAppInfo.status;
                        myApp.created_at = myAppInfo.created_at;
                        myApp.updated_at = myAppInfo.updated_at;
                        myApp.name = myAppInfo.name;
                        myApp.type = myAppInfo.type;
                        myApp.short_description = myAppInfo.short_description;
                        myApp.platform = myAppInfo.platform;
                        myApp.logos = myAppInfo.logos;
                        myApp.rating = myAppInfo.rating;
                        myApp.developer_name = myAppInfo.developer_name;
                        myApp.is_newest_version = myAppInfo.is_newest_version;

                        adapter.add(myApp);
                    }
                }

                // Every successful answer overwrites the paging fields. The new totalCount and
                // perPage drive the next page number that the scroll listener computes.
                MetaObject metaObject=myAppData._meta;
                totalCount=metaObject.totalCount;
                perPage=metaObject.perPage;
                currentPage=metaObject.currentPage;
                pageCount=metaObject.pageCount;
            }
        }else{
            // Turns the ErrorView into a login prompt whose button calls the host's handleRelogin.
            // The host activity must be a BaseActivity, or the cast throws ClassCastException when
            // the button is pressed.
            if(result.statusCode==Configuration.REQUIRE_LOGIN_CODE) {
                main.setVisibility(View.GONE);
                error.setVisibility(View.VISIBLE);

                errorView.setErrorSubtitle(getResources().getString(R.string.nologin));
                errorView.setErrorImageResource(R.drawable.icon_nologin);
                errorView.setRetryButtonText(getResources().getString(R.string.login));

                errorView.setOnRetryListener(new RetryListener() {
                    @Override
                    public void onRetry() {
                        ((BaseActivity)mFragmentActivity).handleRelogin();
                    }
                });
            }
        }
    }

}
