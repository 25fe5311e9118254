/*
 * Lists incoming friend requests and friend suggestions in a RecyclerView and sends the user's
 * answer for each row to the server. The adapter works on the list it was given, and each mutator
 * changes that list and then notifies the view of the changed range. A row's accept button posts
 * an add-friend request when the item has a non-empty suggest_by, and an accept otherwise; the
 * reject button posts a reject. After a successful decoded response the toast shows the server's
 * message and the row's item is removed; an accept also posts an AcceptOrUnfriendEvent. Each
 * button is disabled from the tap until its response callback runs.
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
import vn.tordarix.vgame.event.AcceptOrUnfriendEvent;
import vn.tordarix.vgame.helpers.Utils;
import vn.tordarix.vgame.logcat.CLog;
import vn.tordarix.vgame.models.AddFriendReult;
import vn.tordarix.vgame.models.ListFriendInfo;
import vn.tordarix.vgame.models.RequestFriendResult;
import vn.tordarix.vgame.network.CUrl;
import vn.tordarix.vgame.network.JsonHelper;

public class ListRequestFriendAdapter extends RecyclerView.Adapter<ListRequestFriendAdapter.ViewHolder> {
    /**
     * Log tag for the request ids and raw responses written below.
     */
    private String TAG = ListRequestFriendAdapter.class.getSimpleName();
    /**
     * The caller's own list, not a copy, so every change made here is seen by the caller and the
     * reverse.
     */
    private ArrayList<ListFriendInfo> list;
    private Context context;

    public ListRequestFriendAdapter(Context context, ArrayList<ListFriendInfo> list) {
        this.context = context;
        this.list = list;
    }

    /**
     * Replaces one entry and rebinds only that row; the position must already exist in the list.
     */
    public void setData(int position, ListFriendInfo item) {
        list.set(position, item);
        notifyItemChanged(position);
    }

    /**
     * Empties the list and redraws everything, since no single range describes the change.
     */
    public void clear() {
        list.clear();
        notifyDataSetChanged();
    }

    /**
     * ArrayList.remove shifts the later items down by one, and notifyItemRemoved shifts their rows
     * to match. For example, removing index 1 of 4 moves the items at 2 and 3 to 1 and 2.
     */
    public void remove(int position) {
        list.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Removes item's row, wherever the row is when a response arrives; an item no longer listed is
     * left alone.
     */
    private void remove(ListFriendInfo item) {
        // indexOf returns -1 when no listed entry equals item, for example after a clear() or a
        // second response for the same row.
        int index = list.indexOf(item);
        if (index >= 0) {
            remove(index);
        }
    }

    /**
     * Inserts at pos and pushes the later rows down; pos may range from 0 to the list size.
     */
    public void add(int pos, ListFriendInfo listFriendInfo) {
        list.add(pos, listFriendInfo);
        notifyItemInserted(pos);

    }

    /**
     * The new item's index is size - 1 once it is appended: with 3 items, it lands at index 3 and
     * the size becomes 4.
     */
    public void add(ListFriendInfo listFriendInfo) {
        list.add(listFriendInfo);
        notifyItemInserted(list.size() - 1);
    }

    /**
     * Appends the batch and redraws the whole list, not just the inserted range.
     */
    public void addAll(ArrayList<ListFriendInfo> listItems) {
        list.addAll(listItems);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with false applies the parent's layout params without attaching the view;
        // RecyclerView attaches it itself.
        View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_request_friend, parent, false);

        ViewHolder viewHolder = new ViewHolder(convertView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A null entry skips all binding, so the holder keeps the texts of whatever row it showed
        // before.
        final ListFriendInfo listFriendInfo = list.get(position);
        if (listFriendInfo != null) {
            holder.tvname.setText(Configuration.decodeString(listFriendInfo.full_name));
            holder.tvemail.setText(Configuration.decodeString(listFriendInfo.username));
            // Suggestion rows show the suggest line and the add-friend label; other rows hide the
            // line and show the accept label, so a recycled holder keeps neither.
            if (listFriendInfo.suggest_by != null) {
                // The line is the suggestby string, a space, then the decoded suggest_name.
                holder.tvsuggest.setText(context.getResources().getString(R.string.suggestby) + " " + Configuration.decodeString(listFriendInfo.suggest_name));
                holder.tvsuggest.setVisibility(View.VISIBLE);
                holder.btnAcceptFriend.setText(context.getResources().getString(R.string.addfriend));
            } else {
                holder.tvsuggest.setVisibility(View.GONE);
                holder.btnAcceptFriend.setText(context.getResources().getString(R.string.acceptfriend));
            }
        }
    }

    @Override
    public int getItemCount() {
        // The row count follows the shared list, so changes made to it elsewhere need a notify
        // call before rows are drawn.
        return list.size();
    }

    /**
     * Looks up the row's views once and attaches the click handlers. The handlers read the bound
     * item at tap time, so the same holder serves whatever row it is later bound to.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvname;
        private TextView tvemail;
        private TextView tvsuggest;
        private Button btnAcceptFriend;
        private Button btnRejectFriend;

        public ViewHolder(View itemView) {
            super(itemView);
            tvname = (TextView) itemView.findViewById(R.id.tvname);
            tvemail = (TextView) itemView.findViewById(R.id.tvemail);
            tvsuggest = (TextView) itemView.findViewById(R.id.tvsuggest);
            btnAcceptFriend = (Button) itemView.findViewById(R.id.btnAcceptFriend);
            btnRejectFriend = (Button) itemView.findViewById(R.id.btnRejectFriend);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            btnAcceptFriend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabling the button keeps a second tap from sending a duplicate post while
                    // the first is pending. Only onResponse turns it back on.
                    btnAcceptFriend.setEnabled(false);
                    // The token is read at tap time, so a holder built before a login sends the
                    // signed-in user's token.
                    String access_token = VGameApplication.getInstance().access_token;
                    // The row's item is kept at tap time; each response finds its row again by it.
                    final ListFriendInfo item = list.get(getPosition());
                    // Suggested friends get a friend request; incoming requests get accepted
                    if (list.get(getPosition()).suggest_by != null && !list.get(getPosition()).suggest_by.isEmpty()) {
                        // The friend id sent to the server comes from the item at the row's
                        // current position.
                        int friend_id = list.get(getPosition()).friend_id;
                        String url = APIConfig.postAddFriend();
                        CLog.d(TAG, "friend_id_request: " + friend_id);
                        // The common header carries the access token, and the payload carries only
                        // friend_id. The response comes back as a raw String and is decoded in the
                        // callback.
                        CUrl.post(context, url, APIConfig.getCommonHeader(access_token), APIConfig.getPostAddFriendPayload(friend_id), String.class, new CUrl.CUrlCallback<String>() {
                            @Override
                            public void onResponse(String result) {
                                // The button is re-enabled before parsing, so a failed or empty
                                // answer still lets the user retry.
                                btnAcceptFriend.setEnabled(true);
                                // A null result gives no toast and leaves the row in place.
                                if (result != null) {
                                    CLog.d(TAG, "result addfriend " + result);
                                    AddFriendReult addFriendReult = JsonHelper.decode(result, AddFriendReult.class);
                                    if (addFriendReult.success) {
                                        // A success shows the nested data.message, while a failure
                                        // shows the top-level message.
                                        Utils.showToast((Activity) context, addFriendReult.data.message);
                                        remove(item);
                                    } else {
                                        Utils.showToast((Activity) context, addFriendReult.message);
                                    }
                                }
                            }
                        });
                    } else {
                        // Accept and reject send the same payload builder; only the URL differs.
                        String url = APIConfig.postAcceptFriend();
                        int friend_id = list.get(getPosition()).friend_id;
                        CLog.d(TAG, "friend_id_request: " + friend_id);
                        CUrl.post(context, url, APIConfig.getCommonHeader(access_token), APIConfig.getAccpectOrRejectFriend(friend_id), String.class, new CUrl.CUrlCallback<String>() {
                            @Override
                            public void onResponse(String result) {
                                btnAcceptFriend.setEnabled(true);
                                if (result != null) {
                                    CLog.d(TAG, "result accept " + result);
                                    RequestFriendResult requestFriendResult = JsonHelper.decode(result, RequestFriendResult.class);
                                    if (requestFriendResult.success) {
                                        Utils.showToast((Activity) context, requestFriendResult.data.message);
                                        // Posted on the default EventBus before the row goes, so
                                        // that subscribers learn a friendship was accepted.
                                        EventBus.getDefault().post(new AcceptOrUnfriendEvent());
                                        // The row is removed by its item rather than by the old
                                        // position, because rows may have moved while the post was
                                        // pending.
                                        remove(item);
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
                    // Reject uses the same disable-until-response rule as accept.
                    btnRejectFriend.setEnabled(false);
                    String access_token = VGameApplication.getInstance().access_token;
                    String url = APIConfig.postRejectFriend();
                    // The item is held so that the callback removes this entry even if the row's
                    // position has changed by then.
                    final ListFriendInfo item = list.get(getPosition());
                    int friend_id = item.friend_id;
                    CLog.d(TAG, "friend_id_request: " + friend_id);
                    CUrl.post(context, url, APIConfig.getCommonHeader(access_token), APIConfig.getAccpectOrRejectFriend(friend_id), String.class, new CUrl.CUrlCallback<String>() {
                        @Override
                        public void onResponse(String result) {
                            // The button is re-enabled on every response, whether or not it has a
                            // body.
                            btnRejectFriend.setEnabled(true);
                            if (result != null) {
                                CLog.d(TAG, "result reject " + result);
                                RequestFriendResult requestFriendResult = JsonHelper.decode(result, RequestFriendResult.class);
                                if (requestFriendResult.success) {
                                    Utils.showToast((Activity) context, requestFriendResult.data.message);
                                    // Unlike accept, a successful reject posts no
                                    // AcceptOrUnfriendEvent and only removes the row.
                                    remove(item);
                                } else {
                                    Utils.showToast((Activity) context, requestFriendResult.message);
                                }
                            }

                        }
                    });
                }
            });
        }
    }
}
