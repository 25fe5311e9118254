/*
 * Shows the comments for one content item and lets a logged-in user post a rated comment from a
 * dialog. onCreateView builds the views, reads the content id from the arguments, attaches an
 * empty adapter and loads the list, taking the server answer over the cached one. The floating
 * button and a CommentEvent on the EventBus both open the dialog through POSTCOMMENT. The dialog
 * loads the user's own earlier feedback to fill the stars, checks the input and posts it; success
 * sends a PostCommentEvent with the result and reloads the list. Cancelling, backing out or
 * sending empty fields sends a failed PostCommentEvent instead.
 */
package vn.tordarix.vgame.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import com.iangclifton.android.floatlabel.FloatLabel;
import com.melnykov.fab.FloatingActionButton;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import vn.tordarix.vgame.R;
import vn.tordarix.vgame.activity.BaseActivity;
import vn.tordarix.vgame.activity.VGameApplication;
import vn.tordarix.vgame.adapter.CommentAdapter;
import vn.tordarix.vgame.configuration.APIConfig;
import vn.tordarix.vgame.event.CommentEvent;
import vn.tordarix.vgame.event.PostCommentEvent;
import vn.tordarix.vgame.helpers.Utils;
import vn.tordarix.vgame.logcat.CLog;
import vn.tordarix.vgame.models.CommentInfo;
import vn.tordarix.vgame.models.CommentResult;
import vn.tordarix.vgame.models.ListContentItemInfo;
import vn.tordarix.vgame.models.MyFeedbackResult;
import vn.tordarix.vgame.models.PostCommentResult;
import vn.tordarix.vgame.network.CUrl;
import vn.tordarix.vgame.network.JsonHelper;
import vn.tordarix.vgame.network.NetworkHelpers;
import vn.tordarix.vgame.network.UrlHelper;

public class CommentFragment  extends BaseFragment{

    private static final String TAG = CommentFragment.class.getSimpleName();
    private RecyclerView lstComment;
    private CommentAdapter adapter;
    private ArrayList<CommentInfo> listcomment;
    FloatingActionButton fab;
    private int total_items_count;
    private static final String KEY_CONTENT_ID = "content_id";
    private int content_id;
    private ListContentItemInfo contentInfo;
    public static final String KEY_DETAIL_APP = "detail_app";

    SharedPreferences sharedpreferences;
    /**
     * Sets an empty arguments bundle, so InitData reads the content id as 0.
     */
    public static CommentFragment getNewInstance() {
        CommentFragment fragment = new CommentFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * The id put here is what InitData reads to choose which content's comments and feedback are
     * requested.
     */
    public static Fragment getNewInstance(int content_id){
        Fragment fragment = new CommentFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_CONTENT_ID, content_id);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static Fragment getNewInstance(ListContentItemInfo contentInfo){
        Fragment fragment = new CommentFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_DETAIL_APP, contentInfo);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * InitUI must run first: InitData sets the adapter on lstComment and Event sets a listener on
     * fab, both found in InitUI.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_comment, container, false);
        InitUI(view);

