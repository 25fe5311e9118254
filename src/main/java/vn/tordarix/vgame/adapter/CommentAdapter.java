/*
 * Binds a list of comment records to RecyclerView rows inflated from item_comment. Each row shows
 * the record's username, URL-decoded title and body, update date and star rating. The adapter
 * keeps the caller's list itself rather than a copy, so add, addAll, remove and clear change the
 * list the caller passed in. add, addAll and remove also notify the RecyclerView, which then calls
 * onCreateViewHolder for new rows and onBindViewHolder to fill them. ViewHolder looks up each
 * row's views once, so binding only sets values.
 */
package vn.tordarix.vgame.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.pkmmte.view.CircularImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import vn.tordarix.vgame.R;
import vn.tordarix.vgame.logcat.CLog;
import vn.tordarix.vgame.models.CommentInfo;

public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.ViewHolder> {
    private static final String TAG = CommentAdapter.class.getSimpleName();
    /**
     * The caller's list, used directly, so an index here is the adapter position of that row.
     */
    private ArrayList<CommentInfo> listComment;
    private Context context;
    private SharedPreferences sharedpreferences;

    public CommentAdapter(Context context, ArrayList<CommentInfo> listComment) {
        this.context = context;
        this.listComment=listComment;
        // The stored "username" is read only for the debug log in onBindViewHolder.
        sharedpreferences = context.getSharedPreferences("myPref", Context.MODE_PRIVATE);
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_comment, null);
        ViewHolder viewHolder = new ViewHolder(convertView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // A null entry is skipped, so its recycled row keeps whatever an earlier bind put there.
        CommentInfo commentInfo = listComment.get(position);
        if (commentInfo != null) {
            // Start from the raw server text so that, if decoding throws
            // UnsupportedEncodingException, the row still shows the encoded title and body.
            String title = commentInfo.title;
            String content = commentInfo.content;
            try {
                // The decoded text is only shown; the list item keeps the server's encoded text, so
                // a row bound again decodes the same text. URLDecoder turns "+" into a space and %XX
                // into UTF-8 bytes, so "a%20b+c" becomes "a b c". A malformed escape throws
                // IllegalArgumentException, which this catch does not handle.
                title = URLDecoder.decode(commentInfo.title, "UTF-8");
                content = URLDecoder.decode(commentInfo.content, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            viewHolder.tvUserName.setText(commentInfo.username);
            viewHolder.tvComment.setText(content);
            // updated_at is in seconds; multiplying by 1000L gives the milliseconds DateFormat
            // expects, in long arithmetic, and the pattern prints a two-digit day and month, then
            // a four-digit year, separated by slashes.
            viewHolder.tvDateTime.setText(DateFormat.format("dd/MM/yyyy", commentInfo.updated_at * 1000L));
            // The rating arrives as text, so "4.5" fills four and a half stars; a non-numeric
            // string throws NumberFormatException.
            viewHolder.ratingBar.setRating(Float.parseFloat(commentInfo.rating));
            viewHolder.tvTitle.setText(title);
            CLog.d(TAG, "username: " + commentInfo.username + "-" + sharedpreferences.getString("username", ""));
        }
    }

    public void clear() {
        listComment.clear();
    }

    /**
     * pos must lie between 0 and the current size, else ArrayList.add throws; only the inserted
     * row is announced, so the rows after it shift without a full rebind.
     */
    public void add(int pos, CommentInfo commentInfo) {
        listComment.add(pos, commentInfo);
        notifyItemInserted(pos);
    }

    public void add(CommentInfo commentInfo) {
        listComment.add(commentInfo);
        // The appended item sits at the last index, size - 1.
        notifyItemInserted(listComment.size() - 1);
    }

    public void addAll(ArrayList<CommentInfo> listItems) {
        listComment.addAll(listItems);
        // Several rows may arrive at once, so every row is reported as changed.
        notifyDataSetChanged();
    }

    public void remove(int pos) {
        // Only an index inside the list is removed, so -1 or a stale index leaves the list
        // unchanged.
        if (pos >= 0 && pos < listComment.size()) {
            listComment.remove(pos);
        }
        notifyItemRemoved(pos);
    }

    @Override
    public int getItemCount() {
        return listComment.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        // all view here
        TextView tvUserName, tvDateTime, tvComment, tvTitle;
        CircularImageView imgAvatar;
        ImageButton btnEdit;
        RatingBar ratingBar;

        public ViewHolder(View itemView) {
            super(itemView);
            tvUserName = (TextView) itemView.findViewById(R.id.tvUserName);
            tvDateTime = (TextView) itemView.findViewById(R.id.tvDateTime);
            tvComment = (TextView) itemView.findViewById(R.id.tvComment);
            imgAvatar = (CircularImageView) itemView.findViewById(R.id.imgAvatar);
            ratingBar = (RatingBar) itemView.findViewById(R.id.ratingBar);
            btnEdit = (ImageButton) itemView.findViewById(R.id.btnEdit);
            tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
    }
}
