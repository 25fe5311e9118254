/*
 * Handles sign-in with phone and password, plus shortcuts for registering, resetting a password by
 * SMS and requesting a one-time password. onCreate inflates the layout and calls InitUI, which
 * binds the views and hides the keyboard on touches outside text fields. Event runs next and wires
 * every click handler, so it must follow InitUI because the listeners use the fields InitUI
 * assigns. A successful sign-in or 3G registration posts a LoginSuccessEvent on the default
 * EventBus and finishes, leaving subscribers to handle the user data. Registration branches on the
 * msisdn detection state held by VGameApplication.
 */
package vn.tordarix.vgame.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dd.processbutton.iml.ActionProcessButton;
import com.pnikosis.materialishprogress.ProgressWheel;

import de.greenrobot.event.EventBus;

import vn.tordarix.vgame.R;
import vn.tordarix.vgame.configuration.APIConfig;
import vn.tordarix.vgame.configuration.Configuration;
import vn.tordarix.vgame.event.LoginSuccessEvent;
import vn.tordarix.vgame.helpers.Utils;
import vn.tordarix.vgame.logcat.CLog;
import vn.tordarix.vgame.models.CommonModel;
import vn.tordarix.vgame.models.LoginFormModel;
import vn.tordarix.vgame.models.MsisdnGetter;
import vn.tordarix.vgame.network.CUrl;
import vn.tordarix.vgame.network.JsonHelper;
import vn.tordarix.vgame.network.NetworkHelpers;

public class LoginActivity extends BaseActivity {

    private static final boolean DEBUG = true;
    private static final String TAG = LoginActivity.class.getSimpleName();
    private EditText edtUsername;
    private EditText edtPassword;
    private ActionProcessButton btnSignIn;
    private Button btnLogin;
    private TextView txtRegister;
    private TextView tvGetOTP;
    private CheckBox cbLogin;

    private ProgressWheel prbLoading;

    private TextView txtForgotPass;

    String cdate;

