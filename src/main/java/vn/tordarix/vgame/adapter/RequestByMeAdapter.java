/*
 * Shows friend requests the user has sent, one per row of item_listfriend, and lets the user
 * withdraw each one. Binding hides the suggest button and relabels the other button with
 * rejectRequestbyMe. Tapping that button disables it and posts the row's friend_id to
 * APIConfig.postRejectRequestbyMe with the app's access token; a successful JSON reply shows its
 * message and removes that row. The adapter edits the caller's list in place, and each helper
 * pairs the list change with the matching RecyclerView notification. The context must be an
 * Activity, since response messages are shown through a cast to Activity.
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

import java.util.ArrayList;

import vn.tordarix.vgame.R;
import vn.tordarix.vgame.activity.VGameApplication;
import vn.tordarix.vgame.configuration.APIConfig;
import vn.tordarix.vgame.configuration.Configuration;
import vn.tordarix.vgame.helpers.Utils;
import vn.tordarix.vgame.logcat.CLog;
import vn.tordarix.vgame.models.AddFriendReult;
import vn.tordarix.vgame.models.ListFriendInfo;
import vn.tordarix.vgame.network.CUrl;
import vn.tordarix.vgame.network.JsonHelper;

public class RequestByMeAdapter extends RecyclerView.Adapter<RequestByMeAdapter.ViewHolder> {
    private String TAG = RequestByMeAdapter.class.getSimpleName();

    private ArrayList<ListFriendInfo> list;
    private Context context;

    private static final String KEY_MY_SEFL = "ismysefl";
    private static final String KEY_FRIEND_NAME = "FRIEND_NAME";
    private static final String KEY_FRIEND_ID = "FRIEND_ID";

    public RequestByMeAdapter(Context context, ArrayList<ListFriendInfo> list) {
        this.context = context;
        this.list = list;
    }

    /**
     * Replaces the item at position, which must already exist, and redraws just that row.
     */
    public void setData(int position, ListFriendInfo item) {
        list.set(position, item);
        notifyItemChanged(position);
    }

    /**
     * Only asks every row to be rebound from the current list; the passed item is not stored.
     */
    public void setData(ListFriendInfo item) {
        notifyDataSetChanged();
    }

    public void clear() {
        list.clear();
        notifyDataSetChanged();
    }

    public void remove(int position) {
        list.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Inserts at pos and shifts later items down; pos may equal size to append, and anything
     * larger throws.
     */
    public void add(int pos, ListFriendInfo listFriendInfo) {
        this.list.add(pos, listFriendInfo);
        notifyItemInserted(pos);
    }

    public void add(ListFriendInfo listFriendInfo) {
        this.list.add(listFriendInfo);
        notifyItemInserted(list.size() - 1);

    }

    public void addAll(ArrayList<ListFriendInfo> listItems) {
        this.list.addAll(listItems);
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
        ListFriendInfo listFriendInfo = list.get(position);
        if (listFriendInfo != null) {
            holder.btnSuggest.setVisibility(View.GONE);
            holder.btnUnfriend.setText(context.getResources().getString(R.string.rejectRequestbyMe));
            // Names are passed through Configuration.decodeString before display, so the list
            // holds them in the form that method decodes.
            holder.tvname.setText(Configuration.decodeString(listFriendInfo.full_name));
            holder.tvemail.setText(Configuration.decodeString(listFriendInfo.username));
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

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

            // Row taps do nothing; only the button acts.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            btnUnfriend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled so a second tap can't send another request while this one is
                    // pending; the callback turns it back on.
                    btnUnfriend.setEnabled(false);
                    context.getSharedPreferences("myPref", Context.MODE_PRIVATE);
                    String access_token = VGameApplication.getInstance().access_token;
                    // friend_id is read at tap time from the row this holder currently shows. The
                    // row's item is kept so the response finds its row again.
                    final ListFriendInfo item = list.get(getPosition());
                    int friend_id = item.friend_id;
                    final String url = APIConfig.postRejectRequestbyMe();

                    // The payload carries only friend_id, and the access token goes in the common
                    // header built by APIConfig.
                    CUrl.post(context, url, APIConfig.getCommonHeader(access_token), APIConfig.PostRejectRequestbyMePayLoad(friend_id), String.class, new CUrl.CUrlCallback<String>() {
                        @Override
                        public void onResponse(String result) {
                            // Re-enabled before the result is checked, so the button works again
                            // even when the reply is null or reports failure.
                            btnUnfriend.setEnabled(true);
                            if (result != null) {
                                CLog.d(TAG, "result reject request friend by me " + result);
                                // check it is success
                                AddFriendReult addFriendReult = JsonHelper.decode(result, AddFriendReult.class);

                                // On success the toast text comes from data.message; on failure it
                                // comes from the top-level message field.
                                if (addFriendReult.success) {

                                    Utils.showToast((Activity) context, addFriendReult.data.message);

                                    // remove the tapped item's row, wherever it is now; a row no
                                    // longer listed is left alone
                                    int index = list.indexOf(item);
                                    if (index >= 0) {
                                        remove(index);
                                    }
                                } else {
                                    Utils.showToast((Activity) context, addFriendReult.message);
                                }
                            }
                        }
                    });
                }
            });

        }
    }
}
