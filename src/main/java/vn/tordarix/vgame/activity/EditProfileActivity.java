/*
 * Loads the signed-in user's profile into four edit fields and posts the edited values back to the
 * profile endpoint. onCreate runs InitUI, InitData and InitEvent in that order, so the views exist
 * before the asynchronous profile load writes into them and before the save button gets its
 * listener. The access token is read once from the application singleton in InitData and reused
 * for both the load and the save. A successful save stores the values in the "myPref" preferences,
 * posts EditProfileSucessEvent on the default EventBus, and closes the screen.
 */
package vn.tordarix.vgame.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.dd.processbutton.iml.ActionProcessButton;

import de.greenrobot.event.EventBus;

import vn.tordarix.vgame.R;
import vn.tordarix.vgame.configuration.APIConfig;
import vn.tordarix.vgame.configuration.Configuration;
import vn.tordarix.vgame.event.EditProfileSucessEvent;
import vn.tordarix.vgame.helpers.Utils;
import vn.tordarix.vgame.logcat.CLog;
import vn.tordarix.vgame.models.CommonModel;
import vn.tordarix.vgame.models.GetUserInfoResult;
import vn.tordarix.vgame.network.CUrl;
import vn.tordarix.vgame.network.JsonHelper;
import vn.tordarix.vgame.network.UrlHelper;

public class EditProfileActivity extends BaseActivity {

    private static final String TAG = EditProfileActivity.class.getSimpleName();
    private EditText edtFullName;
    private EditText edtPhoneNumber;
    private EditText edtEmail;
    private EditText edtCompany;
    private ActionProcessButton btnEditProfile;
    /**
     * Copied once in InitData, so later changes to the application's token are not seen by this
     * instance.
     */
    private String access_token;
    SharedPreferences sharedpreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        Utils.hideKeyboard(this);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        InitUI();
        InitData();
        InitEvent();
    }

    private void InitData() {
        sharedpreferences = getSharedPreferences("myPref", MODE_PRIVATE);
        access_token = VGameApplication.getInstance().access_token;
        CLog.d(TAG, "access_token present: " + (access_token != null));
        LoadUserInfo();
    }

    private void LoadUserInfo() {
        String url = APIConfig.getUserInfoUrl();
        // The callback receives an already parsed GetUserInfoResult, and a null result is reported
        // with the error_connect toast.
        CUrl.get(this, url, APIConfig.getCommonHeader(access_token), GetUserInfoResult.class, new CUrl.CUrlCallback<GetUserInfoResult>() {
            @Override
            public void onResponse(GetUserInfoResult result) {
                if (result != null) {
                    if (result.success && result.statusCode == Configuration.REQUEST_SUCCESS) {
                        edtCompany.setText(Configuration.decodeString(result.data.company));
                        edtPhoneNumber.setText(result.data.phone_number);
                        edtEmail.setText(result.data.email);
                        // The full name and the company go through Configuration.decodeString
                        // before display. The other fields are shown as received.
                        edtFullName.setText(Configuration.decodeString(result.data.full_name));
                    } else if (result.statusCode == Configuration.REQUIRE_LOGIN_CODE) {
                        // Unlike the save path, a login-required status here only shows a toast
                        // and does not call handleRelogin.
                        Utils.showToast(EditProfileActivity.this, getString(R.string.requide_login));
                    } else
                        Utils.showToast(EditProfileActivity.this, result.message);
                } else
                    Utils.showToast(EditProfileActivity.this, getString(R.string.error_connect));
            }
        });
    }

    private void InitEvent() {
        btnEditProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(EditProfileActivity.this);
                btnEditProfile.setProgress(10);
                // The values are captured as finals when the button is pressed. The preferences
                // later receive exactly what was sent, even if the fields change while the request
                // runs.
                final String full_name = edtFullName.getText().toString();
                final String phone_number = edtPhoneNumber.getText().toString();
                final String email = edtEmail.getText().toString();
                final String company = edtCompany.getText().toString();
                CLog.d(TAG, "edit profile payload: " + APIConfig.getEditProfilePostParam(full_name, company, email, phone_number));
                // getEditProfilePostParam takes full name, company, email, phone number, which is
                // not the order the fields are read in. This path posts through UrlHelper rather
                // than CUrl and decodes the raw string itself.
                UrlHelper.post(getApplicationContext(),
                        APIConfig.getEditProfileUrl(),
                        APIConfig.getEditProfilePostParam(full_name, company, email, phone_number),
                        APIConfig.getCommonHeader(access_token),
                        String.class,
                        new UrlHelper.CUrlCallback<String>() {

                            @Override
                            public void onResponse(String result) {
                                CLog.d(TAG, "edit profile response:" + result);
                                // The busy state ends on any response. A null result stops here
                                // with no toast, and the screen stays open.
                                btnEditProfile.setProgress(0);
                                if (result != null) {
                                    CommonModel profile = JsonHelper.decode(result, CommonModel.class);
                                    // Only the success flag decides this branch; the status code
                                    // is checked only on failure.
                                    if (profile.success) {
                                        // Keys written are phone_number, display_name, email and
                                        // company, with the full name stored under display_name.
                                        SharedPreferences.Editor editor = sharedpreferences.edit();
                                        editor.putString("phone_number", phone_number);
                                        editor.putString("display_name", full_name);
                                        editor.putString("email", email);
                                        editor.putString("company", company);
                                        editor.apply();
                                        editor.commit();
                                        Utils.showToast(getApplicationContext(), EditProfileActivity.this, profile.message);
                                        // Posted before the activity finishes; the event is built
                                        // with no constructor arguments.
                                        EventBus.getDefault().post(new EditProfileSucessEvent());
                                    } else {
                                        Utils.showToast(getApplicationContext(), EditProfileActivity.this, profile.message);
                                        // A failed save with the login-required status also starts
                                        // the base class's re-login flow, after the server message
                                        // toast.
                                        if (profile.statusCode == Configuration.REQUIRE_LOGIN_CODE) {
                                            handleRelogin();
                                        }
                                    }

                                    // The screen closes only on success, after the toast and the
                                    // event. A failed save leaves the form filled for another try.
                                    if (profile.success)
                                        finish();
                                }
                            }
                        });
            }
        });
    }

    private void InitUI() {
        edtFullName = (EditText) findViewById(R.id.edtFullName);
        edtPhoneNumber = (EditText) findViewById(R.id.edtPhoneNumber);
        edtEmail = (EditText) findViewById(R.id.edtEmail);
        edtCompany = (EditText) findViewById(R.id.edtCompany);
        btnEditProfile = (ActionProcessButton) findViewById(R.id.btnEditProfile);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        // The up button maps to a back press and is reported as handled. Other items go to the
        // base class.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }
}