    /**
     * Hides the keyboard immediately. If the given view is not an EditText, it also installs a
     * touch listener that hides the keyboard on each touch; returning false lets the touch
     * continue to the view's normal handling. Only the view passed in gets the listener, not its
     * children.
     */
    public void setupUI(View view) {

        Utils.hideKeyboard(this);
        // Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {

            view.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Utils.hideKeyboard(LoginActivity.this);
                    return false;
                }

            });
        }
    }

    /**
     * Hides the soft keyboard using the window token of the currently focused view. With nothing
     * focused it does nothing.
     */
    private void hideKeyBoard() {
        View view = LoginActivity.this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        InitUI();
        Event();

    }

    private void Event() {
        txtRegister.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                boolean isConnectedMobile = true;

                CLog.d(TAG, "msisdn detect:" + VGameApplication.getInstance().msisdnDectect.name());
                if (isConnectedMobile) {
                    // CANNOT_DETECT opens the manual RegisterActivity, and
                    // CAN_DETECT_NOT_EXIST_PHONE registers directly with the detected number. Any
                    // other detection state makes this click do nothing.
                    if (VGameApplication.getInstance().msisdnDectect == MsisdnGetter.CANNOT_DETECT) {
                        Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                        startActivity(intent);
                    } else if (VGameApplication.getInstance().msisdnDectect == MsisdnGetter.CAN_DETECT_NOT_EXIST_PHONE) {
                        registerVia3G();

                    }
                } else {
                    Utils.showToast(getApplicationContext(), LoginActivity.this, getString(R.string.no_option));
                }

            }
        });

        txtForgotPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens an SMS app addressed to the reset number with the reset text prefilled.
                // The user still has to send the message.
                Uri uri = Uri.parse("smsto:" + Configuration.NUMBER_RESET_PASSWORD);
                Intent i = new Intent(Intent.ACTION_SENDTO, uri);
                i.putExtra("sms_body", Configuration.CONTENT_SMS_RESET_PASSWORD);
                startActivity(i);
            }
        });

        tvGetOTP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String msisdn = "em-test";
                getOTP(msisdn);
            }
        });

        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each attempt resets the button and shows the loading wheel. Every exit path
                // below hides the wheel again, either right away for a validation failure or when
                // the reply arrives.
                btnSignIn.setProgress(0);
                prbLoading.setVisibility(View.VISIBLE);
                Utils.hideKeyboard(LoginActivity.this);
                // count is the number of empty fields: 2 shows no_info_login, 1 names the missing
                // field, and 0 sends the request. For example, a filled username with an empty
                // password gives count 1, and because the username is set the toast is
                // password_empty.
                int count = 0;
                String username = edtUsername.getText().toString();
                String password = edtPassword.getText().toString();

                if (username == null || username.isEmpty()) {
                    count++;
                }


                if (password == null || password.isEmpty()) {
                    count++;
                }

                if (count > 0) {
                    btnSignIn.setProgress(0);
                }
                if (count == 2) {
                    Utils.showToast(getApplicationContext(), LoginActivity.this,
                            getString(R.string.no_info_login));
                    prbLoading.setVisibility(View.GONE);
                } else if (count == 1) {
                    String message = (username != null && !username.isEmpty()) ? getString(R.string.password_empty)
                            : getString(R.string.phone_empty);

                    Utils.showToast(getApplicationContext(), LoginActivity.this, message);
                    prbLoading.setVisibility(View.GONE);
                }
                else {
                    CLog.d(TAG, "login url:" + APIConfig.getLoginUrl());

                    // The credentials go in the payload built by APIConfig.getLoginPayload. The
                    // reply is taken as a raw String so that a null can be reported as a
                    // connection error before decoding.
                    CUrl.post(LoginActivity.this, APIConfig.getLoginUrl(), APIConfig.getLoginPayload(username, password), String.class, new CUrl.CUrlCallback<String>() {
                        @Override
                        public void onResponse(String result) {

                            CLog.d(TAG, "login response:" + result);
                            btnSignIn.setProgress(0);
                            // The password field is cleared on every reply, success or not, so a
                            // retry needs it typed again.
                            edtPassword.setText("");

                            if (result != null) {
                                LoginFormModel user = JsonHelper.decode(result, LoginFormModel.class);
                                // If decoding yields null, neither branch runs and no toast
                                // appears, but the wheel is still hidden below.
                                if (user != null && user.success) {

                                    Utils.showToast(getApplicationContext(), LoginActivity.this, user.message);
                                    // The remember checkbox state travels with the event as the
                                    // second LoginSuccessEvent argument.
                                    EventBus.getDefault().post(new LoginSuccessEvent(user.data, cbLogin.isChecked()));
                                    finish();
                                } else if (user != null && !user.success) {
                                    Utils.showToast(getApplicationContext(), LoginActivity.this, user.message);
                                }

                            } else {

                                Utils.showToast(getApplicationContext(), LoginActivity.this, getString(R.string.error_connect));
                            }
                            // Runs for every reply, including a null result, so the wheel never
                            // stays visible after a response.
                            prbLoading.setVisibility(View.GONE);

                        }
                    });
                }
            }
        });
    }

    /**
     * Registers with the phone number VGameApplication already holds, sent as a header built by
     * APIConfig.getMsisdnHeader, and CUrl decodes the reply straight into LoginFormModel. The
     * server message is shown whenever a result arrives. On success a LoginSuccessEvent with the
     * remember flag false is posted and the screen closes.
     */
    private void registerVia3G() {
        String url = APIConfig.getRegisterVia3GUrl();

        CLog.d(TAG, "register via 3g url:" + url);

        String msisdn = VGameApplication.getInstance().registerPhoneNumber;

        CUrl.get(this, url, APIConfig.getMsisdnHeader(msisdn), LoginFormModel.class, new CUrl.CUrlCallback<LoginFormModel>() {
            @Override
            public void onResponse(LoginFormModel result) {
                CLog.d(TAG, "register via 3g response:" + result);
                if (result != null) {


                    Utils.showToast(getApplicationContext(), LoginActivity.this, result.message);

                    if (result.success) {
                        EventBus.getDefault().post(new LoginSuccessEvent(result.data, false));
                        finish();
                    }
                }
            }
        });
    }

    /**
     * Fetches an OTP through NetworkHelpers and, when the reply carries data.password, shows the
     * server message together with that password. The callback also receives a cached result,
     * which it does not read, and it returns false on both paths.
     */
    private void getOTP(String msisdn) {
        String url = APIConfig.getOTPUrl(msisdn);

        CLog.d(TAG, "get otp url:" + url);

        NetworkHelpers.get(this, url, CommonModel.class, new NetworkHelpers.CUrlCallback<CommonModel>() {
            @Override
            public boolean onResponse(CommonModel result, CommonModel resultCache) {

                CLog.d(TAG, "get otp result:" + result);
                if(result != null && result.data != null && result.data.password!= null) {

                    Utils.showToast(getApplicationContext(), LoginActivity.this, result.message + " " + getString(R.string.with_password) +" "+ result.data.password);
                    return false;
                }else {
                    return false;
                }
            }
        },this);
    }

    private void InitUI() {
        edtUsername = (EditText) findViewById(R.id.edtUsername);
        edtPassword = (EditText) findViewById(R.id.edtPassword);
        txtForgotPass = (TextView) findViewById(R.id.txtForgotPassword);
        btnLogin = (Button) findViewById(R.id.btnLogin);
        cbLogin = (CheckBox) findViewById(R.id.cbLogin);
        prbLoading = (ProgressWheel) findViewById(R.id.prbLoading);
        txtRegister = (TextView) findViewById(R.id.txtRegister);
        tvGetOTP = (TextView) findViewById(R.id.tvGetOTP);

        btnSignIn = (ActionProcessButton) findViewById(R.id.btnSignIn);

        // The wheel starts hidden and is shown only while a sign-in attempt is in progress.
        prbLoading.setVisibility(View.GONE);
        View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
        // Passes the content root, so tapping that root outside a text field hides the keyboard.
        setupUI(rootView);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;

        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
