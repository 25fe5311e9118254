/*
 * Shows a single-column list of apps for the category passed in the launching intent, fetched page
 * by page from the server and appended to the adapter as the user scrolls to the end. LoadListData
 * issues the request, parserRelatedResult copies items into the adapter and stores the server's
 * paging metadata, and the scroll listener uses that metadata plus the isLoadingMore flag to ask
 * for the next page. Buy and favorite actions arrive as EventBus events from the list rows while
 * the activity is resumed. A buy fetches a download URL and hands it to MyDownloadService; a
 * favorite calls the server and flips the row's flag on success.
 */
package vn.tordarix.vgame.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;

import de.greenrobot.event.EventBus;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import tr.xip.errorview.ErrorView;

import vn.tordarix.vgame.R;
import vn.tordarix.vgame.adapter.MoreAppsAdapter;
import vn.tordarix.vgame.configuration.APIConfig;
import vn.tordarix.vgame.configuration.Configuration;
import vn.tordarix.vgame.event.FavoriteRelatedEvent;
import vn.tordarix.vgame.event.LogoutEvent;
import vn.tordarix.vgame.event.MoreBuyEvent;
import vn.tordarix.vgame.helpers.Utils;
import vn.tordarix.vgame.logcat.CLog;
import vn.tordarix.vgame.models.CommonModel;
import vn.tordarix.vgame.models.MetaObject;
import vn.tordarix.vgame.models.RelatedData;
import vn.tordarix.vgame.models.RelatedInfo;
import vn.tordarix.vgame.models.RelatedResult;
import vn.tordarix.vgame.network.CUrl;
import vn.tordarix.vgame.network.NetworkHelpers;
import vn.tordarix.vgame.utils.MyDownloadReceiver;
import vn.tordarix.vgame.utils.MyDownloadService;

public class MoreAppActivity extends BaseActivity {

    private static final String TAG = MoreAppActivity.class.getSimpleName();

    /**
     * Starts from the configured default but is overwritten by the server's perPage after each
     * successful page, so later requests use the server's value.
     */
    private int perPage = Configuration.ITEM_PER_PAGE;
    private int totalCount;
    /**
     * currentPage and pageCount mirror the last page metadata received; scrolling loads the next
     * page only while currentPage is below pageCount.
     */
    private int currentPage = 1;
    private int pageCount;
    /**
     * Category id from the launching intent, 0 when the extra is absent; sent with every list
     * request.
     */
    private int category;
    /**
     * Starts true so scrolling cannot trigger a page load before the first page's answer has
     * arrived and cleared it.
     */
    private boolean isLoadingMore = true;

    // ui
    ProgressBar prbLoading;
    private ObservableRecyclerView lstMoreApps;
    private RelativeLayout main, error;
    private MoreAppsAdapter moreAppsAdapter;
    GridLayoutManager mLayoutManager;
    private ErrorView errorView;

    /**
     * The same list instance is handed to the adapter, which appends into it.
     */
    private ArrayList<RelatedInfo> listRelatedInfo;

    // download service
    private Intent downloadServiceIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // InitUI must run before InitData, because InitData attaches the adapter to lstMoreApps
        // and LoadListData shows prbLoading; Event runs last to hook scrolling onto the ready
        // list.
        setContentView(R.layout.fragment_more_apps);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        if (intent != null) {
            String Title = intent.getStringExtra("MOREAPPS");
            category = intent.getIntExtra("CATEGORY", 0);
            if (Title != null) {
                setTitleActionBar(Title);
            }
        }

