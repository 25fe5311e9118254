/*
 * Shows a paged list of content items in a RecyclerView and keeps it in step with the login,
 * logout and favorite events from the EventBus. initListContent picks a request URL from the
 * arguments (package game, the user's own list for type 5, the free-zone list or a filtered
 * category list) and sends it through NetworkHelpers. It then hands the live or cached answer to
 * parseContentResult, which appends the items and records currentPage and pageCount. The scroll
 * listener uses those two fields and isLoadingMore to fetch the pages that follow, while onResume
 * and the event handlers restart from page 1 with a cleared adapter. The main and error layouts
 * are switched as a pair, and isError remembers which one was shown last.
 */
package vn.tordarix.vgame.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import vn.tordarix.vgame.adapter.AppByTypeAdapter;
import vn.tordarix.vgame.configuration.APIConfig;
import vn.tordarix.vgame.configuration.Configuration;
import vn.tordarix.vgame.event.FavoriteEvent;
import vn.tordarix.vgame.event.LoginSuccessEvent;
import vn.tordarix.vgame.event.LogoutEvent;
import vn.tordarix.vgame.helpers.Utils;
import vn.tordarix.vgame.logcat.CLog;
import vn.tordarix.vgame.models.CommonModel;
import vn.tordarix.vgame.models.Content;
import vn.tordarix.vgame.models.GetContentResult;
import vn.tordarix.vgame.network.CUrl;
import vn.tordarix.vgame.network.NetworkHelpers;

public class AppByTypeFragment extends BaseFragment {

    private static final String TAG = AppByTypeFragment.class.getSimpleName();

    public static final int NEWEST_FILTER = 1;
    public static final int HOTEST_FILTER = 2;
    public static final int FEATURES_FILTER = 1;
    public static final int HOT_FILTER = 2;
    public static final int NEW_FILTER = 3;
    public static final int NO_FILTER = 0;
    public static final int ALL_FILTER = 0;
    public static final int PACKAGE_GAME_FILTER = 3;
    private static final String KEY_PACKAGE_GAME = "package_game";

    private static final String KEY_TYPE = "type";
    private static final String KEY_CATEGORY = "category";
    private static final String KEY_FILTER = "filter";
    private static final String KEY_PACKAGE_ID = "package_id";

    public static final String KEY_TITLE = "title";
    public static final String KEY_POSITION = "position";

    private RelativeLayout error;
    private RelativeLayout main;
    private ProgressBar prbLoading;
    private RecyclerView rvAppList;
    /**
     * currentPage and pageCount both come from the _meta of the last successful answer; the scroll
     * listener compares them to decide whether another page exists.
     */
    private int currentPage;
    AppByTypeAdapter appAdapter;
    SharedPreferences sharedPreferences;
    private int pageCount;

    private String access_token;
    private ErrorView errorView;

    private int type;
    private int category;
    private int filter;

    private ArrayList<Content> listContent = new ArrayList<>();
    /**
     * Set whenever the error layout replaces the list; onResume uses it to choose which layout to
     * show until the new answer arrives.
     */
    private boolean isError = false;
    private boolean isPackageGame = false;
    private boolean isLoadingMore = false;

