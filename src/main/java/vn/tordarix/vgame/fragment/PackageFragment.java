/*
 * Shows a list of packages, either the signed-in user's own or another user's by id, loaded from
 * the network into a RecyclerView through PackageAdapter. onCreateView runs initUI before
 * initData, because initUI reads the arguments and binds the views that initData uses to choose
 * its URL. Each response either fills the adapter or swaps the main panel for the error panel,
 * which offers a retry or a login action. While the fragment is attached, buy and drop requests
 * arrive as EventBus events. Each one is confirmed in a dialog, sent with the access-token header,
 * and followed by a reload of the list once the server reports success.
 */
package vn.tordarix.vgame.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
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
import vn.tordarix.vgame.event.ActionPackageEvent;
import vn.tordarix.vgame.event.BuyPackageEvent;
import vn.tordarix.vgame.helpers.Utils;
import vn.tordarix.vgame.logcat.CLog;
import vn.tordarix.vgame.models.CommonModel;
import vn.tordarix.vgame.models.GetUserPackageInfoResult;
import vn.tordarix.vgame.models.UserPackageInfo;
import vn.tordarix.vgame.network.CUrl;
import vn.tordarix.vgame.network.NetworkHelpers;

public class PackageFragment extends BaseFragment {
    private static final String TAG = PackageFragment.class.getSimpleName();

    /**
     * Argument keys written by getNewInstance and read back in initUI.
     */
    private static final String KEY_MY_SEFL = "ismysefl";
    private static final String KEY_FRIEND_ID = "FRIEND_ID";

    /**
     * Delay in milliseconds before the list reloads after a successful action started by an
     * ActionPackageEvent.
     */
    private static final int DELAY_LOAD = 1000;

    private RecyclerView rvListPackage;
    private ProgressBar prbLoading;
    private RelativeLayout main;

    /**
     * Shown in place of main when loading fails, the list is empty or login is needed; main and
     * error are always toggled as a pair.
     */
    private RelativeLayout error;

    private ErrorView errorView;
    private ArrayList<UserPackageInfo> lstUserPackInfos;

    /**
     * Backed by lstUserPackInfos; its third argument is 1 for the own list and 0 for another
     * user's.
     */
    PackageAdapter packageAdapter;

    /**
     * Both are filled from the arguments in initUI; friend_id stays 0 when the own list is shown.
     */
    private boolean isMySelf = false;
    private int friend_id = 0;

    /**
     * Packs both values into the arguments Bundle instead of constructor parameters, so initUI can
     * read them later through getArguments().
     */
    public static Fragment getNewInstance(boolean _isMySelf, int _friend_id) {
        Fragment fragment = new PackageFragment();

        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_MY_SEFL, _isMySelf);
        bundle.putInt(KEY_FRIEND_ID, _friend_id);
        fragment.setArguments(bundle);