        InitUI();
        InitData();
        Event();
    }

    private void InitUI() {
        lstMoreApps = (ObservableRecyclerView) findViewById(R.id.lstMoreApps);

        // A span count of 1 makes the grid a single column.
        mLayoutManager = new GridLayoutManager(this, 1);

        lstMoreApps.setHasFixedSize(true);
        lstMoreApps.setItemAnimator(new DefaultItemAnimator());
        lstMoreApps.setLayoutManager(mLayoutManager);

        prbLoading = (ProgressBar) findViewById(R.id.prbLoading);
        main = (RelativeLayout) findViewById(R.id.main);
        error = (RelativeLayout) findViewById(R.id.error);
        errorView = (ErrorView) findViewById(R.id.error_view);

        lstMoreApps.setScrollViewCallbacks(new ObservableScrollViewCallbacks() {
            @Override
            public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

            }

            @Override
            public void onDownMotionEvent() {

            }

            @Override
            public void onUpOrCancelMotionEvent(ScrollState scrollState) {
                // Hides the action bar when a gesture ends in the UP scroll state and shows it
                // again on DOWN, each only if it is not already in that state.
                ActionBar ab = getSupportActionBar();
                if (scrollState == ScrollState.UP) {
                    if (ab.isShowing()) {
                        ab.hide();
                    }
                } else if (scrollState == ScrollState.DOWN) {
                    if (!ab.isShowing()) {
                        ab.show();
                    }
                }

            }
        });

    }

    private void InitData() {
        listRelatedInfo = new ArrayList<>();
        // Built with the application context, not the activity.
        moreAppsAdapter = new MoreAppsAdapter(getApplicationContext(), listRelatedInfo);
        lstMoreApps.setAdapter(moreAppsAdapter);

        LoadListData(1);
    }

    // add or remove favorite
    public void onEvent(FavoriteRelatedEvent event) {
        CLog.d(TAG, "(on favorite relate event)");

        // The event carries the adapter position and the favorite type, which are forwarded
        // unchanged to the server call.
        addOrRemoveFavorite(event.pos, event.typeFavorite);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // BUY APP
    //////////////////////////////////////////////////////////////////////////////////////////////

    private void parserBuyContentResult(final int content_id, CommonModel result,
                                        final String content_title) {
        // Branches on the response: 200 with success starts the download, 401 shows the
        // not-logged-in toast, 500 shows the no-data toast, and any other code shows the server's
        // own message.
        if (result.statusCode == 200 && result.success) {
            downloadApp(content_id, result.data.download_url, content_title);

        } else if (result.statusCode == 401) {
            Utils.showToast(getApplicationContext(), MoreAppActivity.this, getResources()
                    .getString(R.string.nologin));

        } else if (result.statusCode == 500) {
            Utils.showToast(getApplicationContext(), MoreAppActivity.this, getResources()
                    .getString(R.string.nodata));
        } else {
            Utils.showToast(getApplicationContext(), MoreAppActivity.this, result.message);
        }
    }

    /**
     * Asks the server for the item's download URL using the current access token; a null response
     * is dropped with no message to the user.
     */
    private void getDownloadUrlApp(final int content_id, final String content_title) {
        String url = APIConfig.getBuyContentUrl(content_id);
        CLog.d(TAG, "buy content url:" + url);

        String access_token = VGameApplication.getInstance().access_token;

        CUrl.get(MoreAppActivity.this, url, APIConfig.getCommonHeader(access_token),
                CommonModel.class, new CUrl.CUrlCallback<CommonModel>() {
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
     * Free items (price 0) get a plain confirmation dialog, priced items get a dialog with name
     * and price, and a price of -1 skips the dialog and requests the download URL at once. For
     * example, a price of 15000 formats in US locale as "15,000" and the comma swap shows it as
     * "15.000".
     */
    public void onEvent(MoreBuyEvent event) {
        CLog.d(TAG, "(Buy item event)");
        final int content_id = event.info.id;
        final String content_title = event.info.name;

        final AlertDialog.Builder dBuilder = new AlertDialog.Builder(MoreAppActivity.this);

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

        if (event.info.price == 0) {
            dBuilder.setMessage(getResources().getString(R.string.download_app_free));
            dBuilder.show();
        } else if (event.info.price != -1) {
            dBuilder.setMessage(getResources().getString(R.string.download_app_price,
                    event.info.name.trim(),
                    NumberFormat.getInstance(Locale.US).format(event.info.price)
                            .replace(",", ".")));
            dBuilder.show();
        } else {
            getDownloadUrlApp(content_id, content_title);
        }
    }

    private void parserBuyContentResult(final int content_id, CommonModel result) {
        if (result.statusCode == 200 && result.success) {
            downloadApp(content_id, result.data.download_url);

        } else if (result.statusCode == 401) {
            Utils.showToast(getApplicationContext(), MoreAppActivity.this, getResources()
                    .getString(R.string.nologin));

        } else if (result.statusCode == 500) {
            Utils.showToast(getApplicationContext(), MoreAppActivity.this, getResources()
                    .getString(R.string.nodata));
        }
    }

    // start download app
    private void downloadApp(int content_id, String download_url, String contentTitle) {
        // Only the latest intent is kept in the field; each call replaces it.
        downloadServiceIntent = new Intent(MoreAppActivity.this, MyDownloadService.class);

        CLog.d(TAG, "download url:" + download_url);
        downloadServiceIntent.putExtra("download_url", download_url);
        downloadServiceIntent.putExtra("content_id", content_id);
        // The receiver gets a Handler bound to the looper of the thread making this call, so the
        // service's results are delivered on that thread.
        downloadServiceIntent.putExtra("receiver", new MyDownloadReceiver(new Handler()));
        downloadServiceIntent.putExtra("content_title", contentTitle);

        startService(downloadServiceIntent);
    }

    private void downloadApp(final int content_id, final String download_url) {
        AlertDialog.Builder dBuilder = new AlertDialog.Builder(MoreAppActivity.this);
        dBuilder.setMessage(R.string.download_app);
        dBuilder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                downloadServiceIntent = new Intent(MoreAppActivity.this, MyDownloadService.class);

                CLog.d(TAG, "download url:" + download_url);
                downloadServiceIntent.putExtra("download_url", download_url);
                downloadServiceIntent.putExtra("content_id", content_id);
                downloadServiceIntent.putExtra("receiver", new MyDownloadReceiver(
                        MoreAppActivity.this, new Handler()));

                startService(downloadServiceIntent);
            }
        });
        dBuilder.setCancelable(true);
        dBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dBuilder.show();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // ADD OR REMOVE FAVORITE
    //////////////////////////////////////////////////////////////////////////////////////////////

    // add or remove favorite
    private void addOrRemoveFavorite(final int position, int type) {
        // Reads the row through the adapter by position, so the position must still match the
        // adapter's current contents when the event is handled.
        final RelatedInfo content = moreAppsAdapter.getItemAtPostion(position);

        String url = APIConfig.getAddOrRemoveFavoriteUrl(content.id, type);
        CLog.d(TAG, "favorite url:" + url);

        String access_token = VGameApplication.getInstance().access_token;

        CUrl.get(MoreAppActivity.this, url, APIConfig.getCommonHeader(access_token),
                CommonModel.class, new CUrl.CUrlCallback<CommonModel>() {
                    @Override
                    public void onResponse(CommonModel result) {
                        CLog.d(TAG, "favorite url:" + result);

                        if (result != null) {
                            // The local flag is flipped only when the adapter is not showing the
                            // favorites type; in either case the server's message is shown.
                            // Failures other than the login code are ignored.
                            if (result.success && result.statusCode == Configuration.REQUEST_SUCCESS) {
                                if (moreAppsAdapter.getType() != Configuration.FAVORITE_APP_TYPE) {
                                    content.is_favorite = !content.is_favorite;
                                    moreAppsAdapter.setData(position, content);
                                }
                                Utils.showToast(getApplicationContext(), MoreAppActivity.this,
                                        result.message);

                            } else if (result.statusCode == Configuration.REQUIRE_LOGIN_CODE) {
                                // The login-required code hands off to handleRelogin instead of
                                // changing the row.
                                handleRelogin();
                            }
                        }
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering in onResume and unregistering in onPause means buy and favorite events are
        // received only while the activity is in the foreground; EventBus finds the handlers by
        // their onEvent name and parameter type.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    // get list data
    private void LoadListData(final int page) {
        String access_token = VGameApplication.getInstance().access_token;
        // The access token is part of the list URL, so the content can differ for logged-in and
        // anonymous users.
        String url = APIConfig.getRelatedContend(page, perPage, category, access_token);
        CLog.d(TAG, "Get relate content url:" + url);
        prbLoading.setVisibility(View.VISIBLE);

        NetworkHelpers.get(this, url, RelatedResult.class, new NetworkHelpers.CUrlCallback<RelatedResult>() {
            @Override
            public boolean onResponse(RelatedResult result, RelatedResult resultCache) {
                CLog.d(TAG, "get related response:" + result);
                // Cleared on every answer, including a failed one, so a failed page can be
                // requested again by the next scroll.
                isLoadingMore = false;

                // A fresh result is preferred; if the request failed but a cached copy exists, the
                // cached copy is shown instead.
                if (result != null) {
                    parserRelatedResult(result);
                } else if (resultCache != null) {
                    parserRelatedResult(resultCache);
                } else {
                    // Only a failure on the first page replaces the list with the error screen; a
                    // failed later page leaves the items already shown in place.
                    if (page == 1) {
                        main.setVisibility(View.GONE);
                        error.setVisibility(View.VISIBLE);
                    }
                }
                prbLoading.setVisibility(View.GONE);
                return false;
            }
        }, this);
    }

    private void parserRelatedResult(RelatedResult result) {
        if (result.success) {
            if (result.data != null) {
                RelatedData relatedData = result.data;
                // An empty item list swaps in the error panel with the no-data text and empty
                // image; the paging metadata below is still stored.
                if (relatedData.items.size() == 0) {
                    main.setVisibility(View.GONE);
                    error.setVisibility(View.VISIBLE);

                    errorView.setErrorSubtitle(getResources().getString(R.string.nodata));
                    errorView.setErrorImageResource(R.drawable.ic_empty_1);
                } else {
                    for (RelatedInfo relatedInfo : relatedData.items) {
                        // Each server item is copied field by field into a new RelatedInfo before
                        // being appended, so the adapter holds its own objects.
                        RelatedInfo info = new RelatedInfo();
                        info.id = relatedInfo.id;
                        info.name = relatedInfo.name;
                        info.logos = relatedInfo.logos;
                        info.rating = relatedInfo.rating;
                        info.developer_name = relatedInfo.developer_name;
                        info.package_id = relatedInfo.package_id;
                        info.price = relatedInfo.price;
                        info.is_favorite = relatedInfo.is_favorite;

                        if (info.version != null) {
                            info.version.code = relatedInfo.version.code;
                            info.version.file_size = relatedInfo.version.file_size;
                            info.version.name = relatedInfo.version.name;
                        }
                        moreAppsAdapter.add(info);
                    }
                }
                // Paging state comes entirely from the server; with currentPage 2 and pageCount 5,
                // the next scroll to the end asks for page 3.
                MetaObject metaObject = relatedData._meta;
                totalCount = metaObject.totalCount;
                perPage = metaObject.perPage;
                currentPage = metaObject.currentPage;
                pageCount = metaObject.pageCount;
            }
        } else {
            // On the login-required code the stored data is cleared, a LogoutEvent is posted, and
            // page 1 is requested again.
            if (result.statusCode == Configuration.REQUIRE_LOGIN_CODE) {
                clearData();
                EventBus.getDefault().post(new LogoutEvent());
                LoadListData(1);
            }
        }
    }

    private void Event() {
        // Loading is driven by onScrolled, so it is checked on every scroll movement rather than
        // only when scrolling stops.
        lstMoreApps.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Pages are fetched only while the server-reported currentPage is below pageCount.
                // The flag is set here and cleared when the page's answer arrives.
                if (isReadyForPullEnd() && !isLoadingMore) {
                    if (currentPage < pageCount) {
                        isLoadingMore = true;
                        LoadListData(currentPage + 1);
                    }
                }
            }
        });
    }

    private boolean isReadyForPullEnd() {
        // Looks at the last attached child view, which is the lowest visible row.
        final View lastView = lstMoreApps.getChildAt(lstMoreApps.getChildCount() - 1);
        final int lastPosition = lstMoreApps.getChildPosition(lastView);

        // True only when that child exists, is the adapter's last item, and its bottom edge is at
        // or above the list's bottom edge, meaning the end of the loaded data is fully in view.
        return (lastView != null && lastPosition >= lstMoreApps.getAdapter().getItemCount() - 1 && lstMoreApps.getChildAt
                (lstMoreApps.getChildCount() - 1).getBottom() <= lstMoreApps.getBottom());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) button acts like the back button; the call still falls through to the
        // superclass for its return value.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
