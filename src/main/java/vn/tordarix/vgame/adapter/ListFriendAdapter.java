/*
 * Shows a RecyclerView of friends, each row with name, username, an unfriend button and a suggest
 * button. Tapping a row opens UserProfile for that friend, and the suggest button opens
 * SuggestFriendActivity, both passing the friend's id and full name under shared keys. The
 * unfriend button disables itself, posts a request through CUrl with the access token and friend
 * id, and re-enables itself when the response arrives. A successful response is shown as a toast
 * and the friend's row is removed. The listeners read the adapter's list and context, which must
 * be an Activity for the toasts, and each mutator changes the list then sends the matching change
 * notice.
 */
package vn.tordarix.vgame.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import vn.tordarix.vgame.R;
import vn.tordarix.vgame.activity.SuggestFriendActivity;
import vn.tordarix.vgame.activity.UserProfile;
import vn.tordarix.vgame.activity.VGameApplication;
import vn.tordarix.vgame.configuration.APIConfig;
import vn.tordarix.vgame.configuration.Configuration;
import vn.tordarix.vgame.helpers.Utils;
import vn.tordarix.vgame.logcat.CLog;
import vn.tordarix.vgame.models.ListFriendInfo;
import vn.tordarix.vgame.models.UnfriendResult;
import vn.tordarix.vgame.network.CUrl;
import vn.tordarix.vgame.network.JsonHelper;

public class ListFriendAdapter extends RecyclerView.Adapter<ListFriendAdapter.ViewHolder> {

    private String TAG = ListFriendAdapter.class.getSimpleName();

    /**
     * Non-static so its listeners can reach the adapter's list, context and remove method.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvname;
        private TextView tvemail;
        private Button btnUnfriend;
        private Button btnSuggest;

        public ViewHolder(View itemView) {
            super(itemView);
            tvname = (TextView) itemView.findViewById(R.id.tvname);
            tvemail = (TextView) itemView.findViewById(R.id.tvemail);
            btnUnfriend = (Button) itemView.findViewById(R.id.btnUnfriend);
            btnSuggest = (Button) itemView.findViewById(R.id.btnSuggest);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent i = new Intent(context, UserProfile.class);
                    // The row's current position is read at tap time, so inserts or removals after
                    // binding are followed.
                    i.putExtra(KEY_FRIEND_ID, list.get(getPosition()).friend_id);
                    i.putExtra(KEY_FRIEND_NAME, list.get(getPosition()).full_name);
                    // False marks the profile as someone else's rather than the user's own.
                    i.putExtra(KEY_MY_SEFL, false);
                    context.startActivity(i);

                }
            });

            btnUnfriend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled so repeated taps do not post the same request twice while one is in
                    // flight.
                    btnUnfriend.setEnabled(false);
                    context.getSharedPreferences("myPref", Activity.MODE_PRIVATE);
                    String access_token = VGameApplication.getInstance().access_token;

                    // The row's item is kept so the response finds its row again.
                    final ListFriendInfo item = list.get(getPosition());
                    int friend_id = item.friend_id;
                    String UNFRIEND = APIConfig.postUnfriend();
                    // The endpoint comes from APIConfig, and the body from the friend id; the
                    // reply arrives as a raw String.
                    CUrl.post(context, UNFRIEND, APIConfig.getCommonHeader(access_token), APIConfig.getPostUnfriend(friend_id), String.class, new CUrl.CUrlCallback<String>() {
                        @Override
                        public void onResponse(String result) {
                            // Re-enabled on every response, including a null one, before the
                            // result is examined.
                            btnUnfriend.setEnabled(true);
                            if (result != null) {
                                CLog.d(TAG, "result unfriend " + result);
                                // Decoded into UnfriendResult, whose success flag picks which
                                // message is shown.
                                UnfriendResult unfriendResult = JsonHelper.decode(result, UnfriendResult.class);
                                if (unfriendResult.success) {
                                    // Requires the adapter's context to be an Activity; another
                                    // context makes this cast throw ClassCastException.
                                    Utils.showToast((Activity) context, unfriendResult.data.message);
                                    // The tapped item's row is looked up when the response
                                    // arrives and removed, which shifts every later row up by one.
                                    // A row no longer listed is left alone.
                                    int index = list.indexOf(item);
                                    if (index >= 0) {
                                        remove(index);
                                    }
                                } else {
                                    Utils.showToast((Activity) context, unfriendResult.message);
                                }

                            }
                        }
                    });

                }
            });


            btnSuggest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context, SuggestFriendActivity.class);
                    i.putExtra(KEY_FRIEND_ID, list.get(getPosition()).friend_id);
                    i.putExtra(KEY_FRIEND_NAME, list.get(getPosition()).full_name);
                    context.startActivity(i);
                }
            });
        }

    }

    /**
     * Extra keys shared by the row tap and the suggest button.
     */
    private static final String KEY_FRIEND_ID= "FRIEND_ID";
    private static final String KEY_FRIEND_NAME= "FRIEND_NAME";
    private static final String KEY_MY_SEFL="ismysefl";

    private Context context;
    /**
     * The caller's list itself, so changes made outside the adapter show up on the next notify.
     */
    private ArrayList<ListFriendInfo> list;

    public ListFriendAdapter(Context context, ArrayList<ListFriendInfo> list) {
        this.context = context;
        this.list = list;
    }

    /**
     * Replaces the element and redraws only that row; the position must already exist.
     */
    public void setData(int position, ListFriendInfo item) {
        list.set(position, item);
        notifyItemChanged(position);
    }

    public void setData(ListFriendInfo item) {
        notifyDataSetChanged();
    }

    public void clear() {
        list.clear();
        notifyDataSetChanged();
    }

    /**
     * Removes and notifies that one index, so rows below shift up without a full redraw.
     */
    public void remove(int position) {
        list.remove(position);
        notifyItemRemoved(position);
    }

    public void add(int pos, ListFriendInfo listFriendInfo) {
        list.add(pos, listFriendInfo);
        // Inserts at pos, shifting later friends down one; pos must lie between 0 and size.
        notifyItemInserted(pos);
    }

    public void add(ListFriendInfo listFriendInfo) {
        list.add(listFriendInfo);
        // Notifies the new last index, e.g. a list that grows to 8 reports index 7.
        notifyItemInserted(list.size() - 1);
    }

    /**
     * Appends then redraws all rows.
     */
    public void addAll(ArrayList<ListFriendInfo> listItems) {
        list.addAll(listItems);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_listfriend, parent, false);
        ViewHolder viewHolder = new ViewHolder(convertView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A null element leaves the recycled row showing whatever it held before.
        ListFriendInfo listFriendInfo = list.get(position);
        if (listFriendInfo != null) {
            // The button text is set on every bind, so a recycled row always shows the unfriend
            // label.
            holder.btnUnfriend.setText(context.getResources().getString(R.string.unfriend));
            // Name and username both pass through Configuration.decodeString before display.
            holder.tvname.setText(Configuration.decodeString(listFriendInfo.full_name));
            holder.tvemail.setText(Configuration.decodeString(listFriendInfo.username));
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

}
