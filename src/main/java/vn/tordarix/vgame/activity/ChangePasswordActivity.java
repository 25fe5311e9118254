/*
 * Shows a change-password form with old, new and repeat fields, and posts the old and new
 * passwords to the change-password endpoint with the current access token once the input passes
 * local checks. All the work happens in the button's click listener. It counts the empty fields
 * and shows one toast for the first rule that fails. Only a complete, matching new password of 6
 * to 16 characters reaches the network. The action process button is the busy indicator: it is set
 * to 10 on click and back to 0 on each local rejection and when the response arrives. A
 * login-required response hands over to the base class's handleRelogin.
 */
package vn.tordarix.vgame.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dd.processbutton.iml.ActionProcessButton;

import vn.tordarix.vgame.R;
import vn.tordarix.vgame.configuration.APIConfig;
import vn.tordarix.vgame.configuration.Configuration;
import vn.tordarix.vgame.helpers.Utils;
import vn.tordarix.vgame.logcat.CLog;
import vn.tordarix.vgame.models.CommonModel;
import vn.tordarix.vgame.network.CUrl;
import vn.tordarix.vgame.network.JsonHelper;

public class ChangePasswordActivity extends BaseActivity {
    private static final String TAG = ChangePasswordActivity.class.getSimpleName();

    private EditText edtNewPassword;
    private EditText edtOldPassword;
    private EditText edtRePassword;
    private ActionProcessButton btnChangePass;

    SharedPreferences sharedpreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        edtNewPassword = (EditText) findViewById(R.id.edtNewPassword);
        edtOldPassword = (EditText) findViewById(R.id.edtOldPassword);
        edtRePassword = (EditText) findViewById(R.id.edtRePassword);
        btnChangePass = (ActionProcessButton) findViewById(R.id.btnChangePassword);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        btnChangePass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(ChangePasswordActivity.this);
                btnChangePass.setProgress(10);
                // Number of the three fields left empty. Two or more shows the generic failure
                // toast, exactly one shows a toast for that field, and none moves on to the match
                // and length checks.
                int count = 0;
                String new_password = edtNewPassword.getText().toString();
                String old_password = edtOldPassword.getText().toString();
                String re_password = edtRePassword.getText().toString();

                if (new_password == null || new_password.isEmpty()) {
                    count++;
                }
                if (old_password == null || old_password.isEmpty()) {
                    count++;
                }
                if (re_password == null || re_password.isEmpty()) {
                    count++;
                }

                // Clears the busy state for both empty-field branches below, which do not reset it
                // themselves.
                if (count > 0) {
                    btnChangePass.setProgress(0);
                }

                if (count >= 2) {
                    Utils.showToast(getApplicationContext(), ChangePasswordActivity.this, getResources().getString(R.string.change_password_fail));
                } else if (count == 1) {
                    // With exactly one field empty, only one of the three ifs matches, so
                    // message_fail names that field. For example, with old and repeat filled and
                    // new empty, the toast uses new_password_fail.
                    String message_fail = "";
                    if (new_password == null || new_password.isEmpty()) {
                        message_fail = getResources().getString(R.string.new_password_fail);
                    }
                    if (old_password == null || old_password.isEmpty()) {
                        message_fail =getResources().getString(R.string.old_password_fail);
                    }
                    if (re_password == null || re_password.isEmpty()) {
                        message_fail = getResources().getString(R.string.re_password_fail);
                    }
                    Utils.showToast(getApplicationContext(), ChangePasswordActivity.this, message_fail);
                } else if (!new_password.equals(re_password)) {
                    btnChangePass.setProgress(0);
                    Utils.showToast(getApplicationContext(), ChangePasswordActivity.this, getResources().getString(R.string.NewPassWordsDoNotMatch));
                } else if (new_password.length() >= 6 && new_password.length() <= 16) {
                    sharedpreferences = getSharedPreferences("myPref", MODE_PRIVATE);
                    // The token comes from the application singleton, not from the preferences
                    // opened just above, and goes into the request headers through
                    // APIConfig.getCommonHeader.
                    String access_token = VGameApplication.getInstance().access_token;
                    CLog.d(TAG, "access_token_change_pw present: " + (access_token != null));
                    // Only the new and old passwords are sent; the repeat field is used only for
                    // the local check.
                    CUrl.post(getApplicationContext(), APIConfig.getChangePasswordUrl(), APIConfig.getCommonHeader(access_token), APIConfig.getChangePasswordPayload(new_password, old_password), String.class, new CUrl.CUrlCallback<String>() {
                        @Override
                        public void onResponse(String result) {
                            CLog.d(TAG, "change password:" + result);
                            // Clears the busy state as soon as any response arrives, before the
                            // result is inspected.
                            btnChangePass.setProgress(0);
                            // A null result ends the attempt after the reset, and no toast is
                            // shown.
                            if (result != null) {
                                CommonModel change_password = JsonHelper.decode(result, CommonModel.class);
                                // Success needs both the success flag and the REQUEST_SUCCESS
                                // status. The server message appears in a plain long toast, and
                                // the form stays open with its contents.
                                if (change_password.success && change_password.statusCode == Configuration.REQUEST_SUCCESS) {
                                    Toast.makeText(ChangePasswordActivity.this, change_password.message, Toast.LENGTH_LONG).show();
                                } else if (change_password.statusCode == Configuration.REQUIRE_LOGIN_CODE) {
                                    handleRelogin();
                                } else {
                                    Utils.showToast(getApplicationContext(), ChangePasswordActivity.this, change_password.message);
                                }
                            }
                        }
                    });
                } else {
                    btnChangePass.setProgress(0);
                    Utils.showToast(getApplicationContext(), ChangePasswordActivity.this, getResources().getString(R.string.PleaseChooseAPasswordBetween6_20Characters));
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_change_password, menu);
        return true;
    }

    /**
     * Every item, including the home button enabled in onCreate, is left to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
