/*
 * Turns a mixed list of DrawerListItem subclasses into drawer rows. Each item's getType decides
 * three things: the view type and so the layout, the cast that pulls a title, subtitle and icon
 * out of it in onBindViewHolder, and whether a tap is passed on. A tap posts the item with its
 * position. setData and add change the list one row at a time and notify only that row.
 */
package vn.tordarix.vgame.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import vn.tordarix.vgame.R;
import vn.tordarix.vgame.activity.VGameApplication;
import vn.tordarix.vgame.event.DrawerListItemClickEvent;
import vn.tordarix.vgame.models.AccountDrawerListItem;
import vn.tordarix.vgame.models.CategoryDrawerListItem;
import vn.tordarix.vgame.models.DrawerListItem;
import vn.tordarix.vgame.models.HeaderDrawerListItem;
import vn.tordarix.vgame.models.LogoDrawerListItem;
import vn.tordarix.vgame.models.MenuDrawerListItem;

/**
 * The navigation drawer's rows: account, menu and category rows (tapping one posts
 * DrawerListItemClickEvent), section headers and the logo. The row at
 * VGameApplication.currentPosition is marked.
 */
public class DrawerListAdapter extends RecyclerView.Adapter<DrawerListAdapter.ViewHolder> {
    private ArrayList<DrawerListItem> mDrawerListItems;
    private Context mContext;

    public DrawerListAdapter(Context mContext, ArrayList<DrawerListItem> drawerListItems) {
        this.mContext = mContext;
        this.mDrawerListItems = drawerListItems;
    }

    /**
     * Using the item type as the view type keeps header holders and item_drawer holders from being
     * recycled into each other's rows.
     */
    @Override
    public int getItemViewType(int position) {
        return mDrawerListItems.get(position).getType();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == DrawerListItem.TYPE_HEADER ? R.layout.item_drawer_header : R.layout.item_drawer;
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        DrawerListItem item = mDrawerListItems.get(position);
        // null and 0 mean absent: a value that no case below sets stays null or 0, and its view is
        // hidden. A logo row, for example, ends with a null title and an icon, so only the image
        // shows.
        String title = null, subtitle = null;
        int icon = 0;
        // Each case casts to the subclass whose getType returns that constant, so an item must
        // report its own class's type or the cast fails.
        switch (item.getType()) {
            case DrawerListItem.TYPE_ACCOUNT:
                title = ((AccountDrawerListItem) item).getDisplayName();
                subtitle = ((AccountDrawerListItem) item).getEmail();
                break;
            case DrawerListItem.TYPE_MENU:
                title = ((MenuDrawerListItem) item).getTitle();
                icon = ((MenuDrawerListItem) item).getIconRes();
                break;
            case DrawerListItem.TYPE_CATEGORY:
                title = ((CategoryDrawerListItem) item).getCategoryName();
                icon = ((CategoryDrawerListItem) item).getIconRes();
                break;
            case DrawerListItem.TYPE_HEADER:
                title = ((HeaderDrawerListItem) item).getTitle();
                break;
            case DrawerListItem.TYPE_LOGO:
                icon = ((LogoDrawerListItem) item).getDrawableRes();
                break;
        }
        holder.tvDrawerTitle.setText(title);
        // Visibility is set both ways because a recycled holder keeps whatever its last row left.
        holder.tvDrawerTitle.setVisibility(title == null ? View.GONE : View.VISIBLE);
        // A layout without a subtitle view gets only its title; the subtitle, icon and marking
        // below are skipped for it.
        if (holder.tvDrawerSubtitle != null) {
            holder.tvDrawerSubtitle.setText(subtitle);
            // An empty string counts as absent too, so an account with no email shows only its
            // name.
            holder.tvDrawerSubtitle.setVisibility(subtitle == null || subtitle.isEmpty() ? View.GONE : View.VISIBLE);
            holder.ivDrawerIcon.setImageResource(icon);
            holder.ivDrawerIcon.setVisibility(icon == 0 ? View.GONE : View.VISIBLE);
            boolean current = position == VGameApplication.getInstance().currentPosition;
            // A background of 0 is transparent, which clears a mark left on a recycled holder.
            // Changing currentPosition repaints nothing by itself; the old and new rows must be
            // bound again.
            holder.itemView.setBackgroundColor(current ? mContext.getResources().getColor(R.color.drawer_selected) : 0);
        }
    }

    @Override
    public int getItemCount() {
        return mDrawerListItems.size();
    }

    public void setData(int position, DrawerListItem item) {
        mDrawerListItems.set(position, item);
        notifyItemChanged(position);
    }

    public void add(DrawerListItem item) {
        mDrawerListItems.add(item);
        // After the add, the new item is the last one, at size - 1.
        notifyItemInserted(mDrawerListItems.size() - 1);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvDrawerTitle, tvDrawerSubtitle;
        ImageView ivDrawerIcon;

        public ViewHolder(View itemView) {
            super(itemView);
            tvDrawerTitle = (TextView) itemView.findViewById(R.id.tvDrawerTitle);
            tvDrawerSubtitle = (TextView) itemView.findViewById(R.id.tvDrawerSubtitle);
            ivDrawerIcon = (ImageView) itemView.findViewById(R.id.ivDrawerIcon);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getPosition();
                    DrawerListItem item = mDrawerListItems.get(position);
                    // Header and logo rows take taps but post nothing.
                    if (item.getType() != DrawerListItem.TYPE_HEADER && item.getType() != DrawerListItem.TYPE_LOGO) {
                        EventBus.getDefault().post(new DrawerListItemClickEvent(item, position));
                    }
                }
            });
        }
    }
}