        InitData();
        Event();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    private void Event() {
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // a rating above 5 means "no preset rating": the dialog shows the user's previous one
                POSTCOMMENT(6.0F);
            }
        });

    }

    @SuppressWarnings("unchecked")
    private void InitData() {
        // getInt yields 0 when the bundle has no content id key.
        content_id = getArguments().getInt(KEY_CONTENT_ID);
        listcomment = new ArrayList<CommentInfo>();
        // The adapter is built on listcomment; later loads change the rows only through
        // adapter.clear and adapter.addAll.
        adapter = new CommentAdapter(mContext, listcomment);
        lstComment.setAdapter(adapter);

        bindDataListComment();

    }

    private void parserMyFeedbackResult(MyFeedbackResult result){
        if (result.success && result.data != null) {
            for (CommentInfo item : result.data) {
                String id = item.id;
                String user_id = item.user_id;
                String username = item.username;
                String content = item.content;
                String title = item.title;
                String rating = item.rating;
                long updated_at = item.updated_at;

                try {
                    title = URLDecoder.decode(title, "UTF-8");
                    content = URLDecoder.decode(content, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The rows are replaced only on a successful answer that has data, so a failed reload leaves
     * the rows already shown.
     */
    private void parserCommentResult(CommentResult result){
        if (result.success && result.data != null) {
            adapter.clear();
            adapter.addAll(result.data.items);
        }
    }

    /**
     * Runs once when the view is created and again after each successful post, so a new comment
     * appears after the server accepts it.
     */
    private void bindDataListComment() {
        sharedpreferences = mFragmentActivity.getSharedPreferences("myPref", Context.MODE_PRIVATE);
        String access_token = VGameApplication.getInstance().access_token;

        String url = APIConfig.getCommentbyContentId(content_id);
        CLog.d(TAG, "Get all comment url:" + url);

        NetworkHelpers.get(mFragmentActivity, url, CommentResult.class, new NetworkHelpers.CUrlCallback<CommentResult>() {
            @Override
            public boolean onResponse(CommentResult resultServer, CommentResult resultCache) {
                // The server result is used whenever it is present; the cached result only fills
                // the list when the server gives nothing.
                if (resultServer != null) {
                    parserCommentResult(resultServer);
                    return false;
                }else if(resultCache != null){
                    parserCommentResult(resultCache);
                    return false;
                }

                return false;
            }
        }, mFragmentActivity);
    }

    /**
     * attachToRecyclerView ties the floating button to the list's scrolling, hiding it while
     * scrolling down and showing it again on scrolling up.
     */
    private void InitUI(View view) {
        lstComment = (RecyclerView) view.findViewById(R.id.lstComment);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        lstComment.setLayoutManager(layoutManager);
        lstComment.setHasFixedSize(true);

        // add ItemAnimator
        lstComment.setItemAnimator(new DefaultItemAnimator());

        // Create Floating Button
        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.attachToRecyclerView(lstComment);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registering here and unregistering in onDetach means onEvent(CommentEvent) runs only
        // while the fragment is attached to an activity.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

    /**
     * The event's rating goes straight to POSTCOMMENT, so a value from 0 to 5 presets the stars
     * while a value above 5 leaves them to the user's earlier feedback.
     */
    public void onEvent(CommentEvent event) {
        POSTCOMMENT(event.rating);
    }

    /**
     * Without an access token, only a login prompt is shown and the method returns; with one, the
     * comment dialog is built, the feedback request is started, and the dialog is shown at once.
     */
    public void POSTCOMMENT(final float rating) {
        final String access_token = VGameApplication.getInstance().access_token;
        // A null token and an empty token both count as not logged in.
        if (access_token == null || access_token.isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(mContext.getResources().getString(R.string.login));
            builder.setMessage(mContext.getResources().getString(R.string.YouNeedToLoginToComment));

            builder.setNegativeButton(mContext.getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            builder.setPositiveButton(mContext.getResources().getString(R.string.login), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((BaseActivity)mFragmentActivity).handleRelogin();
                }
            });
            builder.show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        View view = LayoutInflater.from(mContext).inflate(
                R.layout.dialog_comment, null);
        builder.setView(view);
        builder.setTitle(getResources().getString(R.string.detail_comment));

        final FloatLabel flTitle = (FloatLabel) view.findViewById(R.id.title);
        final FloatLabel flContent = (FloatLabel) view.findViewById(R.id.content);
        final RatingBar ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
        // For example, a rating of 3.0 sets three stars at once, while the 6.0 from the button
        // leaves the stars unset until the feedback answer comes.
        if(rating <= 5.0F){
            ratingBar.setRating(rating);
        }

        //request to feedback
        String url = APIConfig.getMyFeedBack(content_id);
        CLog.d(TAG, "Get my feedback url:" + url);
        // This request is asynchronous and the dialog is shown before it answers, so the stars may
        // change while the dialog is open.
        CUrl.get(mFragmentActivity, url, APIConfig.getCommonHeader(access_token), MyFeedbackResult.class, new CUrl.CUrlCallback<MyFeedbackResult>() {
            @Override
            public void onResponse(MyFeedbackResult result) {
                CLog.d(TAG, "get my feedback response:" + result);
                if (result != null) {
                    if (result.success && result.data != null) {
                        // The stars are set for each returned item in turn, so with several items
                        // the last one's rating is what stays.
                        for (CommentInfo item : result.data) {
                            String id = item.id;
                            String user_id = item.user_id;
                            String username = item.username;
                            String content = item.content;
                            String title = item.title;
                            // A rating string that cannot be parsed as a number leaves 0 here.
                            float ratingNumber = 0;
                            try {
                                ratingNumber = Float.parseFloat(item.rating);
                            }catch(NumberFormatException exc){
                            }
                            long updated_at = item.updated_at;

                            try {
                                title = URLDecoder.decode(title, "UTF-8");
                                content = URLDecoder.decode(content, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            // Example: with rating 6.0 and a stored rating of "4", the bar shows
                            // 4; with rating 2.0 it shows 2 whatever the server holds.
                            ratingBar.setRating(rating > 5.0F ? ratingNumber : rating);
                            CLog.d(TAG, "dialog content " + title + " " + content + " " + (rating > 5.0F ? ratingNumber : rating));
                        }
                    }
                }
            }
        });

        // Posting a failed PostCommentEvent tells subscribers the dialog closed with nothing sent.
        builder.setNegativeButton(mContext.getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        EventBus.getDefault().post(new PostCommentEvent(false, null));
                        dialog.dismiss();
                    }
                });

        // Covers closing by the back key or a touch outside, which the negative button does not
        // see, and sends the same failed event.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                EventBus.getDefault().post(new PostCommentEvent(false, null));
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(mContext.getResources().getString(R.string.send),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int which) {
                        String Title = flTitle.getEditText().getText().toString();
                        String Content = flContent.getEditText().getText().toString();
                        // The cast drops the fraction, so 3.5 stars is sent as 3; this same number
                        // is written into the result on success.
                        final int Rating = (int) ratingBar.getRating();
                        CLog.d(TAG, "Data Comment: " + Title + " " + Content);

                        // Titles over 256 characters and contents over 4096 only raise a toast;
                        // the dialog still closes, as an AlertDialog button does after its
                        // handler, and no event is posted.
                        if (Title != null && Title.length() > 256) {
                            Utils.showToast(mFragmentActivity, getString(R.string.limit_title));
                        }else if (Content != null && Content.length() > 4096) {
                            Utils.showToast(mFragmentActivity, getString(R.string.limit_content));
                        } else {
                            // Both fields must be non-empty to send; otherwise a toast is shown
                            // and a failed PostCommentEvent is posted.
                            if (Title != null && !Title.isEmpty() && Content != null && !Content.isEmpty()) {
                                String url = APIConfig.postComment();
                                CLog.d(TAG, "post comment url:" + url);
                                // The content id and rating go to the server as strings; the
                                // answer comes back raw and is decoded below.
                                UrlHelper.post(mFragmentActivity, url, APIConfig.getCommentPostParam("" + content_id, Title, Content, String.valueOf(Rating)), APIConfig.getCommonHeader(access_token), String.class, new UrlHelper.CUrlCallback<String>() {
                                    @Override
                                    public void onResponse(String resultRaw) {
                                        CLog.d(TAG, "PcmtResult result: " + resultRaw);
                                        // The user may have left the screen before the answer.
                                        if (!isAdded()) {
                                            return;
                                        }

                                        if (resultRaw != null) {
                                            // A null raw answer means the request failed, shown as
                                            // a connection error; a present one is decoded and its
                                            // message shown whether it succeeded or not.
                                            PostCommentResult PcmtResult = JsonHelper.decode(resultRaw, PostCommentResult.class);
                                            Utils.showToast(mFragmentActivity, PcmtResult.message);
                                            if (PcmtResult.success){
                                                // The rating the user chose is stored in the
                                                // returned data so subscribers of PostCommentEvent
                                                // receive it along with the server's answer.
                                                PcmtResult.data.currentRating = Rating;
                                                EventBus.getDefault().post(new PostCommentEvent(true, PcmtResult.data));
                                                bindDataListComment();
                                            }
                                        }else{
                                            Utils.showToast(mFragmentActivity, getResources().getString(R.string.error_connect));
                                        }
                                    }
                                });
                                // The dialog is closed as soon as the request is sent, before any
                                // answer arrives.
                                dialog.dismiss();
                            } else {
                                Utils.showToast(mFragmentActivity, mFragmentActivity.getResources().getString(R.string.data_empty));
                                EventBus.getDefault().post(new PostCommentEvent(false, null));
                            }
                        }
                    }
                });
        builder.show();
    }
}
