/*
 * Shows a paged list of VIP packages from the package API and lets the user buy or drop one after
 * confirming. onCreateView builds the views, loads page 1 and then installs a scroll listener that
 * asks for the next page once the last row is fully visible and no load is running. Each response
 * goes through parserVipPackageResult, which appends items and copies the paging counters from the
 * response meta, or swaps the list for an error panel on empty data or a login-required code.
 * EventBus delivers buy, login and logout events between onAttach and onDetach, and each of these
 * paths can reload from page 1.
 */
package vn.tordarix.vgame.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.pnikosis.materialishprogress.ProgressWheel;

import de.greenrobot.event.EventBus;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import tr.xip.errorview.ErrorView;
import tr.xip.errorview.RetryListener;

import vn.tordarix.vgame.R;
import vn.tordarix.vgame.activity.BaseActivity;
import vn.tordarix.vgame.activity.VGameApplication;
import vn.tordarix.vgame.adapter.PackageAdapter;
import vn.tordarix.vgame.configuration.APIConfig;
import vn.tordarix.vgame.configuration.Configuration;
import vn.tordarix.vgame.event.BuyPackageEvent;
import vn.tordarix.vgame.event.LoginSuccessEvent;
import vn.tordarix.vgame.event.LogoutEvent;
import vn.tordarix.vgame.helpers.Utils;
import vn.tordarix.vgame.logcat.CLog;
import vn.tordarix.vgame.models.CommonModel;
import vn.tordarix.vgame.models.GetVipPackageResult;
import vn.tordarix.vgame.models.MetaObject;
import vn.tordarix.vgame.models.UserPackageInfo;
import vn.tordarix.vgame.network.CUrl;
import vn.tordarix.vgame.network.NetworkHelpers;

public class VipZoneFragment extends BaseFragment {
    private static final String TAG = VipZoneFragment.class.getSimpleName();
    /**
     * Argument key under which getNewInstance stores the position passed to it.
     */
    public static final String KEY_POSITION = "position";
    private RecyclerView rvListPackage;
    private PackageAdapter adapter;
    /**
     * Backing list handed to the adapter in initUI.
     */
    private ArrayList<UserPackageInfo> listPackage;
    private ProgressWheel prbLoading;
    /**
     * Starts true so scrolling cannot request another page before the first response; a fresh
     * network result or a failed next page clears it, so after a cache-only response paging
     * stays off.
     */
    private boolean isLoadingMore = true;
    private RelativeLayout main, error;
    private ErrorView errorView;

    /**
     * These paging counters are overwritten from the response meta on each successful parse.
     * pageCount stays 0 until then, so currentPage < pageCount blocks paging before any data
     * arrives.
     */
    private int totalCount;
    private int currentPage = 1;
    private int pageCount;
    /**
     * Refreshed from the application on every load, so a login or logout between loads changes the
     * header sent.
     */
    private String access_token;

