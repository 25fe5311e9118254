/*
 * A RecyclerView adapter that lists server Content items in item_app rows. Each row shows the
 * name, developer, size in MB, rating, logo and a status chosen from the price and from whether
 * the package is found on the device. The type, fixed when the adapter is built, decides which id
 * a row tap sends to the detail screen and whether the popup offers removing a favourite. Buy and
 * favourite actions are posted as EventBus events for subscribers elsewhere, while open and
 * uninstall are done here through intents. The add, addAll, clear, remove and setData methods all
 * notify the RecyclerView after changing the caller's list.
 */
package vn.tordarix.vgame.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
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

import de.greenrobot.event.EventBus;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import vn.tordarix.vgame.R;
import vn.tordarix.vgame.activity.DetailAppItalledActivity;
import vn.tordarix.vgame.configuration.Configuration;
import vn.tordarix.vgame.event.BuyEvent;
import vn.tordarix.vgame.event.FavoriteEvent;
import vn.tordarix.vgame.logcat.CLog;
import vn.tordarix.vgame.models.Content;

public class ChartsByTypeAdapter extends RecyclerView.Adapter<ChartsByTypeAdapter.ViewHolder> {
    private ArrayList<Content> lstContent = new ArrayList<>();
    private Context mContext;
    /**
     * The tag is taken from AppByTypeAdapter, so this class logs under that class's name.
     */
    private static final String TAG = AppByTypeAdapter.class.getSimpleName();
    private int type;

    public ChartsByTypeAdapter(Context context, ArrayList<Content> contents) {
        mContext = context;
        lstContent = contents;
        // This two-argument form uses NORMAL_APP_TYPE, so the popup hides both favourite items and
        // row taps send the item's id.
        type = Configuration.NORMAL_APP_TYPE;
    }

