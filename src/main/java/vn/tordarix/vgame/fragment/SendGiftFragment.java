/*
 * Takes a receiver username from a text field and posts a gift request for the content id kept in
 * the fragment arguments, using the stored access token. A missing sign-in, found before the call
 * or returned as a 401, opens a dialog whose Login button runs BaseActivity.handleRelogin; every
 * other answer ends as a toast. The send button stays disabled from the request until its answer
 * arrives, and the answer is dropped if the fragment was detached in the meantime.
 */
package vn.tordarix.vgame.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import vn.tordarix.vgame.R;
import vn.tordarix.vgame.activity.BaseActivity;
import vn.tordarix.vgame.activity.VGameApplication;
import vn.tordarix.vgame.configuration.APIConfig;
import vn.tordarix.vgame.configuration.Configuration;
import vn.tordarix.vgame.helpers.Utils;
import vn.tordarix.vgame.logcat.CLog;
import vn.tordarix.vgame.models.CommonModel;
import vn.tordarix.vgame.network.CUrl;
import vn.tordarix.vgame.network.JsonHelper;

/**
 * The details' gift tab: sends the content to a friend, named by username. The server decides
 * whether the gift can be paid.
 */
public class SendGiftFragment extends BaseFragment {
    private static final String TAG = SendGiftFragment.class.getSimpleName();
    /**
     * Argument key under which getNewInstance stores the id that sendGift reads back.
     */
    private static final String KEY_CONTENT_ID = "content_id";

    private EditText edtReceiver;
    private Button btnSendGift;

    /**
     * The name and price are the details tab's to show; the gift needs the id alone.
     */
    public static Fragment getNewInstance(int content_id, String content_name, double content_price) {
        Fragment fragment = new SendGiftFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_CONTENT_ID, content_id);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_send_gift, container, false);
        edtReceiver = (EditText) rootView.findViewById(R.id.edtReceiver);
        btnSendGift = (Button) rootView.findViewById(R.id.btnSendGift);
        btnSendGift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so a name of only spaces counts as empty.
                sendGift(edtReceiver.getText().toString().trim());
            }
        });
        return rootView;
    }

    private void sendGift(String receiver) {
        String access_token = VGameApplication.access_token;
        // The token is checked before the name, so a signed-out user sees the login dialog even
        // when the field is empty.
        if (access_token == null || access_token.isEmpty()) {
            showLoginDialog();
            return;
        }
        if (receiver.isEmpty()) {
            Utils.showToast(mFragmentActivity, getString(R.string.tenbanbekhongduocderong));
            return;
        }
        // Disabled until the answer arrives, which blocks a second send of the same gift in the
        // meantime.
        btnSendGift.setEnabled(false);
        String payload = APIConfig.getPostSendGiftPayload(receiver, Configuration.ANDROID_PLATFORM, getArguments().getInt(KEY_CONTENT_ID));
        CUrl.post(mFragmentActivity, APIConfig.postSendGift(), APIConfig.getCommonHeader(access_token), payload, String.class,
                new CUrl.CUrlCallback<String>() {
                    @Override
                    public void onResponse(String response) {
                        CLog.d(TAG, "send gift result:" + response);
                        // BaseFragment.onDetach nulls mFragmentActivity; getString and the views
                        // must not be used once the fragment is detached.
                        if (mFragmentActivity == null) {
                            return;
                        }
                        btnSendGift.setEnabled(true);
                        CommonModel result = JsonHelper.decode(response, CommonModel.class);
                        // A null decode result is shown as a connection error.
                        if (result == null) {
                            Utils.showToast(mFragmentActivity, getString(R.string.error_connect));
                        } else if (result.statusCode == 401) {
                            showLoginDialog();
                        } else {
                            Utils.showToast(mFragmentActivity, result.message);
                            // The receiver is cleared only on success, so after a failure the name
                            // stays for another try.
                            if (result.success) {
                                edtReceiver.setText("");
                            }
                        }
                    }
                });
    }

    /**
     * The host activity must be a BaseActivity, or the Login button's cast fails; Cancel only
     * closes the dialog.
     */
    private void showLoginDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mFragmentActivity);
        builder.setMessage(R.string.nologin);
        builder.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((BaseActivity) mFragmentActivity).handleRelogin();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }
}