        return fragment;
    }

    private void initUI(View rootview){
        rvListPackage = (RecyclerView) rootview.findViewById(R.id.rvListPackage);
        prbLoading = (ProgressBar) rootview.findViewById(R.id.prbLoading);
        main = (RelativeLayout) rootview.findViewById(R.id.main);
        error = (RelativeLayout) rootview.findViewById(R.id.error);
        errorView = (ErrorView) rootview.findViewById(R.id.error_view);
        errorView.setRetryButtonText(R.string.retry);

        lstUserPackInfos= new ArrayList<>();

        rvListPackage.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mFragmentActivity);
        rvListPackage.setLayoutManager(linearLayoutManager);
        rvListPackage.setItemAnimator(new DefaultItemAnimator());

        // A missing flag means the own list, and the friend id is read only when another user's
        // list is shown.
        isMySelf = getArguments().getBoolean(KEY_MY_SEFL, true);
        if(!isMySelf)
            friend_id = getArguments().getInt(KEY_FRIEND_ID, 0);

        packageAdapter = new PackageAdapter(mFragmentActivity, lstUserPackInfos, (isMySelf) ? 1 : 0);
        rvListPackage.setAdapter(packageAdapter);
    }

    private void initData(){

        // Only the own-list URL takes the token; for another user the token stays empty and the
        // URL is built from friend_id instead.
        String access_token = "";

        if(isMySelf)
            access_token = VGameApplication.getInstance().access_token;

        String urlUserPackageInfo;

        if(isMySelf)
            urlUserPackageInfo = APIConfig.getUserPackageUrl(access_token);
        else
            urlUserPackageInfo = APIConfig.getUserPackageInfoUrl(friend_id);

        CLog.d(TAG, "get user package url:" + urlUserPackageInfo);

        if(prbLoading.getVisibility() != View.VISIBLE)
            prbLoading.setVisibility(View.VISIBLE);

        // Prefers the fresh result and falls back to the cached copy; the error panel appears only
        // when both are null. The spinner is hidden in every case.
        NetworkHelpers.CUrlCallback<GetUserPackageInfoResult> callback = new NetworkHelpers.CUrlCallback<GetUserPackageInfoResult>() {
            @Override
            public boolean onResponse(GetUserPackageInfoResult result, GetUserPackageInfoResult cacheData) {
                CLog.d(TAG, "get user package response:" + result);

                if(result != null) {
                    parserUserPackageInfoResult(result);
                } else if(cacheData != null) {
                    parserUserPackageInfoResult(cacheData);
                } else {
                    main.setVisibility(View.GONE);
                    error.setVisibility(View.VISIBLE);
                    // Retry shows the main panel again and calls initData, which builds a new
                    // callback and sends the request again.
                    errorView.setOnRetryListener(new RetryListener() {
                        @Override
                        public void onRetry() {
                            main.setVisibility(View.VISIBLE);
                            error.setVisibility(View.GONE);
                            initData();
                        }
                    });
                }

                if(prbLoading.getVisibility() != View.GONE)
                    prbLoading.setVisibility(View.GONE);
                return false;
            }
        };

        // The request is sent only while a host activity is set.
        if(mFragmentActivity != null)
            NetworkHelpers.get(mFragmentActivity, urlUserPackageInfo, GetUserPackageInfoResult.class, callback, mFragmentActivity);
    }

    /**
     * A successful response with items replaces the adapter contents through clear and then
     * addAll. A successful but empty response shows the empty panel with a retry. The
     * login-required code shows a login button that calls handleRelogin, and any other status
     * leaves the panels as they are.
     */
    private void parserUserPackageInfoResult(GetUserPackageInfoResult result){

        if(result.success && result.statusCode == Configuration.REQUEST_SUCCESS) {

            // A successful response must carry a non-null data list, because size() is called on
            // it directly.
            if(result.data.size() == 0) {
                main.setVisibility(View.GONE);
                error.setVisibility(View.VISIBLE);
                errorView.setErrorSubtitle(getResources().getString(R.string.nodata));
                errorView.setErrorImageResource(R.drawable.ic_empty_1);
                errorView.setOnRetryListener(new RetryListener() {
                    @Override
                    public void onRetry() {
                        main.setVisibility(View.VISIBLE);
                        error.setVisibility(View.GONE);
                        initData();
                    }
                });
            } else {
                packageAdapter.clear();
                packageAdapter.addAll(result.data);
            }
        } else if(result.statusCode == Configuration.REQUIRE_LOGIN_CODE){
            main.setVisibility(View.GONE);
            error.setVisibility(View.VISIBLE);

            // The texts come from the host activity's resources and are guarded by the null check;
            // the image is set regardless.
            if(mFragmentActivity != null)
                errorView.setErrorSubtitle(mFragmentActivity.getResources().getString(R.string.nologin));
            errorView.setErrorImageResource(R.drawable.icon_nologin);

            if(mFragmentActivity != null)
                errorView.setRetryButtonText(mFragmentActivity.getResources().getString(R.string.login));

            errorView.setOnRetryListener(new RetryListener() {
                @Override
                public void onRetry() {
                    ((BaseActivity) mFragmentActivity).handleRelogin();
                }
            });
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_package, container, false);

        initUI(rootView);

        initData();

        return rootView;
    }

    /**
     * Sends the request for a confirmed ActionPackageEvent. A nonzero is_my_packages means the
     * package is already owned, so it is dropped; otherwise it is bought. The token always comes
     * from the application object.
     */
    private void handlerActionPackage(UserPackageInfo userPackageInfo){
        String actionPackageUrl;

        if(userPackageInfo.is_my_packages != 0)
            actionPackageUrl = APIConfig.getDropPackageUrl(userPackageInfo.id);
        else
            actionPackageUrl = APIConfig.getBuyPackageUrl(userPackageInfo.id);

        CLog.d(TAG, "action package url:" + actionPackageUrl);

        String access_token = VGameApplication.getInstance().access_token;

        if(prbLoading.getVisibility() != View.VISIBLE)
            prbLoading.setVisibility(View.VISIBLE);

        // A null result means the request produced nothing usable, so only a generic toast is
        // shown; the spinner is hidden either way.
        CUrl.get(mFragmentActivity, actionPackageUrl, APIConfig.getCommonHeader(access_token),CommonModel.class, new CUrl.CUrlCallback<CommonModel>() {
            @Override
            public void onResponse(CommonModel result) {
                CLog.d(TAG, "action package response:" + result);

                if(result !=null){
                    CLog.d(TAG, "result package result " + result);
                    parserActionPackageResult(result);
                } else
                    Utils.showToast(mFragmentActivity, getResources().getString(R.string.cannot_request_package));

                if(prbLoading.getVisibility() != View.GONE)
                    prbLoading.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Delivered by EventBus between onAttach and onDetach. The message reflects drop or buy, and
     * only the accept button calls handlerActionPackage.
     */
    public void onEvent(ActionPackageEvent event){
        CLog.d(TAG, "(on action package event)");

        AlertDialog.Builder builder = new AlertDialog.Builder(mFragmentActivity);
        builder.setMessage((event.userPackageInfo.is_my_packages != 0) ? R.string.drop_package_message : R.string.buy_package_message);
        builder.setCancelable(true);

        builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handlerActionPackage(event.userPackageInfo);
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * On success with status 200, shows the server message and reloads the list after DELAY_LOAD
     * ms, running the reload on the activity's UI thread. Failures with status 401 show nothing,
     * and all other failures toast the server message.
     */
    private void parserActionPackageResult(CommonModel result){
        if(result.success && result.statusCode == 200) {
            Utils.showToast(mFragmentActivity, result.message);

            Handler mHandle = new Handler();
            mHandle.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mFragmentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initData();
                        }
                    });
                }
            }, DELAY_LOAD);
        } else if(result.statusCode != 401) {
            Utils.showToast(mFragmentActivity, result.message);
        }
    }

    @Override
    public void onDetach() {
        // Unregisters before detaching, mirroring the registration in onAttach, so events reach
        // this fragment only while it is attached.
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        EventBus.getDefault().register(this);
    }

    /**
     * Each resume brings the main panel back and hides the error panel without reloading, so an
     * error shown earlier disappears until the next response.
     */
    @Override
    public void onResume() {
        super.onResume();
        main.setVisibility(View.VISIBLE);
        error.setVisibility(View.GONE);
    }

    /**
     * Without a token, shows the login dialog and sends nothing. With a token, the accept button
     * sends the request. Unlike handlerActionPackage, a drop happens here only when is_my_packages
     * equals exactly 1.
     */
    public void onEvent(BuyPackageEvent event){
        final String access_token = VGameApplication.getInstance().access_token;

        if(access_token == null || access_token.isEmpty()){
            showLoginDialog(getString(R.string.nologin));
            return;
        }

        AlertDialog.Builder dBuilder = new AlertDialog.Builder(mContext);

        dBuilder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CLog.d(PackageFragment.TAG, "(Buy Package Event)");

                final UserPackageInfo packageInfo = event.packageInfo;
                int package_id = packageInfo.id;

                String url;

                if(packageInfo.is_my_packages == 1){
                    url = APIConfig.getDropPackageUrl(package_id);
                } else {
                    url = APIConfig.getBuyPackageUrl(package_id);
                }

                CLog.d(PackageFragment.TAG, "buy or drop package url:" + url);

                // On the response, a 401 failure shows a toast and the login dialog. A 200 success
                // opens a non-cancelable dialog whose OK button calls initData. Other statuses
                // toast the server message, and a null result shows a generic toast.
                prbLoading.setVisibility(View.VISIBLE);

                CUrl.get(mFragmentActivity, url, APIConfig.getCommonHeader(access_token), CommonModel.class, new CUrl.CUrlCallback<CommonModel>() {
                    @Override
                    public void onResponse(CommonModel result) {
                        CLog.d(TAG, "action package response:" + result);

                        if(result != null){

                            if(!result.success && result.statusCode == 401){
                                Utils.showToast(mFragmentActivity, mFragmentActivity.getResources().getString(R.string.requide_login));
                                showLoginDialog(getResources().getString(R.string.requide_login));
                            } else if(result.success && result.statusCode == 200){
                                AlertDialog.Builder builder = new AlertDialog.Builder(mFragmentActivity);
                                builder.setMessage(result.message);
                                builder.setCancelable(false);

                                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        initData();
                                    }
                                });

                                builder.show();
                            } else
                                Utils.showToast(mFragmentActivity, result.message);
                        } else
                            Utils.showToast(mFragmentActivity, getResources().getString(R.string.cannot_request_package));

                        if(prbLoading.getVisibility() != View.GONE)
                            prbLoading.setVisibility(View.GONE);
                    }
                });
            }
        });

        // The buy message formats the price with US grouping and then turns the commas into dots,
        // for example 1234567 becomes "1,234,567" and then "1.234.567".
        if(event.packageInfo.is_my_packages == 1)
            dBuilder.setMessage(mContext.getResources().getString(R.string.drop_package_message));
        else
            dBuilder.setMessage(mContext.getResources().getString(R.string.buy_package_message, event.packageInfo.name, String.valueOf(NumberFormat.getInstance(Locale.US).format(event.packageInfo.price).replace(",", "."))));

        dBuilder.setCancelable(true);

        dBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dBuilder.show();
    }

    /**
     * Offers a login through the host activity's handleRelogin; the cast requires the host to be a
     * BaseActivity.
     */
    public void showLoginDialog(String message){

        AlertDialog.Builder builder = new AlertDialog.Builder(mFragmentActivity);
        builder.setMessage(message);
        builder.setCancelable(true);

        builder.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((BaseActivity) mFragmentActivity).handleRelogin();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }
}
