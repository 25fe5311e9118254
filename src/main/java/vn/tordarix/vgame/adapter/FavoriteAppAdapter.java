/*
 * Shows favorite app entries in a RecyclerView, one item_favorite_app row per entry, with its
 * title, author, size in MiB and an icon loaded by Picasso. The adapter keeps and edits the list
 * passed to its constructor. Each ViewHolder wires three actions on its row. A tap opens
 * DetailAppItalledActivity for that entry, while the option menu's remove item or a long press
 * calls remove, which drops the entry and tells the RecyclerView to animate the row out. The
 * position each action uses is read from the holder when the user acts, not saved at bind time.
 */
package vn.tordarix.vgame.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import vn.tordarix.vgame.R;
import vn.tordarix.vgame.activity.DetailAppItalledActivity;
import vn.tordarix.vgame.models.ListContentItemInfo;

public class FavoriteAppAdapter extends RecyclerView.Adapter<FavoriteAppAdapter.ViewHolder> {
    /**
     * The constructor replaces this empty list with the caller's list, which the adapter then
     * reads and changes in place.
     */
    private ArrayList<ListContentItemInfo> listContentInfos = new ArrayList<ListContentItemInfo>();
    private Context mContext;

    public FavoriteAppAdapter(Context mContext, ArrayList<ListContentItemInfo> listContentInfos) {
        this.mContext = mContext;
        this.listContentInfos = listContentInfos;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        View convertView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_favorite_app, null);
        ViewHolder viewHolder = new ViewHolder(convertView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        ListContentItemInfo contentInfo = listContentInfos.get(position);
        if (contentInfo != null) {
            viewHolder.tvAppName.setText(contentInfo.vietnamese_title);
            viewHolder.tvAppInfo.setText(contentInfo.application_author);
            // Capacity is printed with a MiB suffix, so a value of 12 shows as "12 MiB".
            viewHolder.tvAppSize.setText(contentInfo.application_capacity + " MiB");
            // Picasso is asked to load only when the icon URL is non-empty; otherwise a pending
            // load is cancelled and the image view cleared, so a recycled row drops its old icon.
            if (!contentInfo.application_icon.isEmpty()) {
                Picasso.with(mContext).load(contentInfo.application_icon).into(viewHolder.ivAppIcon);

            } else {
                Picasso.with(mContext).cancelRequest(viewHolder.ivAppIcon);
                viewHolder.ivAppIcon.setImageDrawable(null);
            }

        }
    }

    @Override
    public int getItemCount() {
        return listContentInfos.size();
    }

    /**
     * pos may range from 0 to the current size; only that one inserted row is reported to the
     * RecyclerView.
     */
    public void add(int pos, ListContentItemInfo contentInfo) {
        listContentInfos.add(pos, contentInfo);
        notifyItemInserted(pos);
    }

    public void add(ListContentItemInfo contentInfo) {
        listContentInfos.add(contentInfo);
        notifyItemInserted(listContentInfos.size() - 1);
    }

    /**
     * Every row is reported as changed, since the new items may be many.
     */
    public void addAll(ArrayList<ListContentItemInfo> listItems) {
        listContentInfos.addAll(listItems);
        notifyDataSetChanged();
    }

    /**
     * The bounds check skips both the removal and the notice for a bad index, such as -1, which
     * RecyclerView returns for a holder no longer bound to an item.
     */
    public void remove(int pos) {
        if (pos >= 0 && pos < listContentInfos.size()) {
            listContentInfos.remove(pos);
            notifyItemRemoved(pos);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvAppName, tvAppInfo, tvAppSize;
        ImageView ivAppIcon;
        ImageButton btnOption;
        /**
         * Handles the popup's items: the remove item deletes this row and returns true to mark the
         * click handled, and any other item returns false.
         */
        private PopupMenu.OnMenuItemClickListener mOnMenuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.mnuRemoveFavorite:
                        remove(getPosition());
                        return true;
                    default:
                        break;
                }
                return false;
            }
        };
        /**
         * Opens the detail screen for the entry at the holder's current position, passing it in
         * the bundle the activity builds; FLAG_ACTIVITY_CLEAR_TOP closes any activities above an
         * existing instance of that activity in the task.
         */
        private View.OnClickListener mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(mContext, DetailAppItalledActivity.class);
                intent.putExtras(DetailAppItalledActivity.getNewInstanceBundle(listContentInfos.get(getPosition())));
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(intent);
            }
        };

        public ViewHolder(View itemView) {
            super(itemView);
            tvAppName = (TextView) itemView.findViewById(R.id.tvAppName);
            tvAppInfo = (TextView) itemView.findViewById(R.id.tvAppInfo);
            tvAppSize = (TextView) itemView.findViewById(R.id.tvAppSize);
            ivAppIcon = (ImageView) itemView.findViewById(R.id.ivAppIcon);
            btnOption = (ImageButton) itemView.findViewById(R.id.btnOption);
            itemView.setOnClickListener(mOnClickListener);
            // The option button opens a popup that offers only the remove item.
            btnOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popupMenu = new PopupMenu(v.getContext(), btnOption, Gravity.NO_GRAVITY);
                    popupMenu.setOnMenuItemClickListener(mOnMenuItemClickListener);
                    popupMenu.inflate(R.menu.popup_menu_favorite);
                    // The menu resource also has install and favorite items, and both are hidden
                    // here.
                    popupMenu.getMenu().findItem(R.id.install_app).setVisible(false);
                    popupMenu.getMenu().findItem(R.id.favoriteApp).setVisible(false);
                    popupMenu.show();
                }
            });
            // A long press removes the row at once, without the menu; returning true consumes the
            // press so the tap listener does not also fire.
            View.OnLongClickListener mLongClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    remove(getPosition());
                    return true;
                }
            };
            itemView.setOnLongClickListener(mLongClickListener);
        }
    }
}
