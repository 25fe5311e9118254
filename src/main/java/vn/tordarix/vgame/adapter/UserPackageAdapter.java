/*
 * Shows packages in a RecyclerView with each package's name, description, price, free download and
 * gift counts, and expiry date. When isMySelf is true, each row also shows a buy or cancel action
 * chosen from is_my_packages. A tap on that row's action button posts an ActionPackageEvent for
 * its package to the default EventBus. When isMySelf is false, the action controls and the status
 * row are hidden. The adapter changes the caller's ArrayList in place through add, addAll and
 * clear, and notifies the RecyclerView after each change.
 */
package vn.tordarix.vgame.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import vn.tordarix.vgame.R;
import vn.tordarix.vgame.event.ActionPackageEvent;
import vn.tordarix.vgame.models.UserPackageInfo;

public class UserPackageAdapter extends RecyclerView.Adapter<UserPackageAdapter.ViewHolder> {

    /**
     * This is set only in the constructors and never changed afterwards; true means rows show the
     * buy or cancel controls.
     */
    private boolean isMySelf;

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvNamePackage;
        TextView tvDescriptionPackage;
        TextView tvDownloadPackage;
        TextView tvGiftPackage;
        TextView tvPricePackage;
        ImageButton btnActionPackage;
        TextView tvActionPackage;
        TextView tvExpiredDatePackage;
        LinearLayout linearStatusPackage;
        TextView tvStatusPackage;

        public ViewHolder(View itemView) {
            super(itemView);
            tvNamePackage = (TextView) itemView.findViewById(R.id.tvNamePackage);
            tvDescriptionPackage = (TextView) itemView.findViewById(R.id.tvDescriptionPackage);
            tvDownloadPackage = (TextView) itemView.findViewById(R.id.tvDownloadPackage);
            tvGiftPackage = (TextView) itemView.findViewById(R.id.tvGiftPackage);
            tvPricePackage = (TextView) itemView.findViewById(R.id.tvPricePackage);
            btnActionPackage = (ImageButton) itemView.findViewById(R.id.btnActionPackage);
            tvActionPackage = (TextView) itemView.findViewById(R.id.tvActionPackage);

            tvExpiredDatePackage = (TextView) itemView.findViewById(R.id.tvExpiredDatePackage);
            linearStatusPackage = (LinearLayout) itemView.findViewById(R.id.linearStatusPackage);
            tvStatusPackage = (TextView) itemView.findViewById(R.id.tvStatusPackage);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            btnActionPackage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Looks up the package by this holder's adapter position, which is NO_POSITION
                    // while its row is being removed or the list reloaded; such a tap does nothing.
                    // A subscriber on the default EventBus receives it and decides what action follows.
                    int position = ViewHolder.this.getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // ViewHolder is an inner class, so this reads the adapter's list as it stands
                    // at tap time, not a value saved at bind time.
                    UserPackageInfo userPackageInfo = listUserPackageInfo.get(position);
                    EventBus.getDefault().post(new ActionPackageEvent(userPackageInfo));
                }
            });
        }

    }

    /**
     * This is the caller's list itself, not a copy, so changes made through this adapter also
     * appear in the caller's list, and the reverse holds too.
     */
    private ArrayList<UserPackageInfo> listUserPackageInfo;
    private Context context;

    /**
     * isMySelf defaults to true here, so rows show the action controls.
     */
    public UserPackageAdapter(Context context, ArrayList<UserPackageInfo> listUserPackageInfo) {
        this.context = context;
        this.listUserPackageInfo = listUserPackageInfo;
        isMySelf = true;
    }

    public UserPackageAdapter(Context context, ArrayList<UserPackageInfo> listUserPackageInfo, boolean isMySelf) {
        this.context = context;
        this.listUserPackageInfo = listUserPackageInfo;
        this.isMySelf = isMySelf;
    }

    @Override
    public UserPackageAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false gives the row its layout params from the
        // RecyclerView while leaving attachment to the RecyclerView.
        View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.package_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(convertView);
        return viewHolder;
    }

    /**
     * pos must lie from 0 to the list size or ArrayList throws IndexOutOfBoundsException; later
     * rows move down by one.
     */
    public void add(int pos, UserPackageInfo userPackageInfo) {
        listUserPackageInfo.add(pos, userPackageInfo);
        notifyItemInserted(pos);
    }

    /**
     * The item is appended, then index size() - 1 is notified: with three rows the new one is at
     * 3.
     */
    public void add(UserPackageInfo userPackageInfo) {
        listUserPackageInfo.add(userPackageInfo);
        notifyItemInserted(listUserPackageInfo.size() - 1);
    }

    public void addAll(ArrayList<UserPackageInfo> listItems) {
        listUserPackageInfo.addAll(listItems);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(UserPackageAdapter.ViewHolder viewHolder, int position) {
        UserPackageInfo userPackageInfo = listUserPackageInfo.get(position);
        // A null entry still counts as a row but is skipped here, so it keeps whatever an earlier
        // bind put in the recycled views.
        if (userPackageInfo == null)
            return;

        // expired_at is in seconds. The 1000L makes the multiplication long, so 1500000000 becomes
        // 1500000000000 without int overflow. "HH" gives hours on a 24-hour clock.
        String expiredDatePackage = DateFormat.format("dd-MM-yyyy HH:mm:ss", userPackageInfo.expired_at * 1000L).toString();
        viewHolder.tvExpiredDatePackage.setText(expiredDatePackage);

        viewHolder.tvNamePackage.setText(userPackageInfo.name);

        // Only null falls back to no_info; an empty description shows as blank.
        viewHolder.tvDescriptionPackage.setText(userPackageInfo.description != null ? userPackageInfo.description : context.getResources().getString(R.string.no_info));
        // A price of 0 shows the free label; any other price is printed as a bare number with no
        // grouping or suffix, so 15000 appears as "15000".
        viewHolder.tvPricePackage.setText(userPackageInfo.price != 0 ? "" + userPackageInfo.price : context.getResources().getString(R.string.free));
        // Prepending "" turns each count into a string before it is shown.
        viewHolder.tvDownloadPackage.setText("" + userPackageInfo.free_download_count);
        viewHolder.tvGiftPackage.setText("" + userPackageInfo.free_gift_count);

        if (isMySelf) {
            // Any nonzero is_my_packages counts as owned and shows the cancel label and drop icon,
            // while 0 shows buy. A value of 2 also shows the status row with the expired text, so
            // an expired package still offers cancel.
            viewHolder.tvActionPackage.setText(userPackageInfo.is_my_packages != 0 ? context.getResources().getString(R.string.cancel) : context.getResources().getString(R.string.buy));
            viewHolder.btnActionPackage.setImageResource(userPackageInfo.is_my_packages != 0 ? R.drawable.ic_drop_package : R.drawable.ic_buy_package);

            viewHolder.linearStatusPackage.setVisibility(userPackageInfo.is_my_packages == 2 ? View.VISIBLE : View.GONE);
            viewHolder.tvStatusPackage.setText(userPackageInfo.is_my_packages == 2 ? context.getResources().getString(R.string.expired) : "");
        } else {
            // GONE rather than INVISIBLE, so the hidden status row and action controls take up no
            // space in the row.
            viewHolder.linearStatusPackage.setVisibility(View.GONE);

            viewHolder.tvActionPackage.setVisibility(View.GONE);
            viewHolder.btnActionPackage.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return listUserPackageInfo.size();
    }

    /**
     * This empties the shared list, so the caller's list is emptied too.
     */
    public void clear() {
        listUserPackageInfo.clear();
        notifyDataSetChanged();
    }

}
