/*
 * Shows the signed-in user's transactions as a paged list in a RecyclerView. Page 1 loads when the
 * view is created, and again after each LoginSuccessEvent; scrolling to the end of the list then
 * fetches the next page and appends it. Every response passes through parserContentResult, which
 * adds the rows to the adapter and stores the server's paging meta (currentPage, pageCount) that
 * the scroll listener reads. The main and error panels swap so that one of them is visible,
 * showing either the list or an ErrorView for a connection failure, an empty result or a
 * login-required status.
 */
package vn.tordarix.vgame.fragment;

import android.app.Activity;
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

import de.greenrobot.event.EventBus;

import tr.xip.errorview.ErrorView;
import tr.xip.errorview.RetryListener;

import vn.tordarix.vgame.R;
import vn.tordarix.vgame.activity.BaseActivity;
import vn.tordarix.vgame.activity.VGameApplication;
import vn.tordarix.vgame.adapter.TransactionAdapter;
import vn.tordarix.vgame.configuration.APIConfig;
import vn.tordarix.vgame.configuration.Configuration;
import vn.tordarix.vgame.event.LoginSuccessEvent;
import vn.tordarix.vgame.helpers.Utils;
import vn.tordarix.vgame.logcat.CLog;
import vn.tordarix.vgame.models.MetaObject;
import vn.tordarix.vgame.models.TransactionData;
import vn.tordarix.vgame.models.TransactionInfo;
import vn.tordarix.vgame.models.TransactionResult;
import vn.tordarix.vgame.network.NetworkHelpers;

public class TransactionFragment extends BaseFragment {
    private static final String TAG = TransactionFragment.class.getSimpleName();
    /**
     * Page size sent with every request, together with the page number, to
     * APIConfig.getTransaction.
     */
    private static final int PER_PAGE = 10;
    private TransactionAdapter adapter;
    private RecyclerView lstTransaction;
    /**
     * Copied from the server meta after each successful response; more pages load only while
     * currentPage < pageCount. Before the first response it is 0, so scrolling cannot request
     * anything.
     */
    private int pageCount;
    private int totalCount;
    private RelativeLayout main;
    private RelativeLayout error;
    ProgressBar prbLoading;
    private ErrorView errorView;
    SharedPreferences sharedpreferences;
    /**
     * Starts true so that scroll events before the first response do nothing. Each response clears
     * it, and it is set again just before each follow-up request, so only one next-page request is
     * in flight at a time.
     */
    private boolean isLoadingMore = true;
    /**
     * Last page number the server reported, not the last one requested; a failed follow-up load
     * leaves it unchanged, so the next scroll asks for the same page again.
     */
    private int currentPage = 1;
    /**
     * Backing list given to the adapter; rows are added and cleared through the adapter, not
     * through this list.
     */
    private ArrayList<TransactionInfo> listTransaction;

    public static Fragment getNewInstance() {
        return new TransactionFragment();
    }

    public TransactionFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CLog.d(TAG, "(on create view)");
        View view = inflater.inflate(R.layout.fragment_transaction, container,
                false);
        // InitUI has to run first because LoadListData uses the adapter, panels and progress bar
        // that it creates. The scroll listener is attached only after the first request has
        // started.
        InitUI(view);
        InitData();
        Event();
        return view;
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registered here and unregistered in onDetach, so onEvent runs only while the fragment is
        // attached.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

    private void InitUI(View view) {
        lstTransaction = (RecyclerView)  view.findViewById(R.id.lstTransaction);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        lstTransaction.setLayoutManager(llm);
        // Marks the RecyclerView's size as independent of adapter content changes, so appending a
        // page does not change the list's size.
        lstTransaction.setHasFixedSize(true);
        lstTransaction.setItemAnimator(new DefaultItemAnimator());
        prbLoading = (ProgressBar) view.findViewById(R.id.prbLoading);
        main = (RelativeLayout)view.findViewById(R.id.main);
        error = (RelativeLayout)view.findViewById(R.id.error);
        errorView = (ErrorView) view.findViewById(R.id.error_view);
        errorView.setRetryButtonText(R.string.retry);
        listTransaction =  new ArrayList<>();
        // The adapter gets the same list instance that it will fill and clear.
        adapter = new TransactionAdapter(mContext, listTransaction);
        lstTransaction.setAdapter(adapter);
    }