    public ChartsByTypeAdapter(Context context, ArrayList<Content> contents, int type) {
        mContext = context;
        lstContent = contents;
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * notifyDataSetChanged rebinds every visible row, not only the appended ones.
     */
    public void addAll(ArrayList<Content> contents) {
        lstContent.addAll(contents);
        notifyDataSetChanged();
    }

    public void clear() {
        lstContent.clear();
        notifyDataSetChanged();
    }

    public void add(Content content) {
        lstContent.add(content);
        notifyItemInserted(lstContent.size() - 1);
    }

    /**
     * position must be valid or ArrayList.remove throws. Later items shift down by one, and
     * notifyItemRemoved lets the RecyclerView animate that.
     */
    public void remove(int position) {
        lstContent.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Replaces the item in place and rebinds only that row; pos must already exist, since set does
     * not append.
     */
    public void setData(int pos, Content content) {
        lstContent.set(pos, content);
        notifyItemChanged(pos);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_app, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Content content = lstContent.get(position);

        if (content != null) {
            holder.tvAppName.setText(content.name);
            holder.tvAppInfo.setText(content.developer_name);
            if (content.version != null) {
                // file_size is divided by 1048576, the bytes in one MiB, so 2097152 shows as 2.
                holder.tvAppSize.setText(content.version.file_size / 1048576 + " MB");
            } else
                holder.tvAppSize.setText("0" + " MB");
            // rating is cast to float for the RatingBar.
            holder.ratingBar.setRating((float) content.rating);
            if (content.logos != null && !content.logos.isEmpty()) {
                // The placeholder shows until Picasso finishes; a new load into the same view
                // takes over any earlier one.
                Picasso.with(mContext).load(content.logos).placeholder(R.drawable.ic_loading).into(holder.ivAppIcon);
            } else {
                // A recycled row would keep the previous app's icon, or get it when its load ends.
                Picasso.with(mContext).cancelRequest(holder.ivAppIcon);
                holder.ivAppIcon.setImageDrawable(null);
            }
            // It is made visible first because a recycled holder may have it GONE. The paid and
            // free branches hide it again, so only a negative price leaves it shown.
            holder.ivAppStatus.setVisibility(View.VISIBLE);
            if (content.price > 0.0) {
                holder.ivAppStatus.setVisibility(View.GONE);
                // The price is formatted with US grouping and the commas are swapped for dots,
                // then the money string is appended; 15000 becomes "15,000", then "15.000".
                holder.tvAppStatus.setText(NumberFormat.getInstance(Locale.US).format(content.price).replace(",", ".") + mContext.getString(R.string.money));
            } else if (content.price == 0.0) {
                holder.ivAppStatus.setVisibility(View.GONE);
                holder.tvAppStatus.setText(mContext.getResources().getString(R.string.free));
            } else if (content.price < 0.0) {
                PackageInfo pInfo = Configuration.getPackageInfo(mContext, content.package_id);
                if (pInfo != null) {
                    if (content.version != null) {
                        // An update is offered only when the installed versionCode is lower than
                        // the server's version code. When version is null, it shows as installed.
                        if (pInfo.versionCode < content.version.code) {
                            holder.ivAppStatus.setVisibility(View.GONE);
                            holder.tvAppStatus.setText(mContext.getResources().getString(R.string.update));
                        } else {
                            holder.tvAppStatus.setText(mContext.getResources().getString(R.string.installed));
                            holder.ivAppStatus.setImageResource(R.drawable.ic_installed);
                        }
                    } else {
                        holder.tvAppStatus.setText(mContext.getResources().getString(R.string.installed));
                        holder.ivAppStatus.setImageResource(R.drawable.ic_installed);
                    }
                } else {
                    // When the package is not found on the device, the row shows the Purchased
                    // text and icon.
                    holder.tvAppStatus.setText(mContext.getResources().getString(R.string.Purchased));
                    holder.ivAppStatus.setImageResource(R.drawable.ic_purchased);
                }
            }
        }
    }

    /**
     * Returns the item at the position; an out-of-range position throws IndexOutOfBoundsException.
     */
    public Content getItemAtPostion(int position) {
        return lstContent.get(position);

    }

    @Override
    public int getItemCount() {
        return lstContent.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvAppName;
        TextView tvAppInfo;
        ImageView ivAppIcon;
        TextView tvAppSize;
        RatingBar ratingBar;
        TextView tvAppStatus;
        ImageView ivAppStatus;
        ImageButton btnOption;
        /**
         * These fields are refilled each time the popup opens, so they always point at the most
         * recently built menu.
         */
        MenuItem mnuFavoriteApp, mnuRemoveFavorite;
        MenuItem mnuInstallApp, mnuUninstallApp, mnuOpenApp;

        public ViewHolder(View itemView) {
            super(itemView);
            ivAppIcon = (ImageView) itemView.findViewById(R.id.ivAppIcon);
            tvAppInfo = (TextView) itemView.findViewById(R.id.tvAppInfo);
            tvAppSize = (TextView) itemView.findViewById(R.id.tvAppSize);
            tvAppName = (TextView) itemView.findViewById(R.id.tvAppName);
            btnOption = (ImageButton) itemView.findViewById(R.id.btnOption);
            ratingBar = (RatingBar) itemView.findViewById(R.id.ratingBar);
            tvAppStatus = (TextView) itemView.findViewById(R.id.tvAppStatus);
            ivAppStatus = (ImageView) itemView.findViewById(R.id.ivAppStatus);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Content content = lstContent.get(getPosition());
                    Intent intent = new Intent(mContext, DetailAppItalledActivity.class);
                    int content_id;
                    // With type 5 the detail screen gets content_id; with any other type it gets
                    // id.
                    if (getType() == 5) {
                        content_id = content.content_id;
                    } else
                        content_id = content.id;
                    CLog.d(TAG, "content id:" + content_id);
                    Bundle bundle = DetailAppItalledActivity.getNewInstanceBundle(content_id);
                    intent.putExtras(bundle);
                    // FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing detail
                    // activity in the task, so they don't pile up.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mContext.startActivity(intent);
                }
            });
            btnOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Content content = lstContent.get(getPosition());
                    PopupMenu popupMenu = new PopupMenu(v.getContext(), btnOption, Gravity.NO_GRAVITY);
                    popupMenu.setOnMenuItemClickListener(mOnMenuItemClickListener);
                    popupMenu.inflate(R.menu.popup_menu);
                    mnuFavoriteApp = popupMenu.getMenu().findItem(R.id.favoriteApp);
                    mnuRemoveFavorite = popupMenu.getMenu().findItem(R.id.mnuRemoveFavorite);
                    mnuInstallApp = popupMenu.getMenu().findItem(R.id.install_app);
                    mnuUninstallApp = popupMenu.getMenu().findItem(R.id.uninstall_app);
                    mnuOpenApp = popupMenu.getMenu().findItem(R.id.open_app);
                    // Install is offered only when the package is not found; open and uninstall
                    // only when it is.
                    PackageInfo pInfo = Configuration.getPackageInfo(mContext, content.package_id);
                    if (pInfo == null) {
                        mnuInstallApp.setVisible(true);
                        mnuOpenApp.setVisible(false);
                        mnuUninstallApp.setVisible(false);

                    } else {
                        mnuInstallApp.setVisible(false);
                        mnuOpenApp.setVisible(true);
                        mnuUninstallApp.setVisible(true);
                    }
                    // The add-favourite item is hidden in both branches; only the remove item
                    // depends on whether this is the favourite list.
                    if (type == Configuration.FAVORITE_APP_TYPE) {
                        mnuFavoriteApp.setVisible(false);
                        mnuRemoveFavorite.setVisible(true);
                    } else {
                        mnuFavoriteApp.setVisible(false);
                        mnuRemoveFavorite.setVisible(false);

                    }
                    popupMenu.show();
                }
            });
        }

        private PopupMenu.OnMenuItemClickListener mOnMenuItemClickListener
                = new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                Content content = lstContent.get(getPosition());
                // true marks the click as handled; only an unknown menu id returns false.
                boolean result = true;
                switch (menuItem.getItemId()) {
                    case R.id.install_app:
                        // The purchase or install itself is left to whatever subscribes to
                        // BuyEvent, which gets the item's id, price and name.
                        EventBus.getDefault().post(new BuyEvent(content.id,
                                content.price, content.name));
                        break;
                    case R.id.open_app:
                        openApp(content.package_id);
                        break;
                    case R.id.favoriteApp:
                        // The add-favourite item posts 1 and the remove item posts 2, together
                        // with the row position and this adapter's type.
                        EventBus.getDefault().post(new FavoriteEvent(getPosition(), 1, type));
                        break;
                    case R.id.mnuRemoveFavorite:
                        EventBus.getDefault().post(new FavoriteEvent(getPosition(), 2, type));
                        break;
                    case R.id.uninstall_app:
                        uninstallApp(content.package_id);
                        break;
                    default:
                        result = false;
                        break;
                }


                return result;
            }
        };
    }

    /**
     * getLaunchIntentForPackage gives null when nothing is launchable. Throwing turns that into
     * the same logged NameNotFoundException, and nothing starts.
     */
    private void openApp(String packageName) {
        PackageManager manager = mContext.getPackageManager();
        try {
            Intent i = manager.getLaunchIntentForPackage(packageName);
            if (i == null) {
                throw new PackageManager.NameNotFoundException();
            }
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            mContext.startActivity(i);
        } catch (PackageManager.NameNotFoundException e) {
            CLog.e(TAG, e.getMessage());

        }
    }

    /**
     * Starts the system uninstall confirmation for the package through ACTION_DELETE and a
     * "package:" URI.
     */
    private void uninstallApp(String packageName) {
        Intent intent = new Intent(Intent.ACTION_DELETE);
        intent.setData(Uri.parse("package:" + packageName));
        mContext.startActivity(intent);
    }

}
