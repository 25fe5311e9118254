/*
 * Shows the content items of one category (id 11) in a RecyclerView, loading page 1 when the view
 * is built and further pages when the list is scrolled to its end. loadListData cancels any
 * pending request tagged "GET_ALL_CONTENT_TAG" and fetches a page through CUrl. Its callback
 * clears isLoadingMore and passes the result to parserContentResult, which appends each item to
 * appAdapter. The scroll listener requests the next page only when the last row is fully shown, no
 * load is pending and the adapter holds fewer items than the server's total.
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

public class FavoriteFragment extends BaseFragment {

  private static final String TAG = FavoriteFragment.class.getSimpleName();
  RecyclerView rvFavoriteApp;
  ProgressBar prbLoading;

  AppAdapter appAdapter;
  ArrayList<ListContentItemInfo> listContentInfo = new ArrayList<>();
  LinearLayoutManager mLayoutManager;
  /**
   * Starts true, so scrolling cannot trigger a page load before the first load answers.
   * loadListData's callback clears it when each response arrives.
   */
  private boolean isLoadingMore = true;
  private static final int NUMBER_OF_COLUMN = 2;
  /**
   * Taken from the server's total_quantity on each successful response; it stays 0 until then, so
   * scrolling requests nothing before the first successful page.
   */
  private int total_items_count;

  public static Fragment getNewInstance() {

    Fragment fragment = new FavoriteFragment();


    return fragment;
  }

  public FavoriteFragment() {

  }

  /**
   * Failed results are ignored, leaving both the count and the list as they were. Only the title,
   * icon, author and capacity are copied into each new list item, and its icon drawable is set to
   * null.
   */
  private void parserContentResult(ContentResult result) {
    if (result.success) {

      total_items_count = result.total_quantity;

      if (result.items != null) {


        for (ContentInfoResult contentInfoResult : result.items) {

          ListContentItemInfo contentInfo = new ListContentItemInfo();
          contentInfo.vietnamese_title = contentInfoResult.vietnamese_title;
          contentInfo.application_icon = contentInfoResult.application_icon;
          contentInfo.application_author = contentInfoResult.application_author;
          contentInfo.application_capacity = contentInfoResult.application_capacity;
          contentInfo.application_icon_drawable = null;

          appAdapter.add(contentInfo);
        }
      }
    }
  }

  /**
   * True only when the last laid-out child holds the adapter's last position and its bottom does
   * not pass the RecyclerView's bottom, meaning the end of the list is fully in view.
   */
  private boolean isReadyForPullEnd() {
    boolean isReady = false;
    View lastView = rvFavoriteApp.getChildAt(rvFavoriteApp.getChildCount() - 1);
    int lastPosition = rvFavoriteApp.getChildPosition(lastView);
    if (lastView != null && lastPosition >= rvFavoriteApp.getAdapter().getItemCount() - 1) {
      if (rvFavoriteApp.getChildAt(rvFavoriteApp.getChildCount() - 1).getBottom() <= rvFavoriteApp.getBottom()) {
        isReady = true;
      }
    }
    return isReady;
  }

  /**
   * Shows the progress bar before the request and hides it in the callback. isLoadingMore is
   * cleared even when the result is null, so a later scroll can ask for the page again.
   */
  private void loadListData(int page) {
    NetworkHelpers.cancelRequestByTag("GET_ALL_CONTENT_TAG");
    String getAllContentUrl = APIConfig.getContentInCategoryUrl(11, page);
    CLog.d(TAG, "Get all content url:" + getAllContentUrl);
    prbLoading.setVisibility(View.VISIBLE);
    CUrl.get(mFragmentActivity, getAllContentUrl, ContentResult.class, new CUrl.CUrlCallback<ContentResult>() {
      @Override
      public void onResponse(ContentResult result) {
        CLog.d(TAG, "Get all content response:" + result);
        isLoadingMore = false;
        if (result != null) {
          parserContentResult(result);
        }
        CLog.d(TAG, (rvFavoriteApp.getAdapter().getItemCount()-1)+"");

        prbLoading.setVisibility(View.GONE);
      }
    });
  }

  private void initData() {
    loadListData(1);
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    final View rootView = inflater.inflate(R.layout.fragment_favorite, container, false);
    rvFavoriteApp = (RecyclerView) rootView.findViewById(R.id.rvFavoriteApp);
    prbLoading = (ProgressBar) rootView.findViewById(R.id.prbLoading);
    mLayoutManager = new LinearLayoutManager(mFragmentActivity);
    rvFavoriteApp.setItemAnimator(new DefaultItemAnimator());
    rvFavoriteApp.setLayoutManager(mLayoutManager);

    appAdapter =
        new AppAdapter(mFragmentActivity, listContentInfo, Configuration.FAVORITE_APP_TYPE);
    rvFavoriteApp.setAdapter(appAdapter);

    rvFavoriteApp.setOnScrollListener(new RecyclerView.OnScrollListener() {

      @Override public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
      }

      @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        if (isReadyForPullEnd()) {

          // Example: with a total of 23 and 20 items loaded, a load starts; once 23 items are
          // loaded, scrolling stops requesting pages.
          if (!isLoadingMore && rvFavoriteApp.getAdapter().getItemCount() < total_items_count) {

            // Set before the request so that further onScrolled calls during the same fling do not
            // send duplicate requests.
            isLoadingMore = true;
            // The next page number comes from the current item count, taking pages as 10 items. A
            // multiple of 10 maps straight on: 20 items gives 20/10+1 = page 3. Any other count
            // rounds its partial page up first: 23 items gives 33/10+1 = page 4.
            int next_limit = rvFavoriteApp.getAdapter().getItemCount();
            if (next_limit % Configuration.ITEM_PER_PAGE != 0) {
              next_limit += Configuration.ITEM_PER_PAGE;
            }
            next_limit = next_limit / Configuration.ITEM_PER_PAGE + 1;
            loadListData(next_limit);
          }
        }
      }
    });

    // Must run after the adapter is attached, because the response appends straight into
    // appAdapter.
    initData();
    return rootView;
  }
}
