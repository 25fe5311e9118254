/*
 * Lists the user's favorite apps page by page and removes a row when the user takes it out of
 * favorites. onCreateView builds the list and loads page 1; the scroll listener asks for the next
 * page while the last response reports more pages. Each response goes through parserContentResult,
 * which appends rows and updates the paging counters, or swaps the list panel for an error panel
 * when the list is empty or a login is needed. A FavoriteEvent for this list type calls the server
 * to change that app and drops its row; other list types and FavoriteListReloadEvent reload from
 * page 1.
 */
package vn.tordarix.vgame.fragment;

import android.app.Activity;
import android.content.Context;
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
import vn.tordarix.vgame.adapter.AppByTypeAdapter;
import vn.tordarix.vgame.configuration.APIConfig;
import vn.tordarix.vgame.configuration.Configuration;
import vn.tordarix.vgame.event.FavoriteEvent;
import vn.tordarix.vgame.event.FavoriteListReloadEvent;
import vn.tordarix.vgame.helpers.Utils;
import vn.tordarix.vgame.logcat.CLog;
import vn.tordarix.vgame.models.CommonModel;
import vn.tordarix.vgame.models.Content;
import vn.tordarix.vgame.models.GetContentResult;
import vn.tordarix.vgame.network.CUrl;

public class FavAppFragment extends BaseFragment{

	private static final String TAG = FavAppFragment.class.getSimpleName();
	private RecyclerView rvListApp;
	private ProgressBar prbLoading;
	/**
	 * Used only for the first load and for reloads after a FavoriteEvent from another list; later
	 * pages come from currentPage.
	 */
	private int page = 1;
	/**
	 * currentPage and pageCount are copied from the paging data of each successful response and
	 * decide whether scrolling loads another page.
	 */
	private int currentPage;
	private int pageCount;
	private AppByTypeAdapter adapter;
	private String access_token;
	private ArrayList<Content> lstContent;
	/**
	 * main holds the list and error holds the error view; each load and each response make one of
	 * them visible and hide the other.
	 */
	private RelativeLayout error, main;
    private ErrorView errorView;
	/**
	 * Set by the scroll listener before a next-page request and cleared on any response, so one
	 * page request is in flight at a time.
	 */
	private boolean isLoadingMore = false;

	private void initUI(View view) {
		rvListApp = (RecyclerView) view.findViewById(R.id.rvListApp);
		prbLoading = (ProgressBar) view.findViewById(R.id.prbLoading);

		main = (RelativeLayout) view.findViewById(R.id.main);
		error = (RelativeLayout) view.findViewById(R.id.error);
		errorView = (ErrorView) view.findViewById(R.id.error_view);
        errorView.setRetryButtonText(R.string.retry);

		rvListApp.setHasFixedSize(true);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mFragmentActivity);
		rvListApp.setLayoutManager(linearLayoutManager);
		rvListApp.setItemAnimator(new DefaultItemAnimator());

		lstContent = new ArrayList<Content>();
		// list type 7 = favorite list
		adapter = new AppByTypeAdapter(mFragmentActivity, lstContent, Configuration.FAVORITE_APP_TYPE);
		// setup adapter
		rvListApp.setAdapter(adapter);

		// setup OnScrollListener

