/*
 * Collects a phone number and a password typed twice, checks them on the device, then posts a
 * registration request to the server. When the server reports success, a dialog asks for the
 * received key, and confirming sends the phone number and key back to the server. A successful
 * confirmation is posted as a LoginSuccessEvent on the default EventBus. The activity is
 * subscribed to that event from onResume to onPause, so it receives its own post. It then saves
 * the session to preferences and moves to MainActivity. The progress wheel is shown while work is
 * pending and hidden again in each validation failure branch and in both response callbacks.
 */
package vn.tordarix.vgame.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dd.processbutton.iml.ActionProcessButton;
import com.pnikosis.materialishprogress.ProgressWheel;

import de.greenrobot.event.EventBus;

import vn.tordarix.vgame.R;
import vn.tordarix.vgame.configuration.APIConfig;
import vn.tordarix.vgame.configuration.Configuration;
import vn.tordarix.vgame.event.LoginSuccessEvent;
import vn.tordarix.vgame.helpers.Utils;
import vn.tordarix.vgame.logcat.CLog;
import vn.tordarix.vgame.models.LoginFormModel;
import vn.tordarix.vgame.models.RegisterResult;
import vn.tordarix.vgame.network.CUrl;
import vn.tordarix.vgame.network.JsonHelper;

public class RegisterActivity extends BaseActivity {
    /**
     * Tag passed to CLog for this screen's debug output.
     */
    private static final String TAG = RegisterActivity.class.getSimpleName();
    private EditText edtPassword, edtRePassword, edtPhoneNumber;
    private ActionProcessButton btnRegister;
    private ProgressWheel prbLoading;
    /**
     * Assigned only in onEvent, where it points at the private "myPref" preferences file.
     */
    SharedPreferences sharedpreferences;

