/*
 * Lists the results of a content search in a RecyclerView and fetches further pages when the list
 * is scrolled to its end. The query comes from an ACTION_SEARCH intent. handleIntent starts a
 * fresh search, search sends the request, and parserContentResult appends the items and records
 * the paging state that the scroll listener reads. While resumed, the activity also handles
 * FavoriteEvent and BuyEvent from the EventBus. Favorites are toggled through addOrRemoveFavorite.
 * Purchases go through a price-dependent confirmation, getDownloadUrlApp and
 * parserBuyContentResult, and finally downloadApp hands the URL to MyDownloadService.
 */
package vn.tordarix.vgame.activity;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import de.greenrobot.event.EventBus;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import vn.tordarix.vgame.R;
import vn.tordarix.vgame.adapter.AppByTypeAdapter;
import vn.tordarix.vgame.configuration.APIConfig;
import vn.tordarix.vgame.configuration.Configuration;
import vn.tordarix.vgame.event.BuyEvent;
import vn.tordarix.vgame.event.FavoriteEvent;
import vn.tordarix.vgame.event.LogoutEvent;
import vn.tordarix.vgame.helpers.Utils;
import vn.tordarix.vgame.logcat.CLog;
import vn.tordarix.vgame.models.CommonModel;
import vn.tordarix.vgame.models.Content;
import vn.tordarix.vgame.models.GetContentResult;
import vn.tordarix.vgame.network.CUrl;
import vn.tordarix.vgame.utils.MyDownloadReceiver;
import vn.tordarix.vgame.utils.MyDownloadService;

