/*
 * Shows a paged list of games for one package and reacts to favorite, buy and price-refresh events
 * posted on the EventBus. The package URL is built from the id passed in the intent. Responses go
 * from the callback in initListContent into parseContentResult, which appends items to the adapter
 * and stores pageCount and currentPage; the scroll listener reads these to request the next page.
 * A buy event, after an optional confirmation dialog, leads to a buy request, and a successful
 * result starts MyDownloadService with the returned download URL. Each resume registers for events
 * and reloads page 1, and each pause unregisters.
 */
package vn.tordarix.vgame.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import de.greenrobot.event.EventBus;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import tr.xip.errorview.ErrorView;
import tr.xip.errorview.RetryListener;

import vn.tordarix.vgame.R;
import vn.tordarix.vgame.adapter.AppByTypeAdapter;
import vn.tordarix.vgame.configuration.APIConfig;
import vn.tordarix.vgame.configuration.Configuration;
import vn.tordarix.vgame.event.BuyEvent;
import vn.tordarix.vgame.event.FavoriteEvent;
import vn.tordarix.vgame.event.LogoutEvent;
import vn.tordarix.vgame.event.RefreshPriceEvent;
import vn.tordarix.vgame.helpers.Utils;
import vn.tordarix.vgame.logcat.CLog;
import vn.tordarix.vgame.models.CommonModel;
import vn.tordarix.vgame.models.Content;
import vn.tordarix.vgame.models.GetContentResult;
import vn.tordarix.vgame.network.CUrl;
import vn.tordarix.vgame.network.NetworkHelpers;
import vn.tordarix.vgame.utils.MyDownloadReceiver;
import vn.tordarix.vgame.utils.MyDownloadService;

public class PackageDetailActivity extends BaseActivity {
    private static final String TAG = PackageDetailActivity.class.getSimpleName();
    /**
     * Holds the rows shown in rvListApp: each loaded page is appended with addAll, and a fresh
     * load clears it first.
     */
    AppByTypeAdapter appAdapter;
    private RecyclerView rvListApp;
    private ProgressBar prbLoading;
    /**
     * pageCount and currentPage are copied from the _meta of the last successful response, e.g.
     * pageCount 3 and currentPage 1 let the next scroll to the end ask for page 2.
     */
    private int total_items_count = 0, pageCount, currentPage;
    /**
     * Starts true, so scrolling asks for nothing until the first response's callback sets it to
     * false.
     */
    private boolean isLoadingMore = true;
    private ArrayList<Content> listContentInfos;
    private Intent downloadServiceIntent;

    private String query;
    /**
     * Package id from the PACKAGE_ID extra, 0 when the extra is absent; it is the only input to
     * the list URL besides page and token.
     */
    private int id;
    private String title;
    private RelativeLayout main, error;
    private ErrorView errorView;
    private boolean isError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflate the layout for this activity
        setContentView(R.layout.activity_package_detail);

        Intent intent = getIntent();
        if(intent!=null){
            id = intent.getIntExtra("PACKAGE_ID", 0);
            title = intent.getStringExtra("PACKAGE_NAME");
        }