    public static Fragment getNewInstance(int pos) {
        Fragment fragment = new VipZoneFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_POSITION, pos);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registration here is paired with the unregister in onDetach, so the onEvent methods run
        // only while the fragment is attached.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        CLog.d(TAG, "(on create view)");
        View rootView = inflater.inflate(R.layout.fragment_vip_zone, container, false);
        // Order matters: LoadListData touches main, error, adapter and prbLoading, so initUI must
        // have found those views before initData runs.
        initUI(rootView);
        initData();
        initEvent();
        return rootView;
    }

    private void initEvent() {
        rvListPackage.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Example: with meta currentPage 2 and pageCount 3, reaching the end requests page
                // 3. After page 3 parses, 3 < 3 fails and no further request is made.
                if (isReadyForPullEnd() && !isLoadingMore) {
                    if (currentPage < pageCount) {
                        // Set before the request so further onScrolled calls in the same fling
                        // cannot start a duplicate load of the same page.
                        isLoadingMore = true;
                        LoadListData(
                                currentPage + 1,
                                true);
                    }
                }
            }
        });
    }

    // True when the last item is shown and its bottom edge is within the list
    private boolean isReadyForPullEnd() {
        boolean result = false;
        if (rvListPackage != null) {
            View lastView = rvListPackage.getChildAt(rvListPackage.getChildCount() - 1);
            int lastPosition = rvListPackage.getChildPosition(lastView);
            CLog.d(TAG, "transation pull: " + lastPosition + " " + rvListPackage.getAdapter().getItemCount());
            // Example: with 10 items and the last attached child at position 9, 9 >= 9 passes and
            // only then is the bottom edge compared. A shorter child list leaves the result false.
            if (lastPosition >= rvListPackage.getAdapter().getItemCount() - 1) {
                // Any exception here is only printed, and the method then reports false, so no
                // page is requested.
                try {
                    result = rvListPackage.getChildAt(rvListPackage.getChildCount() - 1).getBottom() <= rvListPackage.getBottom();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    private void initData() {
        // Page 1 with isContinue false clears the adapter first, so this call is also a full
        // reload.
        LoadListData(1, false);
    }

    private void LoadListData(final int page, final boolean isContinue) {
        access_token = VGameApplication.getInstance().access_token;
        String mUrl = APIConfig.getFullPackageUrl(page);
        CLog.d(TAG, "get vip package url:" + mUrl);
        // The list panel is shown again before each request, so a retry from the error panel
        // returns to the list until a response hides it again.
        main.setVisibility(View.VISIBLE);
        error.setVisibility(View.GONE);
        // Only a fresh load clears the list; a next page is appended to what is already shown.
        if (!isContinue)
            adapter.clear();
        prbLoading.setVisibility(View.VISIBLE);
        NetworkHelpers.get(mFragmentActivity, mUrl, APIConfig.getCommonHeader(access_token), GetVipPackageResult.class, new NetworkHelpers.CUrlCallback<GetVipPackageResult>() {
            @Override
            public boolean onResponse(GetVipPackageResult result, GetVipPackageResult resultCache) {
                CLog.d(TAG, "package result: " + result);
                // The user may have left the screen before the answer.
                if (!isAdded()) {
                    return false;
                }
                // A fresh result is preferred over the cached one, and only a fresh result or a
                // failed next page re-enables paging.
                if (result != null) {
                    isLoadingMore = false;
                    parserVipPackageResult(result);
                } else if (resultCache != null) {
                    parserVipPackageResult(resultCache);
                } else if (isContinue) {
                    // A failed next page keeps the packages already shown, and scrolling may
                    // ask for it again.
                    isLoadingMore = false;
                    Utils.showToast(mFragmentActivity, getString(R.string.error_connect));
                } else {
                    // The panel is set back to a connection error whose button reloads, whatever
                    // an empty page or a 401 left on errorView.
                    main.setVisibility(View.GONE);
                    error.setVisibility(View.VISIBLE);
                    showConnectionError(errorView);
                    errorView.setOnRetryListener(new RetryListener() {
                        @Override
                        public void onRetry() {
                            initData();
                        }
                    });
                }
                // Every branch that gets past the isAdded check ends here, so the progress wheel
                // is hidden whatever the outcome.
                prbLoading.setVisibility(View.GONE);
                return false;
            }
        }, mFragmentActivity);
    }

    private void parserVipPackageResult(GetVipPackageResult result) {
        // Success needs both the flag and the status code; the login code is checked only when
        // this test fails.
        if (result.success && result.statusCode == Configuration.REQUEST_SUCCESS) {
            // An empty item list hides the list panel even on a later page, and the counters below
            // are still copied.
            if (result.data.items.size() > 0) {
                adapter.addAll(result.data.items);
            } else {
                main.setVisibility(View.GONE);
                error.setVisibility(View.VISIBLE);
                errorView.setErrorSubtitle(getResources().getString(R.string.nodata));
                errorView.setErrorImageResource(R.drawable.ic_empty_1);
            }
            // currentPage comes from the server rather than from the page requested, and it
            // decides which page the scroll listener asks for next.
            MetaObject metaObject = result.data._meta;
            totalCount = metaObject.totalCount;
            currentPage = metaObject.currentPage;
            pageCount = metaObject.pageCount;
        } else if (result.statusCode == Configuration.REQUIRE_LOGIN_CODE) {
            main.setVisibility(View.GONE);
            error.setVisibility(View.VISIBLE);
            errorView.setErrorSubtitle(getResources().getString(R.string.nologin));
            errorView.setErrorImageResource(R.drawable.icon_nologin);
            errorView.setRetryButtonText(getResources().getString(R.string.login));
            // This replaces the retry listener set in initUI, so the button asks for a new login
            // instead of reloading until a failed load sets a reloading one again.
            errorView.setOnRetryListener(new RetryListener() {
                @Override
                public void onRetry() {
                    ((BaseActivity) mFragmentActivity).handleRelogin();
                }
            });
        } else {
            // For any other failure only the server message is shown, and the list panel keeps
            // whatever it held.
            Utils.showToast(mFragmentActivity, result.message);
        }
    }

    private void initUI(View rootView) {
        rvListPackage = (RecyclerView) rootView.findViewById(R.id.rvListPackage);
        prbLoading = (ProgressWheel) rootView.findViewById(R.id.prbLoading);
        main = (RelativeLayout) rootView.findViewById(R.id.main);
        error = (RelativeLayout) rootView.findViewById(R.id.error);
        errorView = (ErrorView) rootView.findViewById(R.id.error_view);
        // This text is changed to the login label by a login-required response, and nothing in
        // this file sets it back.
        errorView.setRetryButtonText(R.string.retry);
        errorView.setOnRetryListener(new RetryListener() {
            @Override
            public void onRetry() {
                initData();
            }
        });
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mFragmentActivity);
        rvListPackage.setLayoutManager(linearLayoutManager);
        rvListPackage.setHasFixedSize(true);
        rvListPackage.setItemAnimator(new DefaultItemAnimator());
        listPackage = new ArrayList<>();
        // The adapter holds listPackage, so clear and addAll on it change what the RecyclerView
        // shows.
        adapter = new PackageAdapter(mFragmentActivity, listPackage, 2);
        rvListPackage.setAdapter(adapter);
    }

    /**
     * Without a stored token this only offers a login. Otherwise it asks for confirmation and then
     * sends a buy or a drop request for the package in the event.
     */
    public void onEvent(final BuyPackageEvent event) {
        // This local shadows the field and is read when the event arrives; the confirm click later
        // sends this same value.
        final String access_token = VGameApplication.getInstance().access_token;
        if (access_token == null || access_token.isEmpty()) {
            showLoginDialog(getString(R.string.nologin));
        } else {
            AlertDialog.Builder dBuilder = new AlertDialog.Builder(mContext);
            dBuilder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    CLog.d(TAG, "(Buy Package Event)");
                    UserPackageInfo packageInfo = event.packageInfo;
                    int package_id = packageInfo.id;
                    String url;
                    // An is_my_packages value of 1 means the user already owns the package, so
                    // confirming drops it; any other value buys it.
                    if (packageInfo.is_my_packages == 1)
                        url = APIConfig.getDropPackageUrl(package_id);
                    else
                        url = APIConfig.getBuyPackageUrl(package_id);
                    CLog.d(TAG, "buy or drop package url:" + url);
                    prbLoading.setVisibility(View.VISIBLE);
                    CUrl.get(mFragmentActivity, url, APIConfig.getCommonHeader(access_token), CommonModel.class, new CUrl.CUrlCallback<CommonModel>() {
                        @Override
                        public void onResponse(CommonModel result) {
                            CLog.d(TAG, "action package response:" + result);
                            // The user may have left the screen before the answer.
                            if (!isAdded()) {
                                return;
                            }
                            if (result != null) {
                                // A 401 is treated as login-required only when success is false.
                                if (!result.success && result.statusCode == 401) {
                                    Utils.showToast(mFragmentActivity, mFragmentActivity.getResources().getString(R.string.requide_login));
                                    showLoginDialog(getResources().getString(R.string.requide_login));
                                } else if (result.success && result.statusCode == 200) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(mFragmentActivity);
                                    builder.setMessage(result.message);
                                    // The dialog cannot be cancelled, so its OK button is the only
                                    // way out, and that reloads the list from page 1 to reflect
                                    // the change.
                                    builder.setCancelable(false);
                                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            initData();
                                        }
                                    });
                                    builder.show();
                                } else
                                    Utils.showToast(mFragmentActivity, result.message);
                            } else
                                Utils.showToast(mFragmentActivity, getResources().getString(R.string.error_connect));

                            // The wheel is hidden after every response that reaches this point,
                            // null included.
                            if (prbLoading.getVisibility() != View.GONE)
                                prbLoading.setVisibility(View.GONE);
                        }
                    });
                }
            });
            // Example for the buy message: a price of 50000 is formatted with US grouping as
            // "50,000", and the commas are then replaced, giving "50.000".
            if (event.packageInfo.is_my_packages == 1)
                dBuilder.setMessage(mContext.getResources().getString(R.string.drop_package_message));
            else
                dBuilder.setMessage(mContext.getResources().getString(R.string.buy_package_message,
                        event.packageInfo.name,
                        String.valueOf(
                                NumberFormat.getInstance(Locale.US).format(event.packageInfo.price).replace(",", "."))));
            dBuilder.setCancelable(true);
            dBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            dBuilder.show();
        }
    }

    /**
     * Login and logout both drop the shown packages and reload page 1, so the list matches the new
     * token.
     */
    public void onEvent(LoginSuccessEvent event) {
        adapter.clear();
        initData();
    }

    public void onEvent(LogoutEvent event) {
        adapter.clear();
        initData();
    }

    @Override
    public void onDetach() {
        // Unregistering before super.onDetach stops the event handlers from reaching this fragment
        // once it leaves its activity.
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

    /**
     * The login button casts the host to BaseActivity, so this dialog needs an activity of that
     * type.
     */
    public void showLoginDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mFragmentActivity);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ((BaseActivity) mFragmentActivity).handleRelogin();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }
}