public class SearchResultActivity extends BaseActivity {
    private static final String TAG = SearchResultActivity.class.getSimpleName();
    private String query;
    private RecyclerView rvListApp;
    private Intent downloadServiceIntent;
    AppByTypeAdapter appAdapter;
    private ArrayList<Content> listContentInfos;
    private ProgressBar prbLoading;
    /**
     * pageCount and currentPage are copied from the _meta of the last successful response.
     */
    private int pageCount;
    private int currentPage;
    private int total_items_count = 0;
    /**
     * Starts true, so scrolling cannot request more until the first response arrives and clears
     * it.
     */
    private boolean isLoadingMore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);
        ActionBar ab = getSupportActionBar();
        listContentInfos = new ArrayList<>();
        ab.setDisplayHomeAsUpEnabled(true);
        rvListApp = (RecyclerView) findViewById(R.id.rvListApp);
        prbLoading = (ProgressBar) findViewById(R.id.prbLoading);
        // The adapter wraps listContentInfos; the adapter's clear and addAll change the list.
        appAdapter = new AppByTypeAdapter(SearchResultActivity.this, listContentInfos);
        rvListApp.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(SearchResultActivity.this);
        rvListApp.setLayoutManager(linearLayoutManager);
        rvListApp.setItemAnimator(new DefaultItemAnimator());
        rvListApp.setAdapter(appAdapter);
        rvListApp.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (Configuration.isReadyForPullEnd(recyclerView)) {
                    // fetch data
                    if (!isLoadingMore) {
                        // For example, with pageCount 3 and currentPage 1, reaching the end
                        // requests page 2. Once currentPage equals pageCount, nothing more is
                        // requested.
                        if (currentPage < pageCount) {
                            // Set before the request so that further scroll callbacks do not start
                            // duplicate page loads.
                            isLoadingMore = true;
                            search(currentPage + 1, query, true);
                        }
                    }
                }
            }
        });
        // Handles the launching intent; later searches arrive through onNewIntent.
        handleIntent(getIntent());
    }

    public void onEvent(FavoriteEvent event) {
        CLog.d(TAG, "(favorite event)");
        // Events from the favorite-list type are ignored here.
        if (event.typeList != Configuration.FAVORITE_APP_TYPE) {
            int position = event.position;
            int typeFavorite = event.typeFavorite;
            addOrRemoveFavorite(position, typeFavorite);
        }
    }

    @Override
    protected void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    /**
     * The item is read by adapter position before the request, and that same object is updated
     * afterwards. The local favorite flag flips only after the server confirms. A login-required
     * status goes to the inherited handleRelogin. Other failures and null results show nothing.
     */
    private void addOrRemoveFavorite(final int position, int type) {
        final Content content = appAdapter.getItemAtPostion(position);
        final String url = APIConfig.getAddOrRemoveFavoriteUrl(content.id, type);
        CLog.d(TAG, "favorite url:" + url);
        String access_token = VGameApplication.getInstance().access_token;
        CUrl.get(SearchResultActivity.this, url, APIConfig.getCommonHeader(access_token), CommonModel.class, new CUrl.CUrlCallback<CommonModel>() {
            @Override
            public void onResponse(CommonModel result) {
                CLog.d(TAG, "favorite url:" + result);
                if (result != null) {
                    if (result.success && result.statusCode == Configuration.REQUEST_SUCCESS) {
                        if (appAdapter.getType() != Configuration.FAVORITE_APP_TYPE) {
                            content.is_favorite = !content.is_favorite;
                            appAdapter.setData(position, content);
                        }
                        Utils.showToast(getApplicationContext(), SearchResultActivity.this, result.message);
                    } else if (result.statusCode == Configuration.REQUIRE_LOGIN_CODE) {
                        handleRelogin();
                    }
                }
            }
        });
    }

    /**
     * Asks the server for the content's download URL using the stored access token; a null reply
     * is dropped silently.
     */
    private void getDownloadUrlApp(final int content_id, final String content_title) {
        String url = APIConfig.getBuyContentUrl(content_id);
        CLog.d(TAG, "buy content url:" + url);
        String access_token = VGameApplication.getInstance().access_token;
        CUrl.get(SearchResultActivity.this, url, APIConfig.getCommonHeader(access_token), CommonModel.class, new CUrl.CUrlCallback<CommonModel>() {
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
     * The price selects the flow. A price of 0 asks with the free-download message. A price of -1
     * skips the dialog and requests the download straight away. Any other price asks with the
     * title and formatted price.
     */
    public void onEvent(BuyEvent event) {
        CLog.d(TAG, "(Buy item event)");
        final int content_id = event.id;
        final String content_title = event.title;
        AlertDialog.Builder dBuilder = new AlertDialog.Builder(SearchResultActivity.this);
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
        } else if (event.price != -1D) {
            // The price is grouped in US format and then commas become dots; for example, 15000
            // gives "15,000" and then "15.000".
            dBuilder.setMessage(getResources().getString(R.string.download_app_price, event.title.trim(), NumberFormat.getInstance(Locale.US).format(event.price).replace(",", ".")));
            dBuilder.show();
        } else {
            getDownloadUrlApp(content_id, content_title);
        }
    }

    private void downloadApp(int content_id, String download_url, String contentTitle) {
        downloadServiceIntent = new Intent(SearchResultActivity.this, MyDownloadService.class);
        CLog.d(TAG, "download url:" + download_url);
        downloadServiceIntent.putExtra("download_url", download_url);
        downloadServiceIntent.putExtra("content_id", content_id);
        // new Handler() binds to the looper of the calling thread, so the receiver's callbacks are
        // delivered on that thread.
        downloadServiceIntent.putExtra("receiver", new MyDownloadReceiver(new Handler()));
        downloadServiceIntent.putExtra("content_title", contentTitle);
        startService(downloadServiceIntent);
    }

    private void parserBuyContentResult(int content_id, CommonModel result, String contentTitle) {
        // Status 200 needs the success flag as well; 200 without it falls through to the server's
        // message. Statuses 401 and 500 show fixed local messages.
        if (result.statusCode == 200 && result.success) {
            downloadApp(content_id, result.data.download_url, contentTitle);
        } else if (result.statusCode == 401) {
            Utils.showToast(getApplicationContext(), this, getResources().getString(R.string.nologin));
        } else if (result.statusCode == 500) {
            Utils.showToast(getApplicationContext(), this, getResources().getString(R.string.nodata));
        } else {
            Utils.showToast(getApplicationContext(), this, result.message);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Storing the new intent means later getIntent calls, such as the login-required path, see
        // the latest query.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * A false isContinue clears the list for a new query; true appends the next page.
     */
    private void search(int page, String query, boolean isContinue) {
        String access_token = VGameApplication.getInstance().access_token;
        String url = APIConfig.getSearchContentUrl(query, page, access_token);
        CLog.d(TAG, "search content url:" + url);
        if (!isContinue) {
            appAdapter.clear();
        }
        prbLoading.setVisibility(View.VISIBLE);
        CUrl.get(SearchResultActivity.this, url, GetContentResult.class, new CUrl.CUrlCallback<GetContentResult>() {
            @Override
            public void onResponse(GetContentResult result) {
                CLog.d(TAG, "search content result:" + result);
                // Cleared even when the result is null, so a later scroll can retry.
                isLoadingMore = false;
                if (result != null) {
                    parserContentResult(result);

                }
                prbLoading.setVisibility(View.GONE);
            }
        });
    }

    private void parserContentResult(GetContentResult result) {
        if (result.success) {
            if (result.data.items != null && result.data.items.size() > 0) {
                ArrayList<Content> lstContentResult = result.data.items;
                for (int i = 0; i < lstContentResult.size(); i++) {
                    Content content = lstContentResult.get(i);
                    // A nonzero content_id overrides id. For example, content_id 42 gives id 42,
                    // which the favorite and buy requests later use.
                    if (content.content_id != 0) {
                        content.id = content.content_id;
                    }
                    lstContentResult.set(i, content);
                }
                appAdapter.addAll(lstContentResult);
                // The total-count toast appears only for the first page, not for each loaded page.
                if (result.data._meta.currentPage <= 1) {
                    Utils.showToast(this, getResources().getString(R.string.countResultSearch, result.data._meta.totalCount));
                }
            } else {
                Utils.showToast(this, getResources().getString(R.string.NoResultsFound));
            }
            // The paging state updates even when a page returns no items.
            pageCount = result.data._meta.pageCount;
            currentPage = result.data._meta.currentPage;
        } else if (result.statusCode == Configuration.REQUIRE_LOGIN_CODE) {
            clearData();
            EventBus.getDefault().post(new LogoutEvent());
            handleIntent(getIntent());
        }
    }

    /**
     * Set to 1 by handleIntent; continuation pages come from currentPage instead.
     */
    int page;

    /**
     * Intents other than ACTION_SEARCH, and empty or missing queries, leave the current results
     * untouched.
     */
    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);
            page = 1;
            if (query != null && !query.isEmpty()) {
                setTitleActionBar(query);
                search(page, query, false);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search_result, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // After going back, the item is still passed to the superclass handler.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
