/*
 * Shows a user profile: either the signed-in user's own profile or another user's, chosen by the
 * flag and id that getNewInstance puts in the arguments. onCreateView reads the arguments, builds
 * the views (hiding self-only controls for other users) and calls getUserInfo. The own profile
 * loads through NetworkHelpers with the token in the URL and also loads the bought-package list;
 * another user's profile loads from the friend URL through CUrl. Responses go through the parser
 * methods, which fill the text views or switch to the error panel. Login and edit-profile events
 * reload the profile, and the logout button signs out and closes the host activity.
 */
package vn.tordarix.vgame.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import tr.xip.errorview.ErrorView;
import tr.xip.errorview.RetryListener;

import vn.tordarix.vgame.R;
import vn.tordarix.vgame.activity.BaseActivity;
import vn.tordarix.vgame.activity.ChangePasswordActivity;
import vn.tordarix.vgame.activity.EditProfileActivity;
import vn.tordarix.vgame.activity.VGameApplication;
import vn.tordarix.vgame.configuration.APIConfig;
import vn.tordarix.vgame.configuration.Configuration;
import vn.tordarix.vgame.event.EditProfileSucessEvent;
import vn.tordarix.vgame.event.LoginSuccessEvent;
import vn.tordarix.vgame.event.LogoutEvent;
import vn.tordarix.vgame.helpers.Utils;
import vn.tordarix.vgame.logcat.CLog;
import vn.tordarix.vgame.models.CommonModel;
import vn.tordarix.vgame.models.GetUserInfoResult;
import vn.tordarix.vgame.models.GetUserPackageInfoResult;
import vn.tordarix.vgame.models.UserInfo;
import vn.tordarix.vgame.models.UserPackageInfo;
import vn.tordarix.vgame.network.CUrl;
import vn.tordarix.vgame.network.NetworkHelpers;
import vn.tordarix.vgame.view.PackageView;

public class UserInfoFragment extends BaseFragment {

    private static final String TAG = UserInfoFragment.class.getSimpleName();
    private TextView tvUsername, tvFullname, tvEmail, tvCompany, tvPhoneNumber;
    private Button btnLogout;
    private Button btnEditProfile;
    private ProgressBar prbLoading;
    private ImageView ivCoverPicture;
    private LinearLayout linearUserInfo, linearBoughtPackage;
    private TextView tvChangePassword;
    private RelativeLayout main;
    private RelativeLayout error;
    private boolean isError;
    private ErrorView errorView;
    private static final String KEY_FRIEND_NAME = "FRIEND_NAME";
    private static final String KEY_FRIEND_ID = "FRIEND_ID";
    /**
     * Argument keys written by getNewInstance and read back in onCreateView.
     */
    private static final String KEY_MY_SEFL = "ismysefl";
    /**
     * Set only when the profile is not the user's own, from KEY_FRIEND_ID; otherwise it stays 0.
     */
    private int friend_id;
    private TextView txtListPackage;
    private boolean ismysefl;

    /**
     * The signed-in user's own profile.
     */
    public static Fragment getNewInstance() {
        // Passes id 0, which is never read because the id is only used when ismysefl is false.
        return getNewInstance(true, 0);
    }

