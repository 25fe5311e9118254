/*
 * Lists found users in a RecyclerView and lets the user change their friend relation from each
 * row. The adapter holds the caller's list and context; its mutators edit that list and send the
 * matching RecyclerView notification, and onBindViewHolder chooses the row's buttons and labels
 * from the item's is_my_friend value. Each ViewHolder wires its two buttons once; a tap disables
 * the button and sends one POST through CUrl, chosen by the bound item's current state. A
 * successful decoded reply rewrites the state through setState, which rebinds the row, and every
 * action except adding a friend also posts an event on the default EventBus.
 */
package vn.tordarix.vgame.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import vn.tordarix.vgame.R;
import vn.tordarix.vgame.activity.VGameApplication;
import vn.tordarix.vgame.configuration.APIConfig;
import vn.tordarix.vgame.configuration.Configuration;
import vn.tordarix.vgame.event.AcceptFromFindFriendEvent;
import vn.tordarix.vgame.event.AcceptOrUnfriendEvent;
import vn.tordarix.vgame.event.RejectRequestByMeEvent;
import vn.tordarix.vgame.helpers.Utils;
import vn.tordarix.vgame.logcat.CLog;
import vn.tordarix.vgame.models.AddFriendReult;
import vn.tordarix.vgame.models.FindFriendInfo;
import vn.tordarix.vgame.models.RequestFriendResult;
import vn.tordarix.vgame.models.UnfriendResult;
import vn.tordarix.vgame.network.CUrl;
import vn.tordarix.vgame.network.JsonHelper;

public class FindFriendAdapter extends RecyclerView.Adapter<FindFriendAdapter.ViewHolder> {
    /**
     * Log tag passed to every CLog.d call in the response callbacks.
     */
    private String TAG = FindFriendAdapter.class.getSimpleName();
    /**
     * The caller's own list is kept, not a copy, so edits made here and edits the caller makes go
     * to the same list; every mutator below must send a notification or the RecyclerView falls out
     * of step with it.
     */
    private ArrayList<FindFriendInfo> list;
    /**
     * Used for string, color and drawable resources and as the CUrl request context; the toasts
     * cast it to Activity, so it must be an Activity or those casts throw ClassCastException.
     */
    private Context context;

    public FindFriendAdapter(Context context, ArrayList<FindFriendInfo> list) {
        this.context = context;
        this.list = list;
    }

    /**
     * Empties the shared list and redraws everything, since removing all rows has no single-range
     * notification here.
     */
    public void clear() {
        list.clear();
        notifyDataSetChanged();
    }

    /**
     * position must be in 0..size-1, or ArrayList.set throws IndexOutOfBoundsException; only that
     * row is rebound, so onBindViewHolder reapplies the new state.
     */
    public void setData(int position, FindFriendInfo item) {
        this.list.set(position, item);
        notifyItemChanged(position);
    }

    /**
     * Gives item the friend state and redraws its row, wherever the row is when a response
     * arrives, so rows that moved or a holder recycled meanwhile change no other row. An item no
     * longer listed is left alone.
     */
    private void setState(FindFriendInfo item, int state) {
        // indexOf matches by FindFriendInfo.equals; if a row moved from index 3 to 2 because an
        // earlier item was removed, the response still updates index 2.
        int index = list.indexOf(item);
        if (index >= 0) {
            item.is_my_friend = state;
            setData(index, item);
        }
    }

    /**
     * Returns the item at the given index with no bounds check beyond ArrayList's own.
     */
    public FindFriendInfo getItemAtPostion(int postion) {
        return this.list.get(postion);
    }

    /**
     * Later items shift down by one; notifyItemRemoved lets RecyclerView renumber and animate them
     * rather than redraw the whole list.
     */
    public void remove(int pos) {
        this.list.remove(pos);
        notifyItemRemoved(pos);
    }

    public void add(int pos, FindFriendInfo findFriendInfo) {
        this.list.add(pos, findFriendInfo);
        notifyItemInserted(pos);
    }

    public void add(FindFriendInfo findFriendInfo) {
        // After appending, the new item is the last one, so with 4 items afterwards the inserted
        // index is 3.
        this.list.add(findFriendInfo);
        notifyItemInserted(list.size() - 1);
    }

