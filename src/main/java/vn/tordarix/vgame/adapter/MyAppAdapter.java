/*
 * Lists the user's apps in a RecyclerView, showing each app's name, short description, formatted
 * price, rating and logo. The adapter keeps the caller's list, and its add methods notify only the
 * inserted rows, or the whole list after a batch. Tapping a row opens DetailAppItalledActivity
 * with the whole MyAppInfo placed in its bundle. The option button shows popup_menu unchanged.
 */
package vn.tordarix.vgame.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import vn.tordarix.vgame.R;
import vn.tordarix.vgame.activity.DetailAppItalledActivity;
import vn.tordarix.vgame.models.MyAppInfo;

public class MyAppAdapter extends RecyclerView.Adapter<MyAppAdapter.ViewHolder> {
    /**
     * The caller's list, held directly, so changes on either side are shared.
     */
    private ArrayList<MyAppInfo> listMyApp;
    private Context context;

    public MyAppAdapter(Context context, ArrayList<MyAppInfo> listMyApp) {
        this.context = context;
        this.listMyApp = listMyApp;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated without a parent.
        View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app, null);
        ViewHolder viewHolder = new ViewHolder(convertView);
        return viewHolder;
    }

    public void add(int pos, MyAppInfo myAppInfo) {
        listMyApp.add(pos, myAppInfo);
        // Inserts at pos and notifies only that row; pos may range from 0 to the size.
        notifyItemInserted(pos);
    }

    public void add(MyAppInfo myAppInfo) {
        listMyApp.add(myAppInfo);
        // The appended item's index is size - 1 after the add.
        notifyItemInserted(listMyApp.size() - 1);
    }

    public void addAll(ArrayList<MyAppInfo> listItems) {
        listMyApp.addAll(listItems);
        // Appends the batch and redraws every row.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MyAppInfo content = listMyApp.get(position);
        if (content != null) {
            holder.tvAppName.setText(content.name);
            holder.tvAppInfo.setText(content.short_description);
            // The price goes into the view called tvAppSize, formatted with US grouping and commas
            // turned into dots: 15000 becomes "15.000" followed by the money string.
            holder.tvAppSize.setText(NumberFormat.getInstance(Locale.US).format(content.price).replace(",", ".") + context.getString(R.string.money));
            holder.ratingBar.setRating(content.rating);
            if (content.logos != null && !content.logos.isEmpty()) {
                // A non-empty logo URL is loaded by Picasso, which shows ic_loading until the
                // image arrives.
                Picasso
                        .with(context)
                        .load(content.logos)
                        .placeholder(R.drawable.ic_loading)
                        .into(holder.ivAppIcon);
            } else {
                // A recycled row keeps its last logo unless its pending load is cancelled and the
                // icon cleared.
                Picasso.with(context).cancelRequest(holder.ivAppIcon);
                holder.ivAppIcon.setImageDrawable(null);
            }
        }
    }

    @Override
    public int getItemCount() {
        return listMyApp.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvAppName;
        TextView tvAppInfo;
        TextView tvAppSize;
        ImageButton btnOption;
        RatingBar ratingBar;
        ImageView ivAppIcon;

        public ViewHolder(View itemView) {
            super(itemView);
            tvAppName = (TextView) itemView.findViewById(R.id.tvAppName);
            tvAppInfo = (TextView) itemView.findViewById(R.id.tvAppInfo);
            tvAppSize = (TextView) itemView.findViewById(R.id.tvAppSize);
            ivAppIcon = (ImageView) itemView.findViewById(R.id.ivAppIcon);
            btnOption = (ImageButton) itemView.findViewById(R.id.btnOption);
            ratingBar = (RatingBar) itemView.findViewById(R.id.ratingBar);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row being removed or not yet laid out has no adapter position.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // Unlike the related-apps list, this passes the whole MyAppInfo rather than an
                    // id.
                    Intent intent = new Intent(context, DetailAppItalledActivity.class);

                    Bundle bundle = DetailAppItalledActivity.getNewInstanceBundle(listMyApp.get(position));
                    intent.putExtras(bundle);
                    // CLEAR_TOP closes any activities above an existing DetailAppItalledActivity
                    // in the task and delivers the intent to that instance.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                }
            });
            btnOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No menu items are shown or hidden here, so the popup shows popup_menu
                    // exactly as defined.
                    final PopupMenu popupMenu = new PopupMenu(v.getContext(), btnOption, Gravity.NO_GRAVITY);
                    popupMenu.setOnMenuItemClickListener(mOnMenuItemClickListener);
                    popupMenu.inflate(R.menu.popup_menu);
                    popupMenu.show();
                }
            });
        }

        /**
         * Returns true for the listed ids and false for any other, which marks the click as
         * unhandled.
         */
        private PopupMenu.OnMenuItemClickListener mOnMenuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.install_app:
                        return true;
                    case R.id.favoriteApp:
                        return true;
                    case R.id.mnuRemoveFavorite:
                        return true;
                    case R.id.mnuOpenApp:
                        return true;
                    default:
                        break;
                }
                return false;
            }
        };
    }
}
