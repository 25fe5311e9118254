/*
 * Binds a list of UserPackageInfo records to rows of package_info_item. Each row shows a
 * thumbnail, the name, the free-download count, the price, and a button whose label depends on
 * is_my_packages. The adapter holds the caller's list itself, so the add, remove, set and clear
 * helpers change that list and then send the matching RecyclerView notification. Tapping a row
 * opens PackageDetailActivity only when the adapter was built with MY_PACKAGE or VIP_PACKAGE. The
 * row's button posts a BuyPackageEvent on the default EventBus for whichever subscriber handles
 * purchases.
 */
package vn.tordarix.vgame.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import vn.tordarix.vgame.R;
import vn.tordarix.vgame.activity.PackageDetailActivity;
import vn.tordarix.vgame.event.BuyPackageEvent;
import vn.tordarix.vgame.models.UserPackageInfo;

public class PackageAdapter extends RecyclerView.Adapter<PackageAdapter.ViewHolder> {
    private static final String TAG = PackageAdapter.class.getSimpleName();
    private Context mContext;
    private ArrayList<UserPackageInfo> listPackage = new ArrayList<UserPackageInfo>();
    /**
     * Chooses what a row tap does. The two-argument constructor leaves it at 0, which equals
     * NORMAL_PACKAGE, so rows then ignore taps.
     */
    private int type;
    public static final int NORMAL_PACKAGE = 0;
    public static final int MY_PACKAGE = 1;
    public static final int VIP_PACKAGE = 2;

    /**
     * Stores the given list by reference, replacing the field's initial empty list, so changes
     * made through either reference are seen by the other.
     */
    public PackageAdapter(Context mContext, ArrayList<UserPackageInfo> listPackage) {
        this.mContext = mContext;
        this.listPackage = listPackage;
    }

    public PackageAdapter(Context mContext, ArrayList<UserPackageInfo> listPackage, int type) {
        this.mContext = mContext;
        this.listPackage = listPackage;
        this.type = type;
    }

    public void addAll(ArrayList<UserPackageInfo> lstPackage) {
        this.listPackage.addAll(lstPackage);
        notifyDataSetChanged();
    }

    public void clear() {
        this.listPackage.clear();
        notifyDataSetChanged();
    }

    /**
     * After appending, the new item sits at size minus one: with 3 items it lands at index 3 and
     * the size becomes 4.
     */
    public void add(UserPackageInfo packageObject) {
        this.listPackage.add(packageObject);
        notifyItemInserted(listPackage.size() - 1);
    }

    /**
     * Position must be in 0..size-1 or ArrayList throws; notifyItemRemoved lets the list animate
     * and shift the rows below.
     */
    public void remove(int position) {
        this.listPackage.remove(position);
        notifyItemRemoved(position);
    }

    public void setData(int pos, UserPackageInfo packageObject) {
        this.listPackage.set(pos, packageObject);
        notifyItemChanged(pos);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.package_info_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        UserPackageInfo packageObject = getItemAtPostion(position);
        if (packageObject != null) {
            if (packageObject.thumbnail != null && !packageObject.thumbnail.isEmpty()) {
                Picasso.with(mContext).load(packageObject.thumbnail).placeholder(R.drawable.ic_loading).error(R.drawable.ic_loading).into(holder.ivPackage);
            }

            holder.tvPackageName.setText(packageObject.name);
            holder.tvPeriod.setText(mContext.getString(R.string.limit_down_load_free) + " " + packageObject.free_download_count);
            // Formats with US grouping commas, swaps them for dots, then appends the money string:
            // a price of 50000 becomes "50,000", then "50.000".
            holder.tvPackagePrice.setText(NumberFormat.getInstance(Locale.US).format(packageObject.price).replace(",", ".") + " " + mContext.getResources().getString(R.string.money));
            // A value of 1 marks a package the user already has, so the button reads drop; any
            // other value labels it register.
            if (packageObject.is_my_packages == 1) {
                holder.btnBuyPackage.setText(mContext.getString(R.string.drop));
            } else {
                holder.btnBuyPackage.setText(mContext.getString(R.string.register));
            }

        }
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list.
     */
    public UserPackageInfo getItemAtPostion(int position) {
        return listPackage.get(position);
    }

    @Override
    public int getItemCount() {
        return listPackage.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivPackage;
        TextView tvPackageName;
        TextView tvPackagePrice;
        Button btnBuyPackage;
        TextView tvPeriod;

        public ViewHolder(View itemView) {
            super(itemView);
            ivPackage = (ImageView) itemView.findViewById(R.id.ivPackage);
            tvPackageName = (TextView) itemView.findViewById(R.id.tvPackageName);
            tvPackagePrice = (TextView) itemView.findViewById(R.id.tvPackagePrice);
            btnBuyPackage = (Button) itemView.findViewById(R.id.btnBuyPackage);
            tvPeriod = (TextView) itemView.findViewById(R.id.tvPeriod);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getPosition() gives the row this recycled holder shows now, so the extras
                    // come from the tapped item, not the one bound when the holder was made.
                    if (type == MY_PACKAGE) {
                        Intent intent = new Intent(mContext, PackageDetailActivity.class);
                        intent.putExtra("PACKAGE_ID", getItemAtPostion(getPosition()).id);
                        intent.putExtra("PACKAGE_NAME", getItemAtPostion(getPosition()).name);
                        mContext.startActivity(intent);
                    } else if (type == VIP_PACKAGE) {
                        Intent intent = new Intent(mContext, PackageDetailActivity.class);
                        intent.putExtra("PACKAGE_ID", getItemAtPostion(getPosition()).id);
                        intent.putExtra("PACKAGE_NAME", getItemAtPostion(getPosition()).name);
                        mContext.startActivity(intent);
                    }

                }
            });

            btnBuyPackage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The item is looked up at tap time, and the subscriber receives the whole
                    // UserPackageInfo through the event.
                    UserPackageInfo packageInfo = getItemAtPostion(getPosition());
                    EventBus.getDefault().post(new BuyPackageEvent(packageInfo));

                }
            });
        }
    }

}