    /**
     * Appends in the given order and redraws all rows instead of notifying only the appended
     * range.
     */
    public void addAll(ArrayList<FindFriendInfo> listItems) {
        this.list.addAll(listItems);
        notifyDataSetChanged();
    }

    @Override
    public FindFriendAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is still
        // passed so the layout's size parameters are resolved against it.
        View convertView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_request_friend, parent, false);
        FindFriendAdapter.ViewHolder viewHolder = new FindFriendAdapter.ViewHolder(convertView);
        return viewHolder;
    }


    @Override
    public void onBindViewHolder(final FindFriendAdapter.ViewHolder holder, int position) {
        // A null entry is skipped, leaving the recycled holder showing whatever row it last
        // displayed.
        FindFriendInfo findFriendInfo = list.get(position);
        if (findFriendInfo != null) {

            holder.tvname.setText(Configuration.decodeString(findFriendInfo.full_name));
            holder.tvemail.setText(Configuration.decodeString(findFriendInfo.username));

            // is_my_friend: 0 = not friends, 1 = request sent, 2 = request received, 10 = friends
            if (findFriendInfo.is_my_friend == Configuration.FRIEND_NORELATED) {
                // Holders are reused, so this branch resets text, background, color and icons that
                // another state may have changed; FRIEND_REQUEST resets color and icons but not
                // the background.
                holder.btnAcceptFriend.setText(context.getResources().getString(R.string.addfriend));
                holder.btnAcceptFriend.setBackgroundResource(R.drawable.xml_bg_button_option_two);
                holder.btnAcceptFriend.setTextColor(context.getResources().getColor(R.color.white));
                holder.btnAcceptFriend.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                holder.btnRejectFriend.setVisibility(View.GONE);
                holder.btnAcceptFriend.setVisibility(View.VISIBLE);
            } else if (findFriendInfo.is_my_friend == Configuration.FRIEND_ALREADY) {
                // Friends show only the reject button, relabelled as unfriend; its click handler
                // then sends the unfriend request for this state.
                holder.btnAcceptFriend.setVisibility(View.GONE);
                holder.btnRejectFriend.setVisibility(View.VISIBLE);
                holder.btnRejectFriend.setText(context.getResources().getString(R.string.unfriend));

            } else if (findFriendInfo.is_my_friend == Configuration.FRIEND_SENDED_REQUEST) {

                // A sent request shows only the reject button, whose tap cancels the request.
                holder.btnRejectFriend.setText(context.getResources().getString(R.string.daguiyeucauketban));
                holder.btnRejectFriend.setVisibility(View.VISIBLE);
                holder.btnAcceptFriend.setVisibility(View.GONE);
            } else if (findFriendInfo.is_my_friend == Configuration.FRIEND_REQUEST) {
                // A received request shows both buttons: accept and reject. Any other is_my_friend
                // value changes neither button, so they keep the holder's previous setup.
                holder.btnAcceptFriend.setVisibility(View.VISIBLE);
                holder.btnAcceptFriend.setTextColor(context.getResources().getColor(R.color.white));
                holder.btnAcceptFriend.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                holder.btnRejectFriend.setVisibility(View.VISIBLE);
                holder.btnAcceptFriend.setText(context.getResources().getString(R.string.acceptfriend));
                holder.btnRejectFriend.setText(context.getResources().getString(R.string.rejectFriend));
            }

        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }


    /**
     * Inner, not static, so its listeners read the adapter's list and context directly.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvname;
        private TextView tvemail;
        private Button btnAcceptFriend, btnRejectFriend;

        public ViewHolder(View itemView) {
            super(itemView);

            tvname = (TextView) itemView.findViewById(R.id.tvname);

            tvemail = (TextView) itemView.findViewById(R.id.tvemail);

            btnAcceptFriend = (Button) itemView.findViewById(R.id.btnAcceptFriend);

            btnRejectFriend = (Button) itemView.findViewById(R.id.btnRejectFriend);

            // The whole row gets a click listener with an empty body.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });


            // Listeners are attached once per holder and read getPosition at tap time, so the same
            // listener serves whichever row is bound when it is tapped.
            btnAcceptFriend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Disabling blocks a second tap from sending a duplicate request until the
                    // response callback enables the button again.
                    btnAcceptFriend.setEnabled(false);
                    // The row's item is kept at tap time; each response finds its row again by it.
                    final FindFriendInfo item = list.get(getPosition());
                    String uri;
                    // Both the no-relation and request-sent states send an add-friend request; on
                    // a request-sent row the accept button is hidden by the bind step, so in
                    // practice it is the no-relation row that reaches here.
                    if ((list.get(getPosition()).is_my_friend == Configuration.FRIEND_NORELATED) || (list.get(getPosition()).is_my_friend == Configuration.FRIEND_SENDED_REQUEST)) {
                        context.getSharedPreferences("myPref", Context.MODE_PRIVATE);
                        String access_token = VGameApplication.getInstance().access_token;
                        final int friend_id = list.get(getPosition()).id;

                        // The endpoint, headers and body all come from APIConfig; the header
                        // carries the application-wide access token, and the body carries the
                        // row's friend id.
                        uri = APIConfig.postAddFriend();
                        CUrl.post(
                                context,
                                uri,
                                APIConfig.getCommonHeader(access_token),
                                APIConfig.getPostAddFriendPayload(friend_id),
                                String.class,
                                new CUrl.CUrlCallback<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        // The button is enabled again before the null check, so a
                                        // null response still frees it, with no toast or state
                                        // change.
                                        btnAcceptFriend.setEnabled(true);
                                        if (response != null) {

                                            CLog.d(TAG, "result addfriend " + response);
                                            AddFriendReult addFriendReult = JsonHelper.decode(response, AddFriendReult.class);
                                            // Success needs both the success flag and a status
                                            // code equal to REQUEST_SUCCESS; anything else shows
                                            // the server's message instead.
                                            if ((addFriendReult.success) && (addFriendReult.statusCode == Configuration.REQUEST_SUCCESS)) {

                                                Utils.showToast(context.getApplicationContext(), (Activity) context, addFriendReult.data.message);

                                                // State 1 makes the bind step show the request-sent
                                                // label.
                                                setState(item, Configuration.FRIEND_SENDED_REQUEST);


                                            } else {
                                                Utils.showToast((Activity) context, addFriendReult.message);
                                            }
                                        }
                                    }
                                });

                    } else if (list.get(getPosition()).is_my_friend == Configuration.FRIEND_REQUEST) {
                        context.getSharedPreferences("myPref", Context.MODE_PRIVATE);
                        String access_token = VGameApplication.getInstance().access_token;
                        final int friend_id = list.get(getPosition()).id;
                        CLog.d(TAG, "friend_id_request: " + friend_id);
                        uri = APIConfig.postAcceptFriend();

                        CUrl.post(
                                context,
                                uri,
                                APIConfig.getCommonHeader(access_token),
                                APIConfig.getAccpectOrRejectFriend(friend_id),
                                String.class,
                                new CUrl.CUrlCallback<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        btnAcceptFriend.setEnabled(true);
                                        if (response != null) {
                                            CLog.d(TAG, "result accept " + response);
                                            RequestFriendResult requestFriendResult = JsonHelper.decode(response, RequestFriendResult.class);
                                            if ((requestFriendResult.success) && (requestFriendResult.statusCode == Configuration.REQUEST_SUCCESS)) {
                                                Utils.showToast((Activity) context, requestFriendResult.data.message);
                                                // State 10 makes the bind step show the unfriend
                                                // button in place of accept and reject.
                                                setState(item, Configuration.FRIEND_ALREADY);

                                                // Two events go out on the default EventBus, one
                                                // also posted by unfriend and one also posted by
                                                // reject, for whatever subscribers are registered.
                                                EventBus.getDefault().post(new AcceptOrUnfriendEvent());
                                                EventBus.getDefault().post(new AcceptFromFindFriendEvent());
                                            } else {
                                                Utils.showToast((Activity) context, requestFriendResult.message);
                                            }

                                        }
                                    }
                                });

                    }
                }
            });

            btnRejectFriend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btnRejectFriend.setEnabled(false);
                    // The row's item is kept at tap time; each response finds its row again by it.
                    final FindFriendInfo item = list.get(getPosition());
                    // One reject button serves three states, and the label the bind step gave it
                    // tells which request a tap sends: unfriend, reject a received request, or
                    // cancel a sent one.
                    if (list.get(getPosition()).is_my_friend == Configuration.FRIEND_ALREADY) {
                        context.getSharedPreferences("myPref", Context.MODE_PRIVATE);
                        String access_token = VGameApplication.getInstance().access_token;
                        final int friend_id = list.get(getPosition()).id;
                        String uri;
                        uri = APIConfig.postUnfriend();
                        CUrl.post(
                                context,
                                uri,
                                APIConfig.getCommonHeader(access_token),
                                APIConfig.getPostUnfriend(friend_id),
                                String.class,
                                new CUrl.CUrlCallback<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        // Enabled again before the null check, matching the accept
                                        // button's callbacks.
                                        btnRejectFriend.setEnabled(true);
                                        if (response != null) {
                                            CLog.d(TAG, "result unfriend " + response);
                                            UnfriendResult unfriendResult = JsonHelper.decode(response, UnfriendResult.class);
                                            if ((unfriendResult.success) && (unfriendResult.statusCode == Configuration.REQUEST_SUCCESS)) {
                                                Utils.showToast((Activity) context, unfriendResult.data.message);

                                                // After unfriending the row returns to state 0, so
                                                // the next bind shows the add-friend button again.
                                                setState(item, Configuration.FRIEND_NORELATED);

                                                EventBus.getDefault().post(new AcceptOrUnfriendEvent());

                                            } else {
                                                Utils.showToast((Activity) context, unfriendResult.message);
                                            }
                                        }
                                    }
                                });


                    } else if (list.get(getPosition()).is_my_friend == Configuration.FRIEND_REQUEST) {
                        context.getSharedPreferences("myPref", Context.MODE_PRIVATE);
                        String access_token = VGameApplication.getInstance().access_token;
                        String uri;
                        uri = APIConfig.postRejectFriend();
                        final int friend_id = list.get(getPosition()).id;
                        CLog.d(TAG, "friend_id_request: " + friend_id);

                        CUrl.post(
                                context,
                                uri,
                                APIConfig.getCommonHeader(access_token),
                                APIConfig.getAccpectOrRejectFriend(friend_id),
                                String.class,
                                new CUrl.CUrlCallback<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        btnRejectFriend.setEnabled(true);
                                        if (response != null) {
                                            CLog.d(TAG, "result reject " + response);
                                            RequestFriendResult requestFriendResult = JsonHelper.decode(response, RequestFriendResult.class);
                                            if ((requestFriendResult.success) && (requestFriendResult.statusCode == Configuration.REQUEST_SUCCESS)) {
                                                Utils.showToast((Activity) context, requestFriendResult.data.message);

                                                // Back to state 0; only AcceptFromFindFriendEvent is
                                                // posted here, unlike the unfriend branch.
                                                setState(item, Configuration.FRIEND_NORELATED);

                                                EventBus.getDefault().post(new AcceptFromFindFriendEvent());

                                            } else {
                                                Utils.showToast((Activity) context, requestFriendResult.message);
                                            }

                                        }
                                    }
                                });

                    } else if (list.get(getPosition()).is_my_friend == Configuration.FRIEND_SENDED_REQUEST) {
                        context.getSharedPreferences("myPref", Context.MODE_PRIVATE);
                        String access_token = VGameApplication.getInstance().access_token;
                        final int friend_id = list.get(getPosition()).id;
                        String uri;
                        uri = APIConfig.postRejectRequestbyMe();
                        CUrl.post(
                                context,
                                uri,
                                APIConfig.getCommonHeader(access_token),
                                APIConfig.PostRejectRequestbyMePayLoad(friend_id),
                                String.class,
                                new CUrl.CUrlCallback<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        btnRejectFriend.setEnabled(true);
                                        if (response != null) {
                                            CLog.d(TAG, "result reject request friend by me " + response);
                                            AddFriendReult addFriendReult = JsonHelper.decode(response, AddFriendReult.class);

                                            // Here the success flag alone decides, with no status
                                            // code comparison as in the other three actions.
                                            if (addFriendReult.success) {
                                                Utils.showToast((Activity) context, addFriendReult.data.message);

                                                // State 0 restores the add-friend button;
                                                // RejectRequestByMeEvent is posted only by this
                                                // branch.
                                                setState(item, Configuration.FRIEND_NORELATED);
                                                EventBus.getDefault().post(new RejectRequestByMeEvent());


                                            } else {
                                                Utils.showToast((Activity) context, addFriendReult.message);
                                            }
                                        }

                                    }
                                });

                    }
                }
            });
        }
    };
}