    /**
     * Builds a category list instance. KEY_PACKAGE_GAME is not stored, so onCreateView reads
     * isPackageGame as false.
     */
    public static Fragment getNewInstance(int category, int type, int filter, String title) {
        Fragment fragment = new AppByTypeFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_TYPE, type);
        bundle.putInt(KEY_FILTER, filter);
        bundle.putInt(KEY_CATEGORY, category);
        bundle.putString(KEY_TITLE, title);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Builds a package-game instance. KEY_TYPE, KEY_FILTER and KEY_CATEGORY are not stored, so
     * initUI reads type, filter and category as the Bundle default of 0.
     */
    public static Fragment getNewInstance(int package_id, String title, boolean isPackageGame) {
        Fragment fragment = new AppByTypeFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_PACKAGE_ID, package_id);
        bundle.putString(KEY_TITLE, title);
        bundle.putBoolean(KEY_PACKAGE_GAME, isPackageGame);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Reports whether the last attached child is the adapter's last item and its bottom edge is no
     * lower than the RecyclerView's bottom, meaning the list has been scrolled to its end. Any
     * exception thrown inside the try is printed, and the method then answers false.
     */
    private boolean isReadyForPullEnd() {
        View lastView = rvAppList.getChildAt(rvAppList.getChildCount() - 1);
        int lastPosition = rvAppList.getChildPosition(lastView);

        boolean isReady = false;
        try {
            if (lastPosition >= rvAppList.getAdapter().getItemCount() - 1
                    && rvAppList.getChildAt(rvAppList.getChildCount() - 1).getBottom() <= rvAppList.getBottom()) {
                isReady = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isReady;
    }

    /**
     * Items are added only when success is set and the status is REQUEST_SUCCESS. A
     * REQUIRE_LOGIN_CODE status either asks the user to log in or logs out and reloads. Any other
     * status leaves the list and the layouts as they were.
     */
    private void parseContentResult(GetContentResult result) {
        CLog.d(TAG, "result success:" + result.success);
        if (result.success && result.statusCode == Configuration.REQUEST_SUCCESS) {
            if (result.data.items != null && result.data.items.size() > 0) {
                main.setVisibility(View.VISIBLE);
                error.setVisibility(View.GONE);
                isError = false;
                ArrayList<Content> lstContentResult = result.data.items;

                // A non-zero content_id overwrites id, so later lookups such as the favorite
                // request use it; items whose content_id is 0 keep the id they arrived with.
                for (int i = 0; i < lstContentResult.size(); i++) {
                    Content content = lstContentResult.get(i);
                    if (content.content_id != 0) {
                        content.id = content.content_id;
                    }
                    lstContentResult.set(i, content);
                }

                // This appends rather than replaces, so a fresh load depends on initListContent
                // and its callback having cleared the adapter first.
                appAdapter.addAll(lstContentResult);
            } else {
                main.setVisibility(View.GONE);
                error.setVisibility(View.VISIBLE);
                isError = true;
                errorView.setErrorSubtitle(mFragmentActivity.getResources().getString(R.string.nodata));   //subtitle message when error is occurred
                errorView.setErrorImageResource(R.drawable.ic_empty_1);     // drawable in imageView when error is occurred

                errorView.setOnRetryListener(new RetryListener() {
                    @Override
                    public void onRetry() {
                        // Retry starts again as a fresh load of page 1, which clears the adapter
                        // both before and after the request.
                        currentPage = 1;
                        main.setVisibility(View.VISIBLE);
                        error.setVisibility(View.GONE);

                        initListContent(currentPage, false);
                    }
                });
            }

            // Taken from every successful answer, including an empty one. For example, after page
            // 2 of 5 the listener may ask for page 3, and once currentPage reaches 5 it asks for
            // nothing more.
            pageCount = result.data._meta.pageCount;
            currentPage = result.data._meta.currentPage;

        } else if (result.statusCode == Configuration.REQUIRE_LOGIN_CODE) {
            // type 5 is the user's own app list, which needs a login
            if (this.type == 5) {
                main.setVisibility(View.GONE);
                error.setVisibility(View.VISIBLE);
                isError = true;

                errorView.setErrorSubtitle(getResources().getString(R.string.nologin));   //subtitle message when error is occurred
                errorView.setErrorImageResource(R.drawable.icon_nologin);     // drawable in imageView when error is occurred
                // For the own-apps list the retry button becomes a login button and starts the
                // activity's relogin flow instead of reloading.
                errorView.setRetryButtonText(getResources().getString(R.string.login));
                errorView.setOnRetryListener(new RetryListener() {
                    @Override
                    public void onRetry() {
                        ((BaseActivity) mFragmentActivity).handleRelogin();
                    }
                });
            } else {
                ((BaseActivity) mFragmentActivity).clearData();
                // For other lists the stale session is dropped: the activity clears its data, a
                // LogoutEvent goes out and page 1 is requested again. This fragment receives that
                // LogoutEvent too, and its handler starts a second page-1 load.
                EventBus.getDefault().post(new LogoutEvent());
                initListContent(1, false);
            }
        }
    }

    /**
     * page is 1-based. isContinue true appends the answer to the current rows; false rebuilds the
     * list, and the adapter is cleared right away so old rows vanish while the request is in
     * flight.
     */
    private void initListContent(int page, final boolean isContinue) {
        String access_token = VGameApplication.getInstance().access_token;
        String url = null;
        if (isPackageGame) {
            // The default of -1 marks a missing package id, and in that case url stays null.
            int package_id = getArguments().getInt(KEY_PACKAGE_ID, -1);
            if (package_id != -1) {
                url = APIConfig.getPackageGameUrl(package_id, page, access_token);
            }
        } else {
            if (type != 5) {
                if(type != Configuration.FREEZONE_TYPE) {
                    url = APIConfig.getListContentUrl(category, page, type, "", filter, access_token);
                } else {
                    url = APIConfig.getFreeZoneContentUrl(access_token, page);
                }
            } else {
                url = APIConfig.getMyApp(page, Configuration.ITEM_PER_PAGE, Configuration.ANDROID_PLATFORM, access_token);
            }
        }

        CLog.d(TAG, "request url:" + url);
        if (!isContinue) {
            appAdapter.clear();
        }
        NetworkHelpers.CUrlCallback<GetContentResult> callback = new NetworkHelpers.CUrlCallback<GetContentResult>() {

            @Override
            public boolean onResponse(GetContentResult result, GetContentResult resultCache) {
                // Answers that arrive after the fragment has left its activity are dropped before
                // any view is touched.
                if (!isAdded()) {
                    return false;
                }
                CLog.d(TAG, "get list content by type response:" + result + " " + resultCache);
                // Cleared again when the answer arrives, so two fresh loads in flight (a 401's
                // reload and the LogoutEvent's) leave one copy of page 1.
                if (!isContinue) {
                    appAdapter.clear();
                }
                // Cleared on every answer, so scrolling can ask for the next page again.
                isLoadingMore = false;
                prbLoading.setVisibility(View.GONE);
                // The live result is used first; the cached copy is parsed only when the live one
                // is null.
                if(result != null) {
                    parseContentResult(result);
                } else if(resultCache != null) {
                    parseContentResult(resultCache);
                } else {
                    // With neither, a fresh load switches to the error layout with a retry that
                    // restarts at page 1, while a failed next page only shows a toast and keeps
                    // the rows already loaded.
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
                    } else {
                        Utils.showToast(mFragmentActivity, getString(R.string.error_connect));
                    }
                }
                return false;
            }
        };

        // Shown before each request; the callback hides it again on every answer that arrives
        // while the fragment is added.
        prbLoading.setVisibility(View.VISIBLE);
        NetworkHelpers.get(mContext, url, GetContentResult.class, callback, mFragmentActivity);
    }

    /**
     * A 401 status sends the activity into its relogin flow.
     */
    private void parserBuyContentResult(CommonModel result) {
        if (result.success && result.statusCode == 200) {
        } else if (result.statusCode == 401) {
            ((BaseActivity) mFragmentActivity).handleRelogin();
        }
    }

    /**
     * position is an adapter index. The Content at that index is read before the request, so the
     * response updates that same object. type is passed straight into the favorite URL.
     */
    private void addOrRemoveFavorite(final int position, int type) {
        final Content content = appAdapter.getItemAtPostion(position);
        String url = APIConfig.getAddOrRemoveFavoriteUrl(content.id, type);

        CLog.d(TAG, "favorite url:" + url);
        String access_token = VGameApplication.getInstance().access_token;
        CUrl.get(mFragmentActivity, url, APIConfig.getCommonHeader(access_token), CommonModel.class, new CUrl.CUrlCallback<CommonModel>() {
            @Override
            public void onResponse(CommonModel result) {
                CLog.d(TAG, "favorite url:" + result);
                if (result != null) {
                    if (result.success && result.statusCode == Configuration.REQUEST_SUCCESS) {
                        // On success the flag is flipped locally and the row is rewritten at the
                        // same position, unless the adapter reports the favorite list type; the
                        // server's message is shown in both cases.
                        if(appAdapter.getType() != Configuration.FAVORITE_APP_TYPE) {
                            content.is_favorite = !content.is_favorite;
                            appAdapter.setData(position, content);
                        }
                        Utils.showToast(mFragmentActivity, result.message);
                    } else if (result.statusCode == Configuration.REQUIRE_LOGIN_CODE) {
                        ((BaseActivity)mFragmentActivity).handleRelogin();
                    }
                }
            }
        });
    }

    /**
     * Must run before any load, because it binds the views, reads type, filter and category, and
     * creates appAdapter over listContent, all of which initListContent and its callbacks use.
     */
    private void initUI(View rootView) {
        prbLoading = (ProgressBar) rootView.findViewById(R.id.prbLoading);
        rvAppList = (RecyclerView) rootView.findViewById(R.id.rvListApp);
        main = (RelativeLayout) rootView.findViewById(R.id.main);
        error = (RelativeLayout) rootView.findViewById(R.id.error);
        errorView = (ErrorView) rootView.findViewById(R.id.error_view);
        errorView.setRetryButtonText(R.string.retry);

        type = getArguments().getInt(KEY_TYPE);
        filter = getArguments().getInt(KEY_FILTER);
        category = getArguments().getInt(KEY_CATEGORY);

        appAdapter = new AppByTypeAdapter(mFragmentActivity, listContent, Configuration.NORMAL_APP_TYPE);
        rvAppList.setAdapter(appAdapter);

        sharedPreferences = mFragmentActivity.getSharedPreferences("myPref", Context.MODE_PRIVATE);

        final LinearLayoutManager linearLayout = new LinearLayoutManager(mFragmentActivity);
        rvAppList.setLayoutManager(linearLayout);
        rvAppList.setHasFixedSize(true);
        rvAppList.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The next page is requested only at the end of the list, only while
                // currentPage is below the pageCount from the last response, and only once until
                // its answer clears isLoadingMore.
                if (isReadyForPullEnd()) {
                    // For example, with currentPage 2 and pageCount 4, reaching the end asks for
                    // page 3 and sets isLoadingMore, so further scroll events send nothing until
                    // that answer comes back.
                    if(currentPage < pageCount && !isLoadingMore) {
                        isLoadingMore = true;
                        initListContent(currentPage + 1, true);
                    }
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_app_by_type, container, false);

        // Read before the first load in onResume, since initListContent chooses its URL by this
        // flag.
        isPackageGame = getArguments().getBoolean(KEY_PACKAGE_GAME, false);
        CLog.d(TAG, "(on create view)");
        initUI(rootView);
        return rootView;
    }

    private void InitData() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume starts again from page 1, so coming back to the screen drops any pages
        // loaded by scrolling.
        appAdapter.clear();
        initListContent(1, false);

        // isError still reflects the previous load at this point; the new request's answer
        // switches the layouts again when it arrives.
        if(isError) {
            main.setVisibility(View.GONE);
            error.setVisibility(View.VISIBLE);
        } else {
            main.setVisibility(View.VISIBLE);
            error.setVisibility(View.GONE);
        }
    }

    /**
     * EventBus calls these onEvent methods while the fragment is registered, between onAttach and
     * onDetach. A login shows the list layout and reloads page 1, and the request reads the
     * current access_token from VGameApplication.
     */
    public void onEvent(LoginSuccessEvent event) {
        main.setVisibility(View.VISIBLE);
        error.setVisibility(View.GONE);
        initListContent(1, false);
    }

    /**
     * Favorite toggles raised from the favorite list itself are ignored here; all others go to
     * addOrRemoveFavorite with the tapped position and the favorite type.
     */
    public void onEvent(FavoriteEvent event) {
        CLog.d(TAG, "(favorite event)");
        if(event.typeList != Configuration.FAVORITE_APP_TYPE) {
            addOrRemoveFavorite(event.position, event.typeFavorite);
        }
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
     * A logout reloads page 1 in the same way as a login, and parseContentResult's own logout path
     * also triggers this handler.
     */
    public void onEvent(LogoutEvent event) {
        main.setVisibility(View.VISIBLE);
        error.setVisibility(View.GONE);
        initListContent(1, false);
    }
}