    /**
     * The id is stored in both cases but only read when ismysefl is false.
     */
    public static Fragment getNewInstance(final boolean ismysefl, int id) {
        UserInfoFragment fragment = new UserInfoFragment();
        Bundle args = new Bundle();
        args.putBoolean(KEY_MY_SEFL, ismysefl);
        args.putInt(KEY_FRIEND_ID, id);
        fragment.setArguments(args);
        return fragment;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_user_info, container, false);
        // Relies on the argument bundle that getNewInstance sets; a fragment built with the plain
        // constructor has no bundle here.
        ismysefl = getArguments().getBoolean(KEY_MY_SEFL);
        if (!ismysefl) {
            friend_id = getArguments().getInt(KEY_FRIEND_ID);
        }
        initUI(rootView);
        getUserInfo();
        return rootView;
    }

    /**
     * Loading state: spinner shown and profile block hidden. showUserInfo reverses both.
     */
    private void hideUserInfo() {
        prbLoading.setVisibility(View.VISIBLE);
        linearUserInfo.setVisibility(View.GONE);
    }

    private void showUserInfo() {
        prbLoading.setVisibility(View.GONE);
        linearUserInfo.setVisibility(View.VISIBLE);
    }

    private void getUserInfo() {
        // Because isDebug is fixed at true, the own profile always goes through NetworkHelpers
        // with the token in the URL. The header-based CUrl branch runs only if this flag changes.
        boolean isDebug = true;
        if (ismysefl) {
            if (!isDebug) {
                final String url = APIConfig.getUserInfoUrl();
                String access_token = VGameApplication.getInstance().access_token;
                hideUserInfo();
                CLog.d(TAG, "get user info url:" + url);
                CUrl.get(mFragmentActivity, url, APIConfig.getCommonHeader(access_token), GetUserInfoResult.class, new CUrl.CUrlCallback<GetUserInfoResult>() {
                    @Override
                    public void onResponse(GetUserInfoResult result) {
                        CLog.d(TAG, "get user info response:" + result);
                        if (result != null) {
                            parserUserInfoResult(result);
                            showUserInfo();

                        } else {
                            main.setVisibility(View.GONE);
                            error.setVisibility(View.VISIBLE);
                            isError = true;
                            errorView.setOnRetryListener(new RetryListener() {
                                @Override
                                public void onRetry() {
                                    CLog.d(TAG, "(on retry)");
                                    main.setVisibility(View.VISIBLE);
                                    error.setVisibility(View.GONE);
                                    getUserInfo();
                                }
                            });
                        }
                    }
                });
            } else {
                String access_token = VGameApplication.getInstance().access_token;
                final String url = APIConfig.getUserInfoUrlWithToken(access_token);
                CLog.d(TAG, "get user info url:" + url);
                hideUserInfo();
                // Fresh res is preferred over cache. If both are null, a toast appears but
                // showUserInfo still runs, so the block shows whatever the text views already
                // hold.
                NetworkHelpers.get(mFragmentActivity, url, GetUserInfoResult.class, new NetworkHelpers.CUrlCallback<GetUserInfoResult>() {
                    @Override
                    public boolean onResponse(GetUserInfoResult res, GetUserInfoResult cache) {
                        CLog.d(TAG, "get user info response:" + res + " " + cache);
                        if (res != null) {
                            parserUserInfoResult(res);
                        } else if (cache != null) {
                            parserUserInfoResult(cache);
                        }else {
                            Utils.showToast(mFragmentActivity,getString(R.string.error_connect));
                        }
                        showUserInfo();
                        return false;
                    }
                }, mFragmentActivity);
                // The package request starts right after the info request, without waiting for it,
                // so the two responses can arrive in either order.
                getUserPackageInfo();
            }
        } else {
            // The friend request sends no token. If it fails, the error panel appears, and its
            // retry restores the main panel and repeats getUserInfo.
            String url = APIConfig.getFriendInfo(friend_id);
            hideUserInfo();
            CUrl.get(mFragmentActivity, url, GetUserInfoResult.class, new CUrl.CUrlCallback<GetUserInfoResult>() {
                @Override
                public void onResponse(GetUserInfoResult result) {
                    if (result != null) {
                        parserUserInfoResult(result);
                        showUserInfo();
                    } else {
                        main.setVisibility(View.GONE);
                        error.setVisibility(View.VISIBLE);
                        isError = true;
                        errorView.setOnRetryListener(new RetryListener() {
                            @Override
                            public void onRetry() {
                                CLog.d(TAG, "(on retry)");
                                main.setVisibility(View.VISIBLE);
                                error.setVisibility(View.GONE);
                                getUserInfo();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Parser json user package
     */
    private void parserUserPackageInfoResult(GetUserPackageInfoResult result) {
        // Only packages with is_my_packages == 1 become views, but the header shows whenever the
        // list is non-empty. Example: three packages flagged 1, 0 and 1 give two PackageViews
        // under a visible header. No views are added when mFragmentActivity is null.
        if (result.success && result.statusCode == Configuration.REQUEST_SUCCESS) {
            // A reload replaces the package views instead of adding to them.
            linearBoughtPackage.removeAllViews();
            // result.data is used without a null check, so a success response must carry a list,
            // even an empty one.
            if (result.data.size() == 0) {
                txtListPackage.setVisibility(View.GONE);

            } else {
                txtListPackage.setVisibility(View.VISIBLE);
                for (UserPackageInfo item : result.data) {
                    if (item.is_my_packages == 1 && mFragmentActivity != null) {
                        PackageView packageView = new PackageView(mFragmentActivity, item);
                        linearBoughtPackage.addView(packageView);
                    }
                }
            }
        } else if (result.statusCode == Configuration.REQUIRE_LOGIN_CODE) {
            main.setVisibility(View.GONE);
            error.setVisibility(View.VISIBLE);
            errorView.setErrorSubtitle(getResources().getString(R.string.nologin));
            errorView.setErrorImageResource(R.drawable.icon_nologin);
            errorView.setRetryButtonText(getResources().getString(R.string.login));
            errorView.setOnRetryListener(new RetryListener() {
                @Override
                public void onRetry() {
                    ((BaseActivity) mFragmentActivity).handleRelogin();
                }
            });
        }
    }

    /**
     * Own profile only; the token goes in the URL. When both res and cache are null nothing
     * changes and no toast appears, unlike the info request.
     */
    private void getUserPackageInfo() {
        String accessToken = VGameApplication.getInstance().access_token;
        String url = APIConfig.getUserPackageUrl(accessToken);

        NetworkHelpers.get(mFragmentActivity, url, GetUserPackageInfoResult.class, new NetworkHelpers.CUrlCallback<GetUserPackageInfoResult>() {
            @Override
            public boolean onResponse(GetUserPackageInfoResult res, GetUserPackageInfoResult cache) {
                if (res != null) {
                    parserUserPackageInfoResult(res);
                } else if (cache != null) {
                    parserUserPackageInfoResult(cache);
                }
                return false;
            }
        }, mFragmentActivity);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Paired with the unregister in onDetach, so events reach this fragment only while it is
        // attached.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Shows the main panel again, since a login-required state may have hidden it, then reloads;
     * for the own profile that reloads the packages as well.
     */
    public void onEvent(LoginSuccessEvent event) {
        main.setVisibility(View.VISIBLE);
        error.setVisibility(View.GONE);

        getUserInfo();
    }

    /**
     * After a profile edit the data is fetched again instead of being taken from the event.
     */
    public void onEvent(EditProfileSucessEvent event) {
        CLog.d(TAG, "(Edit profile success event)");
        main.setVisibility(View.VISIBLE);
        error.setVisibility(View.GONE);
        getUserInfo();
    }

    /**
     * Both branches fill the same five fields: full_name and company pass through
     * Configuration.decodeString, and the rest are shown as received. REQUIRE_LOGIN_CODE goes
     * straight to the host's relogin instead of showing a panel, and any other status leaves the
     * fields unchanged.
     */
    private void parserUserInfoResult(GetUserInfoResult result) {
        if (result.success && result.statusCode == Configuration.REQUEST_SUCCESS) {
            if (ismysefl) {
                String decodeFullName = Configuration.decodeString(result.data.full_name);
                String decodeCompany = Configuration.decodeString(result.data.company);
                CLog.d(TAG, "full name: " + decodeFullName);
                String username = result.data.username;
                String email = result.data.email;
                String phone_number = result.data.phone_number;

                tvUsername.setText(username);
                tvFullname.setText(decodeFullName);
                tvEmail.setText(email);
                tvCompany.setText(decodeCompany);
                tvPhoneNumber.setText(phone_number);
            } else {
                if (result.data != null) {
                    UserInfo userInfo = result.data;
                    tvUsername.setText(userInfo.username);
                    tvFullname.setText(Configuration.decodeString(userInfo.full_name));
                    tvEmail.setText(userInfo.email);
                    tvCompany.setText(Configuration.decodeString(userInfo.company));
                    tvPhoneNumber.setText(userInfo.phone_number);
                }

            }
        } else if (result.statusCode == Configuration.REQUIRE_LOGIN_CODE) {
            ((BaseActivity) mFragmentActivity).handleRelogin();
        }
    }


    private void initUI(View view) {
        this.tvUsername = (TextView) view.findViewById(R.id.tvUserName);
        this.tvFullname = (TextView) view.findViewById(R.id.tvFullName);
        this.tvEmail = (TextView) view.findViewById(R.id.tvEmail);
        this.tvCompany = (TextView) view.findViewById(R.id.tvCompany);
        this.tvPhoneNumber = (TextView) view.findViewById(R.id.tvPhone);
        this.ivCoverPicture = (ImageView) view.findViewById(R.id.ivCoverPicture);
        this.btnLogout = (Button) view.findViewById(R.id.btnLogout);
        this.btnEditProfile = (Button) view.findViewById(R.id.btnEditProfile);
        this.tvChangePassword = (TextView) view.findViewById(R.id.tvChangePassword);
        this.prbLoading = (ProgressBar) view.findViewById(R.id.prbLoading);
        this.linearUserInfo = (LinearLayout) view.findViewById(R.id.linearUserInfo);
        this.main = (RelativeLayout) view.findViewById(R.id.main);
        this.error = (RelativeLayout) view.findViewById(R.id.error);
        this.errorView = (ErrorView) view.findViewById(R.id.error_view);
        this.linearBoughtPackage = (LinearLayout) view.findViewById(R.id.linearBoughtPackage);
        this.txtListPackage = (TextView) view.findViewById(R.id.txtListPackage);

        // A friend's profile hides editing, logout, password change and the package section. The
        // own profile keeps them, and there the package header's visibility is later set by the
        // package parser.
        if (!ismysefl) {
            btnEditProfile.setVisibility(View.GONE);
            btnLogout.setVisibility(View.GONE);
            tvChangePassword.setVisibility(View.GONE);
            linearBoughtPackage.setVisibility(View.GONE);
            txtListPackage.setVisibility(View.GONE);
        }

        this.btnEditProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(mFragmentActivity, EditProfileActivity.class);
                mFragmentActivity.startActivity(i);
            }
        });
        this.tvChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(mFragmentActivity, ChangePasswordActivity.class);
                mFragmentActivity.startActivity(i);
            }
        });
        this.btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String accessToken = VGameApplication.getInstance().access_token;
                // Logout sends the token as a header. The server message is toasted whenever there
                // is a response. On success, all entries in VGameApplication.sharedPreferences are
                // cleared, SetAccesToken runs, LogoutEvent is posted and the host activity
                // finishes. On failure a connection-error toast follows, and a null response does
                // nothing.
                CUrl.get(mFragmentActivity, APIConfig.getLogoutUrl(), APIConfig.getCommonHeader(accessToken), CommonModel.class, new CUrl.CUrlCallback<CommonModel>() {
                    @Override
                    public void onResponse(CommonModel result) {
                        CLog.d(TAG, "logout result:" + result);
                        if (result != null) {
                            Utils.showToast(mFragmentActivity, result.message);
                            if (result.success && result.statusCode == Configuration.REQUEST_SUCCESS) {
                                SharedPreferences.Editor editor = VGameApplication.sharedPreferences.edit();
                                editor.clear();
                                editor.apply();
                                editor.commit();
                                VGameApplication.SetAccesToken();
                                EventBus.getDefault().post(new LogoutEvent());
                                mFragmentActivity.finish();

                            } else {
                                Utils.showToast(mFragmentActivity, getResources().getString(R.string.error_connect));
                            }
                        }
                    }
                });
            }
        });
    }

}