    /**
     * Full reload: shows the list panel and requests page 1 with isContinue false, which empties
     * the adapter first.
     */
    private void InitData(){
        main.setVisibility(View.VISIBLE);
        error.setVisibility(View.GONE);
        LoadListData(1,false);
    }
    /**
     * Called by EventBus when a LoginSuccessEvent is posted; the list reloads from page 1 using
     * the new access token.
     */
    public void onEvent(LoginSuccessEvent event) {
        InitData();
    }
    /**
     * Requests one page. isContinue true appends to the current rows, and false replaces them. If
     * a first load fails with no cache, the error panel with a retry button appears; if a
     * follow-up load fails, only a toast is shown and the loaded rows stay.
     */
    private void LoadListData(int page,final boolean isContinue) {
        sharedpreferences = mFragmentActivity.getSharedPreferences("myPref", Context.MODE_PRIVATE);
        String access_token = VGameApplication.getInstance().access_token;
        main.setVisibility(View.VISIBLE);
        error.setVisibility(View.GONE);
        String url = APIConfig.getTransaction(page,PER_PAGE,access_token);
        // Clears before the request, so a reload shows an empty list while it waits instead of the
        // old rows.
        if(!isContinue) {
            adapter.clear();
        }
        CLog.d(TAG, "Get all content url:" + url);
        prbLoading.setVisibility(View.VISIBLE);
        if (mFragmentActivity != null)
        NetworkHelpers.get(mFragmentActivity, url, TransactionResult.class, new NetworkHelpers.CUrlCallback<TransactionResult>() {
            @Override
            public boolean onResponse(TransactionResult res, TransactionResult cache) {
                CLog.d(TAG, "get content detail response:" + res + " " + cache);

                // Cleared on every outcome, including failure, so a later scroll can try again.
                isLoadingMore = false;
                if (res != null) {
                    main.setVisibility(View.VISIBLE);
                    error.setVisibility(View.GONE);
                    parserContentResult(res);
                } else if (cache != null) {
                    main.setVisibility(View.VISIBLE);
                    error.setVisibility(View.GONE);
                    parserContentResult(cache);
                }
                else {
                    if (!isContinue) {
                        main.setVisibility(View.GONE);
                        error.setVisibility(View.VISIBLE);
                        // Replaces what an earlier empty page or 401 left on the panel.
                        showConnectionError(errorView);
                        errorView.setOnRetryListener(new RetryListener() {
                            @Override
                            public void onRetry() {
                                InitData();
                            }
                        });
                    }
                    else Utils.showToast(mFragmentActivity, getString(R.string.error_connect));
                }
                prbLoading.setVisibility(View.GONE);

                return false;
            }
        }, mFragmentActivity);
    }
    /**
     * Only a success flag together with REQUEST_SUCCESS adds rows. REQUIRE_LOGIN_CODE switches to
     * the login panel, and any other status leaves the screen as it is.
     */
    private void parserContentResult(TransactionResult result){
        if (result.success && result.statusCode == Configuration.REQUEST_SUCCESS) {
            if (result.data != null) {

                TransactionData data = result.data;
                // Any page with zero items swaps the whole list for the no-data panel, including a
                // follow-up page reached by scrolling.
                if (data.items.size()==0)
                {
                    main.setVisibility(View.GONE);
                    error.setVisibility(View.VISIBLE);
                    errorView.setErrorSubtitle(getResources().getString(R.string.nodata));
                    errorView.setErrorImageResource(R.drawable.ic_empty_1);
                    errorView.setOnRetryListener(new RetryListener() {
                        @Override
                        public void onRetry() {
                            // Resets the page before reloading so that paging starts over from
                            // page 1.
                            TransactionFragment.this.currentPage = 1;
                            InitData();
                        }
                    });
                }else {

                    for (TransactionInfo item : data.items) {
                        // Each row is a new TransactionInfo with the fields copied from the parsed
                        // item, and that copy is what the adapter receives.
                        TransactionInfo info = new TransactionInfo();
                        info.id = item.id;
                        info.user_id = item.user_id;
                        info.username = item.username;
                        info.msisdn = item.msisdn;
                        info.package_id = item.package_id;
                        info.package_name = item.package_name;
                        info.content_id = item.content_id;
                        info.content_name = item.content_name;
                        info.time_amount = item.time_amount;
                        info.status = item.status;
                        info.service_number = item.service_number;
                        info.description = item.description;
                        info.cost = item.cost;
                        info.type = item.type;
                        info.channel_type = item.channel_type;
                        info.telco_code = item.telco_code;
                        info.telco_event_id = item.telco_event_id;
                        info.client_ip = item.client_ip;
                        info.application = item.application;
                        info.partner_id = item.partner_id;
                        info.charging_code = item.charging_code;
                        info.created_at = item.created_at;
                        info.updated_at = item.updated_at;
                        adapter.add(info);
                    }
                }
                // Paging meta is read for empty pages too, so pageCount is updated even when the
                // no-data panel shows. For example, meta reporting currentPage 2 of pageCount 5
                // lets the next scroll ask for page 3.
                MetaObject meta = data._meta;
                totalCount = meta.totalCount;
                currentPage = meta.currentPage;
                pageCount = meta.pageCount;

            }
        }
        else if (result.statusCode == Configuration.REQUIRE_LOGIN_CODE) {
            main.setVisibility(View.GONE);
            error.setVisibility(View.VISIBLE);
            errorView.setErrorSubtitle(getResources().getString(R.string.nologin));
            errorView.setErrorImageResource(R.drawable.icon_nologin);
            // The button text changes from retry to login here; a failed first load sets it back.
            errorView.setRetryButtonText(getResources().getString(R.string.login));
            // The login button hands over to the host activity's relogin flow, so the host must be
            // a BaseActivity.
            errorView.setOnRetryListener(new RetryListener() {
                @Override
                public void onRetry() {
                    ((BaseActivity)mFragmentActivity).handleRelogin();
                }
            });
        }
    }
    private void Event(){

        // onScrolled fires on every scroll step, so both the end-of-list check and the
        // isLoadingMore flag are needed to keep one step from starting several requests.
        lstTransaction.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (isReadyForPullEnd() && !isLoadingMore){
                    // Example: after page 2 of 3 the listener requests page 3; once meta says page
                    // 3 of 3, scrolling stops fetching.
                    if (currentPage < pageCount) {
                        isLoadingMore = true;
                        LoadListData((currentPage + 1),true);
                    }
                }
            }
        });

    }
    /**
     * True only when the last attached child is the adapter's last item and its bottom is no lower
     * than the list's bottom. Example: with 10 rows, the child at position 9 qualifies because 9
     * >= 10 - 1. With no children, getChildAt gets index -1 and lastChild is null, so the result
     * stays false.
     */
    private boolean isReadyForPullEnd() {
        boolean isReady = false;
        if (lstTransaction != null) {
            View lastChild = lstTransaction.getChildAt(lstTransaction.getChildCount() - 1);
            int pos = lstTransaction.getChildPosition(lastChild);
            CLog.d(TAG, "transation pull: " + pos + " " + lstTransaction.getAdapter().getItemCount());
            if (lastChild != null && pos >= lstTransaction.getAdapter().getItemCount() - 1
                    && lstTransaction.getChildAt(lstTransaction.getChildCount() - 1).getBottom() <= lstTransaction.getBottom()) {
                isReady = true;
            }
        }
        return isReady;
    }
}
