/*
 * Relays MyDownloadService's results, which arrive on the given Handler, to EventBus subscribers
 * as UpdateDownloadEvent values tagged with the content id.
 */
package vn.tordarix.vgame.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import de.greenrobot.event.EventBus;

import vn.tordarix.vgame.R;
import vn.tordarix.vgame.event.UpdateDownloadEvent;
import vn.tordarix.vgame.helpers.Utils;

/**
 * Turns MyDownloadService's reports into UpdateDownloadEvents: progress, done (100) or failed
 * (-1, with a toast when a context is given).
 */
public class MyDownloadReceiver extends ResultReceiver {
    private Context context;

    public MyDownloadReceiver(Handler handler) {
        super(handler);
    }

    public MyDownloadReceiver(Context context, Handler handler) {
        super(handler);
        // Keeps the application context rather than the caller's, so the receiver holds no
        // reference to a screen.
        this.context = context.getApplicationContext();
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        int contentId = resultData.getInt(MyDownloadService.KEY_CONTENT_ID);
        if (resultCode == MyDownloadService.RESULT_PROGRESS) {
            EventBus.getDefault().post(new UpdateDownloadEvent(resultData.getInt(MyDownloadService.KEY_PROGRESS), contentId));
        } else if (resultCode == MyDownloadService.RESULT_FINISHED) {
            // A download stopped by cancellation also ends with RESULT_FINISHED. Posting 100 in
            // that case would mark it complete, so nothing is posted.
            if (!resultData.getBoolean(MyDownloadService.KEY_CANCEL)) {
                EventBus.getDefault().post(new UpdateDownloadEvent(100, contentId));
            }
        } else if (resultCode == MyDownloadService.RESULT_FAILED) {
            // Only the Context constructor sets context, so a receiver built with just a Handler
            // reports a failure without a toast.
            if (context != null) {
                Utils.showToast(context, null, context.getString(R.string.download_fail));
            }
            EventBus.getDefault().post(new UpdateDownloadEvent(-1, contentId));
        }
    }
}
