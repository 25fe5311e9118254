/*
 * Lists friends that can be suggested to the user identified by FriendA_ID, one per row of
 * item_listfriend with the unfriend button hidden. Tapping a row's suggest button posts FriendA_ID
 * and that row's friend_id to the suggest endpoint with the app's access token. A successful JSON
 * reply shows its message and drops the row; a failed one shows the server's message. The adapter
 * edits the caller's list in place and pairs each change with the matching RecyclerView
 * notification. The context must be an Activity because toasts go through a cast.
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
import vn.tordarix.vgame.models.ListFriendInfo;
import vn.tordarix.vgame.models.SuggestFriendResult;
import vn.tordarix.vgame.network.CUrl;
import vn.tordarix.vgame.network.JsonHelper;

public class SuggestFriendAdapter extends RecyclerView.Adapter<SuggestFriendAdapter.ViewHolder> {
    private String TAG = SuggestFriendAdapter.class.getSimpleName();
    private ArrayList<ListFriendInfo> list;
    /**
     * Fixed for the adapter's life and sent as the first id in every suggest request.
     */
    private int FriendA_ID;
    private Context context;


    public SuggestFriendAdapter(Context context, ArrayList<ListFriendInfo> list, int FriendA_ID) {
        this.context = context;
        this.list = list;
        this.FriendA_ID = FriendA_ID;
    }

    public void setData(int position, ListFriendInfo item) {
        list.set(position, item);
        notifyItemChanged(position);
    }

    /**
     * Rebinds all rows from the current list; the item argument is not stored.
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
     * Inserts at pos, which may be 0..size; later items move down by one and their rows shift.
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
        // Inflated with a null parent, so the layout_ attributes on the layout's root in XML are
        // not applied.
        View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_listfriend, null);
        ViewHolder viewHolder = new ViewHolder(convertView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ListFriendInfo listFriendInfo = list.get(position);
        if (listFriendInfo != null) {
            // hide button unfriend
            holder.btnUnfriend.setVisibility(View.GONE);
            holder.btnUnfriend.setText(context.getResources().getString(R.string.suggest));
            // Both fields go through Configuration.decodeString before display, as in
            // RequestByMeAdapter.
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

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            // Unlike the reject button in RequestByMeAdapter, this button stays enabled, so each
            // tap sends its own request and several answers may come back for one row.
            btnSuggest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String url = APIConfig.postSuggestFriend();

                    context.getSharedPreferences("myPref", Context.MODE_PRIVATE);
                    String access_token = VGameApplication.getInstance().access_token;

                    // friend_id is read at tap time from the row this holder currently shows. The
                    // row's item is kept so the response finds its row again.
                    final ListFriendInfo item = list.get(getPosition());
                    int FriendB_ID = item.friend_id;

                    // FriendA_ID goes first and the tapped row's friend_id second; the token rides
                    // in the common header.
                    CUrl.post(context, url, APIConfig.getCommonHeader(access_token), APIConfig.postSuggestPayload(FriendA_ID, FriendB_ID), String.class, new CUrl.CUrlCallback<String>() {
                        @Override
                        public void onResponse(String result) {
                            // Logged before the null check, so a null reply is logged too and then
                            // ignored.
                            CLog.d(TAG, "suggest result " + result);
                            if (result != null) {
                                SuggestFriendResult suggestFriendResult = JsonHelper.decode(result, SuggestFriendResult.class);
                                // The success flag picks the toast text: data.message when true,
                                // the top-level message when false.
                                if (suggestFriendResult.success) {
                                    Utils.showToast((Activity) context, suggestFriendResult.data.message);
                                    // remove the tapped item's row, wherever it is now; a row
                                    // already removed by an earlier tap's answer is left alone
                                    int index = list.indexOf(item);
                                    if (index >= 0) {
                                        remove(index);
                                    }
                                } else {
                                    Utils.showToast((Activity) context, suggestFriendResult.message);
                                }
                            }
                        }
                    });
                }
            });
        }
    }
}
