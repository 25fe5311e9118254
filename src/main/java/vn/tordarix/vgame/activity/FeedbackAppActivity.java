/*
 * Lets the user send a titled feedback message to the server and shows the outcome in a toast.
 * onCreate inflates the layout, then InitUI binds the title and content fields and the send
 * button, and only after that does InitData attach the click handler that uses them. A click
 * checks that both fields are non-empty, posts them with the fixed TYPE through CUrl, and decodes
 * the string reply into a FeedbackAppResult to choose which message to show. The action-bar home
 * item returns to MainActivity.
 */
package vn.tordarix.vgame.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.dd.processbutton.iml.ActionProcessButton;

import tr.xip.errorview.ErrorView;

import vn.tordarix.vgame.R;
import vn.tordarix.vgame.configuration.APIConfig;
import vn.tordarix.vgame.helpers.Utils;
import vn.tordarix.vgame.logcat.CLog;
import vn.tordarix.vgame.models.FeedbackAppResult;
import vn.tordarix.vgame.network.CUrl;
import vn.tordarix.vgame.network.JsonHelper;

public class FeedbackAppActivity extends BaseActivity {

    public static final String KEY_POSITION = "position";

    private String TAG = FeedbackAppActivity.class.getSimpleName();

    private EditText edcontent;
    private EditText edtitle;
    private ActionProcessButton btnSendFeedback;

    private RelativeLayout main;
    private RelativeLayout error;

    private ErrorView errorView;

    /**
     * Sent as the first argument of APIConfig.postFeedbackPayload with every submission from this
     * screen.
     */
    public static final int TYPE = 2;


    private boolean isError = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_app);
        // InitUI must run before InitData, because the listener set in InitData reads edtitle,
        // edcontent and btnSendFeedback, which stay null until InitUI assigns them.
        InitUI();
        InitData();
        InitEvent();
    }

    private void InitEvent() {

    }

    private void InitData() {

        btnSendFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden first, so it is already gone when any of the toasts below
                // appears.
                Utils.hideKeyboard(FeedbackAppActivity.this);
                // Title is checked before content, so when both are empty only the title_empty
                // toast is shown and content is never looked at.
                if (edtitle.getText().toString() != null && !edtitle.getText().toString().isEmpty()) {
                    if (edcontent.getText().toString() != null && !edcontent.getText().toString().isEmpty()) {
                        String Title = edtitle.getText().toString();
                        String Content = edcontent.getText().toString();
                        String url = APIConfig.postFeedbackApp();
                        CLog.d(TAG, "title: " + Title + "content " + Content);
                        // The reply is requested as a raw String and decoded here rather than
                        // inside CUrl. This lets a null reply be told apart as a connection
                        // failure before any decoding happens.
                        CUrl.post(getApplicationContext(), url, APIConfig.postFeedbackPayload(TYPE, Title, Content), String.class, new CUrl.CUrlCallback<String>() {
                            @Override
                            public void onResponse(String result) {
                                CLog.d(TAG, "PcmtResult result: " + result);
                                if (result != null) {
                                    FeedbackAppResult feedbackAppResult = JsonHelper.decode(result, FeedbackAppResult.class);
                                    // On success the text shown comes from the nested data object.
                                    // On failure it comes from the top-level message field.
                                    if (feedbackAppResult.success) {
                                        Utils.showToast(getApplicationContext(), FeedbackAppActivity.this, feedbackAppResult.data.message);

                                    } else {
                                        Utils.showToast(getApplicationContext(), FeedbackAppActivity.this, feedbackAppResult.message);
                                    }
                                } else {
                                    // A null reply is treated as a failed connection and shows the
                                    // generic error_connect string.
                                    Utils.showToast(getApplicationContext(), FeedbackAppActivity.this, getString(R.string.error_connect));
                                }


                            }
                        });
                    } else {
                        Utils.showToast(getApplicationContext(), FeedbackAppActivity.this, getResources().getString(R.string.content_empty));
                    }
                } else {
                    Utils.showToast(getApplicationContext(), FeedbackAppActivity.this, getResources().getString(R.string.title_empty));
                }
            }
        });

    }

    private void InitUI() {
        edtitle = (EditText) findViewById(R.id.title);
        edcontent = (EditText) findViewById(R.id.content);
        btnSendFeedback = (ActionProcessButton) findViewById(R.id.btnSendFeedback);
        View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
        // Shows the up arrow in the action bar. Its click arrives as android.R.id.home in
        // onOptionsItemSelected.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Utils.hideKeyboard(FeedbackAppActivity.this);
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            // With FLAG_ACTIVITY_CLEAR_TOP, an existing MainActivity in the task is brought
            // forward and the activities above it are cleared. finish() then also removes this
            // screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;

        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
