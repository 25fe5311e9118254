/*
 * Lists the applications of one category and loads more as the user scrolls. loadListData fetches
 * a page with CUrl.get, and parserContentResult copies each ContentInfoResult into a
 * ListContentItemInfo appended to appAdapter while recording the server's total_quantity. The
 * scroll listener, gated by isLoadingMore and isReadyForPullEnd, works out the next page number
 * from how many items are already loaded and stops once that count reaches the total. The first
 * page is requested from onCreateView, so each view creation starts a new list.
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
import android.widget.ProgressBar;

import java.util.ArrayList;

import vn.tordarix.vgame.R;
import vn.tordarix.vgame.adapter.AppAdapter;
import vn.tordarix.vgame.configuration.APIConfig;
import vn.tordarix.vgame.configuration.Configuration;
import vn.tordarix.vgame.logcat.CLog;
import vn.tordarix.vgame.models.ContentInfoResult;
import vn.tordarix.vgame.models.ContentResult;
import vn.tordarix.vgame.models.ListContentItemInfo;
import vn.tordarix.vgame.network.CUrl;
import vn.tordarix.vgame.network.NetworkHelpers;

public class AppFragment extends BaseFragment {

    private static final String TAG = AppFragment.class.getSimpleName();

    private static final String KEY_CATEGORY_ID = "category_id";
    private static final String KEY_CATEGORY_NAME = "category_name";
    private static final String KEY_INSTALLED_APP = "installed_app";

    private ArrayList<ListContentItemInfo> lstContentInfo;
    private RecyclerView rvListApp;

    private ProgressBar prbLoading;
    private int categoryId;
    private AppAdapter appAdapter;

    /**
     * Total reported by the last successful response. It is 0 until then, and that blocks paging
     * because no item count is below it.
     */
    private int total_items_count;
    /**
     * Starts true so that scrolling cannot request a page before the first load answers.
     * loadListData's callback clears it when the response arrives.
     */
    private boolean isLoadingMore = true;

    public static Fragment getNewInstance(int categoryId, String categoryName, boolean isInstalledApp) {
        Fragment fragment = new AppFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_CATEGORY_ID, categoryId);
        bundle.putString(KEY_CATEGORY_NAME, categoryName);
        bundle.putBoolean(KEY_INSTALLED_APP, isInstalledApp);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * An unsuccessful response changes nothing. Each item is appended on its own, with its icon
     * drawable left null.
     */
    private void parserContentResult(ContentResult result) {
        if(result.success) {
            total_items_count = result.total_quantity;
            if(result.items!=null) {
                for (ContentInfoResult contentInfoResult : result.items) {
                    ListContentItemInfo contentInfo = new ListContentItemInfo();
                    contentInfo.application_id = contentInfoResult.application_id;
                    contentInfo.vietnamese_title = contentInfoResult.vietnamese_title;
                    contentInfo.application_package = contentInfoResult.application_package;
                    contentInfo.application_icon = contentInfoResult.application_icon;
                    contentInfo.application_author = contentInfoResult.application_author;
                    contentInfo.application_capacity = contentInfoResult.application_capacity;
                    contentInfo.application_newest_version = contentInfoResult.application_newest_version;
                    contentInfo.application_icon_drawable = null;

                    appAdapter.add(contentInfo);
                }
            }
        }
    }

    /**
     * page is 1-based. Any pending NetworkHelpers request under the tag GET_ALL_CONTENT_TAG is
     * cancelled before this request is sent.
     */
    private void loadListData(int categoryID, int page) {
        prbLoading.setVisibility(View.VISIBLE);
        NetworkHelpers.cancelRequestByTag("GET_ALL_CONTENT_TAG");

        String url = APIConfig.getContentInCategoryUrl(categoryID, page);
        CLog.d(TAG, "Get all content url:" + url);
        prbLoading.setVisibility(View.VISIBLE);
        CUrl.get(mFragmentActivity, url,
                ContentResult.class, new CUrl.CUrlCallback<ContentResult>() {

                    @Override
                    public void onResponse(ContentResult result) {
                        CLog.d(TAG, "Get all content response:" + result);
                        // Cleared even when the result is null, so a page that failed can be asked
                        // for again on the next scroll.
                        isLoadingMore = false;
                        if (result != null) {
                            parserContentResult(result);
                        }
                        prbLoading.setVisibility(View.GONE);
                    }

                });
    }

    /**
     * True when the last attached child is the adapter's last item and its bottom is no lower than
     * the RecyclerView's bottom; the null check makes it false when no child is attached.
     */
    private boolean isReadyForPullEnd() {
        View lastView = rvListApp.getChildAt(rvListApp.getChildCount() - 1);
        int lastPosition = rvListApp.getChildPosition(lastView);
        return lastView != null && lastPosition >= rvListApp.getAdapter().getItemCount() - 1
                && rvListApp.getChildAt(rvListApp.getChildCount() - 1).getBottom() <= rvListApp.getBottom();
        }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        lstContentInfo = new ArrayList<>();
        rvListApp = (RecyclerView) rootView.findViewById(R.id.rvListApp);

        // A missing or zero category argument leaves categoryId at its default of 0.
        if(getArguments().getInt(KEY_CATEGORY_ID) != 0) {
            categoryId = getArguments().getInt(KEY_CATEGORY_ID);
        }

        prbLoading = (ProgressBar) rootView.findViewById(R.id.prbLoading);

        rvListApp.setHasFixedSize(true);
        rvListApp.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mFragmentActivity);
        rvListApp.setLayoutManager(mLayoutManager);

        // lstContentInfo is a new list for each view, so rows from an earlier view are not carried
        // over.
        appAdapter = new AppAdapter(mFragmentActivity, lstContentInfo, Configuration.NORMAL_APP_TYPE);
        rvListApp.setAdapter(appAdapter);

        loadListData(categoryId, 1);

        rvListApp.setOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);


                // The flag is checked first, so while a page is in flight scroll events skip the
                // layout checks entirely.
                if (!isLoadingMore) {
                    if (isReadyForPullEnd()) {
                        if(rvListApp.getAdapter().getItemCount() < total_items_count) {
                            isLoadingMore = true;
                            // pages hold 10 items each
                            int page = rvListApp.getAdapter().getItemCount() / Configuration.ITEM_PER_PAGE + 1;
                            loadListData(categoryId, page);
                        }
                    }
                }


            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
