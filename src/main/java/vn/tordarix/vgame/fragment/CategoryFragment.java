/*
 * Shows a paged list of categories for the type passed in the fragment arguments, requested from
 * the category API ten items at a time. onCreateView binds the views and adapter, reads the type,
 * loads page 1 through initCategory and attaches a scroll listener. The listener asks for the next
 * page only when three things hold: the last row is fully on screen, no request is in flight, and
 * the server's page count allows another page. Each response, live or else cached, goes to
 * handlerCategoryResult. That method appends the items and updates paging state from the meta
 * block, or switches to the error panel. isError keeps that choice so onResume can restore the
 * same panel.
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
import android.widget.RelativeLayout;

import java.util.ArrayList;

import tr.xip.errorview.ErrorView;
import tr.xip.errorview.RetryListener;

import vn.tordarix.vgame.R;
import vn.tordarix.vgame.adapter.CategoryAdapter;
import vn.tordarix.vgame.configuration.APIConfig;
import vn.tordarix.vgame.configuration.Configuration;
import vn.tordarix.vgame.logcat.CLog;
import vn.tordarix.vgame.models.Category;
import vn.tordarix.vgame.models.GetCategoryResult;
import vn.tordarix.vgame.models.MetaObject;
import vn.tordarix.vgame.network.NetworkHelpers;

public class CategoryFragment extends BaseFragment {

    private static final String TAG = CategoryFragment.class.getSimpleName();
    /**
     * Argument key under which getNewInstance stores the category type and onCreateView reads it
     * back.
     */
    private static final String KEY_TYPE = "type";
    private RecyclerView rvCategoryList;
    private CategoryAdapter categoryAdapter;
    private ArrayList<Category> lstCategory = new ArrayList<>();
    private RelativeLayout main, error;
    private ErrorView errorView;
    /**
     * Set by response handling and read by onResume to re-show the panel that the last result
     * chose.
     */
    private boolean isError = false;
    private ProgressBar prbLoading;
    /**
     * currentPage and pageCount are copied from the server's meta block after each successful
     * response; the scroll listener loads more only while currentPage < pageCount.
     */
    private int totalCount, currentPage, pageCount, type;
    private static final int PER_PAGE = 10;

    /**
     * Starts true so scrolling cannot start a next-page load before the first response arrives; a
     * response received while the fragment is attached sets it back to false.
     */
    private boolean isLoadingMore = true;

    /**
     * onCreateView reads the type with getArguments().getInt, so the fragment has to be given
     * arguments, as this factory does.
     */
    public static Fragment getNewInstance(int type) {
        Fragment fragment = new CategoryFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_TYPE, type);
        fragment.setArguments(bundle);
        return fragment;
    }

    public CategoryFragment() {
        // Page numbering starts at 1, which is the first page initCategory requests.
        currentPage = 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView =
                inflater.inflate(R.layout.fragment_category, container, false);
        rvCategoryList = (RecyclerView) rootView.findViewById(R.id.rvCategoryList);

        main = (RelativeLayout) rootView.findViewById(R.id.main);
        error = (RelativeLayout) rootView.findViewById(R.id.error);
        errorView = (ErrorView) rootView.findViewById(R.id.error_view);
        errorView.setOnRetryListener(new RetryListener() {
            @Override
            public void onRetry() {
                // Retry shows the list panel again and reloads from page 1, replacing any current
                // items.
                initCategory();
            }
        });
        prbLoading = (ProgressBar) rootView.findViewById(R.id.prbLoading);

        errorView.setRetryButtonText(R.string.retry);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mFragmentActivity);
        rvCategoryList.setLayoutManager(linearLayoutManager);
        // The adapter wraps lstCategory, and every clear and append goes through the adapter.
        categoryAdapter = new CategoryAdapter(mFragmentActivity, lstCategory);
        rvCategoryList.setHasFixedSize(true);
        rvCategoryList.setItemAnimator(new DefaultItemAnimator());
        rvCategoryList.setAdapter(categoryAdapter);
        // The type must be read before initCategory, because the request URL is built from it.
        type = getArguments().getInt(KEY_TYPE);
        initCategory();
        initEvent();

        return rootView;
    }

    private void initEvent() {
        rvCategoryList.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Example: with currentPage 2 and pageCount 3, page 3 is requested; once it
                // arrives currentPage becomes 3 and no further load starts. The flag is set before
                // the request so repeated scroll events during the request do not fire duplicate
                // loads.
                if (isReadyForPullEnd() && !isLoadingMore && currentPage < pageCount) {
                    isLoadingMore = true;
                    LoadListData(currentPage + 1, true);
                }
            }
        });
    }

    /**
     * Returns true only when the adapter's last item is a visible child and its bottom edge is at
     * or above the RecyclerView's bottom; if the view is unbound or the check throws, it returns
     * false.
     */
    private boolean isReadyForPullEnd() {
        boolean isLAstData = false;
        if (rvCategoryList != null) {
            // ViewGroup.getChildAt returns null when the index is out of range, as it is when
            // there are no children.
            View lastView = rvCategoryList.getChildAt(rvCategoryList.getChildCount() - 1);
            int lastPos = rvCategoryList.getChildPosition(lastView);
            CLog.d(TAG, "transation pull: " + lastPos +" "+rvCategoryList.getAdapter().getItemCount());
            // Example: with 10 items, a last visible child at position 9 passes because 9 >= 10 -
            // 1.
            if (lastPos >= rvCategoryList.getAdapter().getItemCount() - 1) {
                try {
                    if (rvCategoryList.getChildAt(rvCategoryList.getChildCount()
                            - 1).getBottom() <= rvCategoryList.getBottom()) {
                        return true;
                    } else {
                        return isLAstData;
                    }
                } catch (Exception e) {
                    return isLAstData;
                }
            }
            return isLAstData;
        }
        return isLAstData;
    }

    private void initCategory() {
        main.setVisibility(View.VISIBLE);
        error.setVisibility(View.GONE);
        LoadListData(1, false);
    }

    /**
     * When isContinue is false the adapter is cleared before the request, so page 1 replaces the
     * list; when it is true the new page is appended.
     */
    private void LoadListData(int page, final boolean isContinue) {
        String url = APIConfig.getCategoryUrl(type, page, PER_PAGE);
        CLog.d(TAG, "get category url:" + url);
        prbLoading.setVisibility(View.VISIBLE);

        error.setVisibility(View.GONE);
        main.setVisibility(View.VISIBLE);
        if (!isContinue)
            categoryAdapter.clear();
        NetworkHelpers.get(mFragmentActivity, url, GetCategoryResult.class,
                new NetworkHelpers.CUrlCallback<GetCategoryResult>() {
                    @Override
                    public boolean onResponse(GetCategoryResult dataResult, GetCategoryResult dataCacheResult) {
                        // If the fragment is no longer attached when the response arrives, nothing
                        // touches views or resources, and isLoadingMore stays true.
                        if (!isAdded()) {
                            return false;
                        }
                        CLog.d(TAG, "get category response:" + dataResult);
                        isLoadingMore = false;
                        // A live result is used in preference to the cached copy; the error panel
                        // appears only when neither exists.
                        if (dataResult != null) {
                            handlerCategoryResult(dataResult);
                        } else if (dataCacheResult != null) {
                            handlerCategoryResult(dataCacheResult);
                        } else {
                            main.setVisibility(View.GONE);
                            error.setVisibility(View.VISIBLE);
                            isError = true;
                        }
                        prbLoading.setVisibility(View.GONE);
                        return false;
                    }
                });
    }

    private void handlerCategoryResult(GetCategoryResult getCategoryResult) {
        // Both the success flag and the status code must match; otherwise the no-data error panel
        // is shown and the paging state is left unchanged.
        if (getCategoryResult.success && getCategoryResult.statusCode == Configuration.REQUEST_SUCCESS) {
            // An empty page shows the no-data panel instead of the list, even when earlier pages
            // are already in the adapter.
            if (getCategoryResult.data.items.size() > 0) {
                main.setVisibility(View.VISIBLE);
                error.setVisibility(View.GONE);
                isError = false;
                categoryAdapter.addAll(getCategoryResult.data.items);
            } else {
                main.setVisibility(View.GONE);
                error.setVisibility(View.VISIBLE);
                isError = true;
                errorView.setErrorSubtitle(getResources().getString(R.string.nodata));
                errorView.setErrorImageResource(R.drawable.ic_empty_1);
            }

            // Paging state is updated for every successful response, including an empty one; for
            // example, meta with currentPage 1 and pageCount 4 allows scroll loads of pages 2 to
            // 4.
            MetaObject metaObject = getCategoryResult.data._meta;

            totalCount = metaObject.totalCount;
            currentPage = metaObject.currentPage;
            pageCount = metaObject.pageCount;
        } else {
            main.setVisibility(View.GONE);
            error.setVisibility(View.VISIBLE);
            isError = true;
            errorView.setErrorSubtitle(getResources().getString(R.string.nodata));
            errorView.setErrorImageResource(R.drawable.ic_empty_1);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the panel visibility recorded by the last response each time the fragment
        // resumes.
        if (isError) {
            main.setVisibility(View.GONE);
            error.setVisibility(View.VISIBLE);
        } else {
            main.setVisibility(View.VISIBLE);
            error.setVisibility(View.GONE);
        }
    }

}