        // Must run before the scroll listener is set, because rvListApp is first assigned inside
        // InitUI.
        InitUI();
        // Runs on every scroll. A next page is requested only while currentPage < pageCount, and
        // both come from the last parsed response. Before the first response both are 0, so
        // scrolling requests nothing. No further page is asked for while one is loading.
        rvListApp.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (isReadyForPullEnd() && !isLoadingMore) {
                    if(currentPage < pageCount) {
                        isLoadingMore = true;
                        initListContent(currentPage+1, true);
                    }
                }
            }
        });
    }

    /**
     * Called from onResume and on a price refresh; it always restarts from page 1 and drops rows
     * already loaded.
     */
    private void InitData() {
        appAdapter.clear();
        initListContent(1, false);
    }

    /**
     * True when the last attached child is the adapter's last item and its bottom edge is at or
     * above the list's bottom, e.g. 20 items with child position 19 gives 19 >= 19.
     */
    private boolean isReadyForPullEnd() {
        boolean isScrollToEnd = false;
        View lastView  = rvListApp.getChildAt(rvListApp.getChildCount() - 1 );
        int lastPos = rvListApp.getChildPosition( lastView );
        // Any exception inside the check, such as one from a null adapter, is printed and leaves
        // the result false, so no page is requested.
        try {
            if ( lastPos >= rvListApp.getAdapter().getItemCount() - 1
                    && (rvListApp.getChildAt( rvListApp.getChildCount() - 1 ).getBottom() <= rvListApp.getBottom()) )
                isScrollToEnd = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isScrollToEnd;
    }

    /**
     * Only a successful response with REQUEST_SUCCESS changes the list: a non-empty page is
     * appended, and an empty one hides the list and shows the no-data error view. A login-required
     * status shows a toast and calls handleRelogin, and any other failure is ignored.
     */
    private void parseContentResult(GetContentResult result) {
        CLog.d(TAG, "result success:" + result.success );
        if (result.success && result.statusCode == Configuration.REQUEST_SUCCESS) {
            if (result.data.items != null && result.data.items.size() > 0) {

                main.setVisibility(View.VISIBLE);
                error.setVisibility(View.GONE);
                isError = false;

                ArrayList<Content> lstContentResult = result.data.items;
                // Items with a nonzero content_id get it copied into id, which addOrRemoveFavorite
                // later reads to build its URL.
                for (int i = 0; i < lstContentResult.size(); i++) {
                    Content conentInfo = lstContentResult.get(i);
                    if (conentInfo.content_id != 0)
                        conentInfo.id = conentInfo.content_id;
                    lstContentResult.set(i, conentInfo);
                }

                appAdapter.addAll(lstContentResult);

            }else{
                main.setVisibility(View.GONE);
                error.setVisibility(View.VISIBLE);
                isError = true;
                errorView.setErrorSubtitle(getResources().getString(R.string.nodata));
                errorView.setErrorImageResource(R.drawable.ic_empty_1);
                // Retry resets currentPage and reloads page 1 as a fresh load, which clears the
                // adapter again.
                errorView.setOnRetryListener(new RetryListener() {
                    @Override
                    public void onRetry() {
                        currentPage = 1;
                        main.setVisibility(View.VISIBLE);
                        error.setVisibility(View.GONE);
                        initListContent(currentPage, false);
                    }
                });
            }

            // Runs after both branches, so an empty page still updates the paging state that the
            // scroll listener reads.
            pageCount = result.data._meta.pageCount;
            currentPage = result.data._meta.currentPage;

        } else if(result.statusCode == Configuration.REQUIRE_LOGIN_CODE){
            Utils.showToast(this, getString(R.string.requide_login));
            handleRelogin();
        }
    }

    /**
     * page counts from 1. With isContinue false the load is fresh: the adapter is cleared and a
     * total failure shows the error view. With true the page is appended and a failure only shows
     * a toast.
     */
    private void initListContent(int page, final boolean isContinue) {
        String access_token = VGameApplication.getInstance().access_token;
        String url = null;
        // url stays null only when id is -1; a missing extra gives id 0, which still builds a URL.
        if(id != -1) {
            url = APIConfig.getPackageGameUrl(id, page, access_token);
        }
        CLog.d(TAG, "request url:" + url);

        if(!isContinue){
            appAdapter.clear();
        }

        NetworkHelpers.CUrlCallback<GetContentResult> callback;
        callback = new NetworkHelpers.CUrlCallback<GetContentResult>() {
            @Override
            public boolean onResponse(GetContentResult result, GetContentResult resultCache) {
                CLog.d(TAG, "get list content by type response:" + result + " " + resultCache);
                isLoadingMore = false;
                prbLoading.setVisibility(View.GONE);
                if (result != null) {
                    parseContentResult(result);
                } else if (resultCache != null) {
                    parseContentResult(resultCache);
                }else{
                    if(!isContinue) {
                        main.setVisibility(View.GONE);
                        error.setVisibility(View.VISIBLE);
                        isError = true;
                        errorView.setOnRetryListener(new RetryListener() {
                            @Override
                            public void onRetry() {
                                currentPage = 1;
                                main.setVisibility(View.VISIBLE);
                                error.setVisibility(View.GONE);
                                initListContent(currentPage, false);
                            }
                        });
                    }else{
                        Utils.showToast(PackageDetailActivity.this, getString(R.string.error_connect));
                    }
                }
                return false;
            }
        };
        // The spinner is shown before the request and hidden first thing in the callback.
        prbLoading.setVisibility(View.VISIBLE);
        NetworkHelpers.get(this, url, GetContentResult.class, callback, this);
    }

    /**
     * Finds the views and attaches the adapter, which wraps listContentInfos; it must run before
     * any load because the load methods use appAdapter and prbLoading.
     */
    private void InitUI() {
        final ActionBar ab = getSupportActionBar();
        listContentInfos = new ArrayList<>();
        ab.setDisplayHomeAsUpEnabled(true);
        setTitle(title);
        rvListApp = (RecyclerView) findViewById(R.id.rvListApp);
        prbLoading = (ProgressBar) findViewById(R.id.prbLoading);

        appAdapter = new AppByTypeAdapter(this, listContentInfos);
        // Attach the layout manager to the recycler view
        rvListApp.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        rvListApp.setLayoutManager(linearLayoutManager);
        rvListApp.setItemAnimator(new DefaultItemAnimator());

        // Set the adapter for RecyclerView.
        rvListApp.setAdapter(appAdapter);

        main = (RelativeLayout) findViewById(R.id.main);
        error = (RelativeLayout) findViewById(R.id.error);
        errorView = (ErrorView) findViewById(R.id.error_view);
    }

    /**
     * Events from the favorites list type are ignored here; any other event toggles the row at
     * event.position in this activity's adapter.
     */
    public void onEvent(FavoriteEvent event) {
        CLog.d(TAG, "(favorite event)");
        if (event.typeList != Configuration.FAVORITE_APP_TYPE) {
            addOrRemoveFavorite(event.position, event.typeFavorite);
        }
    }

    @Override
    protected void onPause() {
        // Registration is tied to the foreground period, so events posted while the activity is
        // paused never reach these onEvent methods.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        // Reloads on every resume, including a return from another screen, so the list always
        // restarts at page 1.
        InitData();
    }

    /**
     * Takes the row by adapter position before the request and passes type into the URL unchanged.
     * On success the local flag is flipped and the row updated instead of reloading, unless the
     * adapter shows favorites. A login-required code calls handleRelogin, and a null response does
     * nothing.
     */
    private void addOrRemoveFavorite(final int position, int type) {
        final Content contentInfo = appAdapter.getItemAtPostion(position);
        String url = APIConfig.getAddOrRemoveFavoriteUrl(contentInfo.id, type);
        CLog.d(TAG, "favorite url:" + url);
        String access_token = VGameApplication.getInstance().access_token;
        CUrl.get(this, url, APIConfig.getCommonHeader(access_token), CommonModel.class, new CUrl.CUrlCallback<CommonModel>() {
            @Override
            public void onResponse(CommonModel result) {
                CLog.d(TAG, "favorite url:" + result);
                if (result != null) {
                    if (result.success == true && result.statusCode == Configuration.REQUEST_SUCCESS) {
                        if (appAdapter.getType() != Configuration.FAVORITE_APP_TYPE) {
                            contentInfo.is_favorite = !contentInfo.is_favorite;
                            appAdapter.setData(position, contentInfo);
                        }
                        Utils.showToast(getApplicationContext(), PackageDetailActivity.this, result.message);

                    } else if(result.statusCode == Configuration.REQUIRE_LOGIN_CODE){
                        handleRelogin();
                    }
                }
            }
        });
    }

    /**
     * Sends the buy request for content_id; a null response is dropped without feedback, and any
     * other response is handled in parserBuyContentResult.
     */
    private void getDownloadUrlApp(final int content_id, final String content_title) {
        String url = APIConfig.getBuyContentUrl(content_id);
        CLog.d(TAG, "buy content url:" + url);
        String access_token = VGameApplication.getInstance().access_token;
        CUrl.get(this, url, APIConfig.getCommonHeader(access_token), CommonModel.class, new CUrl.CUrlCallback<CommonModel>() {
            @Override
            public void onResponse(CommonModel result) {
                CLog.d(TAG, "buy content response:" + result);
                if (result != null) {
                    parserBuyContentResult(content_id, result, content_title);
                }
            }
        });
    }

    /**
     * A price of 0 asks to confirm a free download. A price of -1 skips the dialog and buys at
     * once. Any other price is shown in the message with the name, e.g. 15000 gives
     * "Sky Raiders costs 15.000 VND. ...".
     */
    public void onEvent(BuyEvent event) {
        CLog.d(TAG, "(Buy item event)");

        final int content_id = event.id;
        final String content_title = event.title;

        AlertDialog.Builder dBuilder = new AlertDialog.Builder(this);
        dBuilder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getDownloadUrlApp(content_id, content_title);
            }
        });
        dBuilder.setCancelable(true);
        dBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        if (event.price == 0) {
            dBuilder.setMessage(getResources().getString(R.string.download_app_free));
            dBuilder.show();
        } else if (event.price != -1) {
            // US formatting groups thousands with commas, which are then replaced by dots for
            // display.
            dBuilder.setMessage(getResources().getString(R.string.download_app_price, event.title.trim(), NumberFormat.getInstance(Locale.US).format(event.price).replace(",", ".")));
            dBuilder.show();
        } else {
            getDownloadUrlApp(content_id, content_title);
        }
    }

    /**
     * Passes the URL, id, title and a result receiver to MyDownloadService; the receiver's Handler
     * is bound to the looper of the thread that calls this method.
     */
    private void downloadApp(int content_id, String download_url, String contentTitle) {
        downloadServiceIntent = new Intent(this, MyDownloadService.class);
        CLog.d(TAG, "download url:" + download_url);
        downloadServiceIntent.putExtra("download_url", download_url);
        downloadServiceIntent.putExtra("content_id", content_id);
        downloadServiceIntent.putExtra("receiver", new MyDownloadReceiver(new Handler()));
        downloadServiceIntent.putExtra("content_title", contentTitle);
        startService(downloadServiceIntent);
    }

    /**
     * Only status 200 with success starts a download. 401 and 500 show a toast, and other codes
     * show the server's message.
     */
    private void parserBuyContentResult(int content_id, CommonModel result, String content_title) {
        if (result.statusCode == 200 && result.success) {
            downloadApp(content_id, result.data.download_url, content_title);
        } else if (result.statusCode == 401) {
            Utils.showToast(getApplicationContext(), this, getResources().getString(R.string.nologin));
        } else if (result.statusCode == 500) {
            Utils.showToast(getApplicationContext(), this, getResources().getString(R.string.nodata));
        } else {
            Utils.showToast(getApplicationContext(), this, result.message);
        }
    }

    /**
     * Loads search results into the same adapter. The spinner is hidden even when the result is
     * null, but isLoadingMore is cleared only on a non-null result.
     */
    private void search(int page, String query, boolean isContinue) {
        String access_token = VGameApplication.getInstance().access_token;
        String url = APIConfig.getSearchContentUrl(query, page, access_token);
        CLog.d(TAG, "search content url:" + url);

        if(!isContinue){
            appAdapter.clear();
        }
        prbLoading.setVisibility(View.VISIBLE);
        CUrl.get(this, url, GetContentResult.class, new CUrl.CUrlCallback<GetContentResult>() {
            @Override
            public void onResponse(GetContentResult result) {
                CLog.d(TAG, "search content result:" + result);
                if (result != null) {
                    isLoadingMore = false;
                    parserContentResult(result);
                }
                prbLoading.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Unlike parseContentResult, an empty page leaves the list and error view unchanged. A
     * login-required code clears data and posts a LogoutEvent instead of calling handleRelogin.
     */
    private void parserContentResult(GetContentResult result) {
        if (result.success) {
            if (result.data.items != null && result.data.items.size() > 0) {
                ArrayList<Content> lstContentResult = result.data.items;
                for (int i = 0; i < lstContentResult.size(); i++) {
                    Content conentInfo = lstContentResult.get(i);
                    if (conentInfo.content_id != 0)
                        conentInfo.id = conentInfo.content_id;
                    lstContentResult.set(i, conentInfo);
                }

                appAdapter.addAll(lstContentResult);

            }
            pageCount = result.data._meta.pageCount;
            currentPage = result.data._meta.currentPage;
        } else if (result.statusCode == Configuration.REQUIRE_LOGIN_CODE) {
            clearData();
            EventBus.getDefault().post(new LogoutEvent());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) { // Respond to the action bar's Up/Home button
            // Calls super.onBackPressed directly; the item is still passed to the base
            // onOptionsItemSelected afterwards.
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    int page;

    /**
     * Reloads the list from page 1; InitData clears the adapter again before requesting.
     */
    public void onEvent(RefreshPriceEvent event) {
        appAdapter.clear();
        InitData();
    }
}