		rvListApp.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				if (Configuration.isReadyForPullEnd(recyclerView)) {
                    // Both counters are 0 until the first response arrives, so no extra page is
                    // requested before then. isLoadingMore holds back repeats until the answer.
                    if(currentPage < pageCount && !isLoadingMore) {
                        isLoadingMore = true;
                        initListFavorite(currentPage + 1, true);
                    }
				}
			}
		});
	}

	/**
	 * Success needs both the success flag and the success status code; a login-required status
	 * shows the login panel, and any other failure leaves the panels as initListFavorite set them.
	 */
	private void parserContentResult(GetContentResult result){
        ArrayList<Content> lstContents = new ArrayList<>();
		if (result.success && result.statusCode == Configuration.REQUEST_SUCCESS) {

            // An empty page shows the no-data panel whose retry button reloads from page 1 with
            // the list cleared.
            if(result.data.items.size() == 0){
                main.setVisibility(View.GONE);
                error.setVisibility(View.VISIBLE);
                errorView.setErrorSubtitle(getResources().getString(R.string.nodata));
                errorView.setErrorImageResource(R.drawable.ic_empty_1);
                errorView.setOnRetryListener(new RetryListener() {
                    @Override
                    public void onRetry() {
                        CLog.d(TAG, "(on retry)");
                        initListFavorite(1, false);
                    }
                });
            }else{
                error.setVisibility(View.GONE);
                main.setVisibility(View.VISIBLE);
                for(Content content : result.data.items){
                    // The server's content_id is copied into id because addOrRemoveFavorite builds
                    // its request from content.id.
                    content.id = content.content_id;
                    lstContents.add(content);
                }
                adapter.addAll(lstContents);
            }
            // The paging counters are updated for empty pages too, so scrolling stops once
            // currentPage reaches pageCount.
            pageCount = result.data._meta.pageCount;
            currentPage = result.data._meta.currentPage;
		}else if(result.statusCode == Configuration.REQUIRE_LOGIN_CODE){
            try {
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
            }catch (Exception exc){}
		}
	}

	/**
	 * With isContinue false the rows are cleared first, so the page replaces the list; with true
	 * the page is appended for scrolling.
	 */
	private void initListFavorite(int page, boolean isContinue) {
		if(!isContinue) {
			adapter.clear();
		}

		access_token = VGameApplication.getInstance().access_token;

		String url = APIConfig.getFavoriteListUrl("", page, access_token);
		CLog.d(TAG, "get list favorite url:" + url);
		
		// The list panel and spinner are shown before the request, so a stale error panel
		// disappears while loading.
		error.setVisibility(View.GONE); 
        main.setVisibility(View.VISIBLE);		
		prbLoading.setVisibility(View.VISIBLE);
		try {
			CUrl.get(mFragmentActivity, url, GetContentResult.class, new CUrl.CUrlCallback<GetContentResult>() {
				@Override
				public void onResponse(GetContentResult result) {
					// Responses arriving after the fragment left its activity are dropped, because
					// the handler touches views and resources.
					if (!isAdded()) {
						return;
					}
					CLog.d(TAG, "get list favorite response:" + result);
					// Cleared before the null check so a failed page request does not block later
					// scroll loads.
					isLoadingMore = false;
					if (result != null) {
						parserContentResult(result);
					} else {
						main.setVisibility(View.GONE);
						error.setVisibility(View.VISIBLE);
					}

					prbLoading.setVisibility(View.GONE);
				}
			});
		} catch (Exception e) {
		}

	}

	public static Fragment getNewInstance() {
		return new FavAppFragment();
	}

	@Override
	public void onResume() {
		super.onResume();
		CLog.d(TAG, "(on resume)");

        // Resuming shows the list layout when it holds rows; otherwise the panel the last load left
        // stays, so an error view keeps its retry or login button.
        if (!lstContent.isEmpty()) {
            main.setVisibility(View.VISIBLE);
            error.setVisibility(View.GONE);
        }
	}

    private void addOrRemoveFavorite(final int position, int type){
        // The row's item is taken when the event arrives, and the callback removes that item
        // wherever it is by then.
        final Content content = adapter.getItemAtPostion(position);

        // content.id here is the value parserContentResult copied from content_id.
        String url = APIConfig.getAddOrRemoveFavoriteUrl(content.id, type);
        CLog.d(TAG, "favorite url:" + url);

        mFragmentActivity.getSharedPreferences("myPref", Context.MODE_PRIVATE);
        final String access_token = VGameApplication.getInstance().access_token;

        CUrl.get(mFragmentActivity, url, APIConfig.getCommonHeader(access_token), CommonModel.class, new CUrl.CUrlCallback<CommonModel>() {
            @Override
            public void onResponse(CommonModel result) {
                CLog.d(TAG, "favorite url:" + result);
                // Any non-null response removes the row, if still listed, and shows its message as
                // a toast.
                if (result != null) {
                    int index = lstContent.indexOf(content);
                    if (index >= 0) {
                        adapter.remove(index);
                    }
                    Utils.showToast(mFragmentActivity, result.message);
                }
            }
        });

    }

	/**
	 * A typeList equal to the favorite list's type means the position refers to this adapter's
	 * rows; any other type means favorites changed elsewhere, so the whole list reloads from page
	 * 1.
	 */
	public void onEvent(FavoriteEvent event){
		CLog.d(TAG, "(On Event)");
		if(event.typeList == Configuration.FAVORITE_APP_TYPE) {
            addOrRemoveFavorite(event.position, event.typeFavorite);
        }else{
            page = 1;
            initListFavorite(page, false);
        }
	}

	/**
	 * initUI must run before the first load, since initListFavorite uses the adapter and the
	 * panels it creates.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		CLog.d(TAG, "(on create view)");
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_fav_app, container,
				false);
		initUI(rootView);
		// get list favorite
		initListFavorite(page, false);
		return rootView;
	}

    /**
     * Any reload request clears the rows and starts again from page 1.
     */
    public void onEvent(FavoriteListReloadEvent evt){
        initListFavorite(1, false);
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Registering here and unregistering in onDetach limits both onEvent handlers to the time
		// the fragment is attached.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDetach() {
		EventBus.getDefault().unregister(this);
		super.onDetach();
	}
}
