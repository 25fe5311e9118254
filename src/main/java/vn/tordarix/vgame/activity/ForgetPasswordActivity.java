/*
 * Requests a password reset for the entered email and closes once the server reports success.
 * onCreate enables the up arrow, InitUI binds the email field and reset button, and InitData
 * attaches the click handler. That handler builds the request URL from the email and issues a GET
 * through UrlHelper. The button's progress value follows the request: 10 while it is pending, 0
 * when any reply arrives, and 100 just before the screen finishes on success.
 */
package vn.tordarix.vgame.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.dd.processbutton.iml.ActionProcessButton;

import vn.tordarix.vgame.R;
import vn.tordarix.vgame.configuration.APIConfig;
import vn.tordarix.vgame.helpers.Utils;
import vn.tordarix.vgame.logcat.CLog;
import vn.tordarix.vgame.models.GetForgotPasswordResult;
import vn.tordarix.vgame.network.UrlHelper;

public class ForgetPasswordActivity extends ActionBarActivity {

    private static final String TAG = ForgetPasswordActivity.class.getSimpleName();
    private ActionProcessButton btnReset;
    private EditText edtEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        InitUI();
        InitData();
    }

    private void InitData() {
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A value between 0 and 100 puts the ActionProcessButton into its working state
                // while the request runs.
                btnReset.setProgress(10);
                String url = APIConfig.getForgotpasswordUrl(edtEmail.getText().toString());
                // No local check is made on the email. Whatever the server returns in message is
                // what the user sees.
                UrlHelper.get(ForgetPasswordActivity.this, url, GetForgotPasswordResult.class,null, new UrlHelper.CUrlCallback<GetForgotPasswordResult>() {
                    @Override
                    public void onResponse(GetForgotPasswordResult result) {
                        CLog.d(TAG, "forgot password result:" + result);
                        // Progress is reset before the result is inspected, so a null or failed
                        // reply leaves the button in its normal state. Only success moves it on to
                        // 100.
                        btnReset.setProgress(0);
                        // A null result shows no toast at all.
                        if (result != null) {
                            Utils.showToast(getApplicationContext(), ForgetPasswordActivity.this, result.message);
                            if (result.success) {
                                btnReset.setProgress(100);
                                finish();
                            }

                        }
                    }

                });
            }
        });
    }

    private void InitUI() {
        edtEmail = (EditText) findViewById(R.id.edtEmail);

        btnReset = (ActionProcessButton) findViewById(R.id.btnReset);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves like Back, returning to whichever screen opened this one.
            onBackPressed();
            return true;

        } else {
            return super.onOptionsItemSelected(item);
        }
    }

}