    /**
     * Hides the keyboard at once, then makes touches on the given view hide it too. Only the view
     * passed in gets the listener; its children are not walked.
     */
    public void setupUI(View view) {
        Utils.hideKeyboard(this);

        // Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    Utils.hideKeyboard(RegisterActivity.this);
                    // Returning false leaves the touch unconsumed, so the view still handles it
                    // normally.
                    return false;
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        edtPassword = (EditText) findViewById(R.id.edtPassword);
        edtRePassword = (EditText) findViewById(R.id.edtRePassword);
        edtPhoneNumber = (EditText) findViewById(R.id.edtPhoneNumber);
        btnRegister = (ActionProcessButton) findViewById(R.id.btnRegister);
        prbLoading = (ProgressWheel) findViewById(R.id.prbLoading);
        // The wheel stays hidden until the register button is tapped.
        prbLoading.setVisibility(View.GONE);
        // The window's content root is used so that touching the screen background dismisses the
        // keyboard.
        View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
        setupUI(rootView);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The Up arrow is handled in onOptionsItemSelected, which treats it as Back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The wheel is shown before validation runs, so every rejecting branch below must
                // hide it again.
                prbLoading.setVisibility(View.VISIBLE);
                Utils.hideKeyboard(RegisterActivity.this);
                String password = edtPassword.getText().toString();
                String re_password = edtRePassword.getText().toString();
                String phone_number = edtPhoneNumber.getText().toString();
                // dem counts the empty fields from 0 to 3. For example, an empty password with an
                // empty phone number gives dem = 2, which selects the generic "enter info" message
                // instead of a field-specific one.
                int dem = 0;
                if (password == null || password.isEmpty()) {
                    dem++;
                }
                if (phone_number == null || phone_number.isEmpty()) {
                    dem++;
                }
                if (re_password == null || re_password.isEmpty()) {
                    dem++;
                }
                // Any empty field resets the button's progress state before the message is chosen.
                if (dem > 0) {
                    btnRegister.setProgress(0);
                    prbLoading.setVisibility(View.GONE);
                }
                if (dem >= 2) {
                    Utils.showToast(getApplicationContext(), RegisterActivity.this, getResources().getString(R.string.please_enter_info));
                    prbLoading.setVisibility(View.GONE);
                } else if (phone_number == null || phone_number.isEmpty()) {
                    Utils.showToast(getApplicationContext(), RegisterActivity.this, getResources().getString(R.string.phone_empty));
                    prbLoading.setVisibility(View.GONE);
                } else if (password == null || password.isEmpty()) {
                    Utils.showToast(getApplicationContext(), RegisterActivity.this, getResources().getString(R.string.password_empty));
                    prbLoading.setVisibility(View.GONE);
                } else if (re_password == null || re_password.isEmpty()) {
                    Utils.showToast(getApplicationContext(), RegisterActivity.this, getResources().getString(R.string.repassword_empty));
                    prbLoading.setVisibility(View.GONE);
                } else if (password.length() < 6 || password.length() > 16) {
                    btnRegister.setProgress(0);
                    Utils.showToast(getApplicationContext(), RegisterActivity.this, getResources().getString(R.string.PleaseChooseAPasswordBetween6_20Characters));
                    prbLoading.setVisibility(View.GONE);
                } else if (!password.equals(re_password)) {
                    btnRegister.setProgress(0);
                    Utils.showToast(getApplicationContext(), RegisterActivity.this, getResources().getString(R.string.NewPassWordsDoNotMatch));
                    prbLoading.setVisibility(View.GONE);
                } else if (password.equals(re_password)) {
                    // The payload carries the password and phone number. The reply is taken as a
                    // raw String and decoded by hand below.
                    CUrl.post(RegisterActivity.this, APIConfig.getRegisterUrl(), APIConfig.getRegisterPayload(password, phone_number), String.class, new CUrl.CUrlCallback<String>() {
                        @Override
                        public void onResponse(String result) {
                            // The response carries the OTP, so its body is not logged.
                            CLog.d(TAG, "register response received:" + (result != null));
                            // The button and wheel are reset before the result is inspected, so
                            // every outcome leaves the form idle.
                            btnRegister.setProgress(0);
                            prbLoading.setVisibility(View.GONE);
                            // A null result is treated as a connection failure.
                            if (result != null) {
                                RegisterResult register = JsonHelper.decode(result, RegisterResult.class);
                                // Both the success flag and the status code must match. Otherwise
                                // the server's own message is shown.
                                if (register.success && register.statusCode == Configuration.REQUEST_SUCCESS) {
                                    String auth_key = register.data.otp;
                                    Utils.showToast(getApplicationContext(), RegisterActivity.this, register.data.message);
                                    // The phone number is passed so that the confirmation dialog
                                    // can be prefilled.
                                    doLogin(auth_key, phone_number);
                                } else {
                                    Utils.showToast(getApplicationContext(), RegisterActivity.this, register.message);
                                }
                            } else {
                                Utils.showToast(getApplicationContext(), RegisterActivity.this, getResources().getString(R.string.error_connect));
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds and shows the key confirmation dialog. Cancel only dismisses it. Confirm sends a GET
     * built from whatever the two fields hold at that moment.
     */
    private void doLogin(String auth_key, String phone_number) {
        AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
        View view = LayoutInflater.from(RegisterActivity.this).inflate(R.layout.dialog_register_confirmkey, null);
        builder.setView(view);
        builder.setTitle(getResources().getString(R.string.confirm_register));
        final EditText edPhone = (EditText) view.findViewById(R.id.edPhone);
        final EditText edKey = (EditText) view.findViewById(R.id.edKey);
        // The prefilled phone field stays editable, and the confirm URL uses its current text.
        edPhone.setText(phone_number);

        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                prbLoading.setVisibility(View.VISIBLE);
                String url = APIConfig.getConfirmCodeRegisterUrl(edPhone.getText().toString(), edKey.getText().toString());
                CUrl.get(builder.getContext(), url, LoginFormModel.class, new CUrl.CUrlCallback<LoginFormModel>() {
                    @Override
                    public void onResponse(LoginFormModel result) {
                        CLog.d(TAG, "comfirm OTP: " + result);
                        // Hidden whether or not a result arrived.
                        prbLoading.setVisibility(View.GONE);
                        if (result != null) {
                            // The server message is shown for success and failure alike. Only
                            // success continues to the event below.
                            Toast.makeText(RegisterActivity.this, result.message, Toast.LENGTH_LONG).show();
                            if (result.success) {
                                // isRemember is always true here. This activity's own onEvent
                                // receives the event while it is resumed.
                                EventBus.getDefault().post(new LoginSuccessEvent(result.data, true));
                            }
                        } else {
                            Utils.showToast(builder.getContext(), RegisterActivity.this, getResources().getString(R.string.error_connect));
                        }
                    }
                });
            }
        });
        builder.show();
    }

    /**
     * Invoked by EventBus for LoginSuccessEvent. It writes the user's fields and a login flag of
     * true to "myPref", then copies the access token into VGameApplication for other screens to
     * read.
     */
    public void onEvent(LoginSuccessEvent evt) {
        sharedpreferences = getSharedPreferences("myPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean("is_remember", evt.isRemember);
        editor.putString("id", String.valueOf(evt.user.id));
        editor.putString("phone_number", evt.user.phone_number);
        editor.putString("username", evt.user.username);
        editor.putString("display_name", evt.user.full_name);
        editor.putString("email", evt.user.email);
        editor.putString("company", evt.user.company);
        editor.putString("access_token", evt.user.access_token);
        editor.putBoolean("login", true);
        editor.apply();
        editor.commit();
        VGameApplication.access_token = evt.user.access_token;
        Intent i = new Intent(getApplicationContext(), MainActivity.class);
        // CLEAR_TOP drops any activities above an existing MainActivity. The finish call below
        // also removes this screen, so Back does not return to registration.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause keeps the subscription balanced. Events
        // are delivered only while the screen is in the foreground.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_register, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        // The Up arrow behaves exactly like the Back key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


}
