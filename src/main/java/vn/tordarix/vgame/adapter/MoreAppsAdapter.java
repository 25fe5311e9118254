/*
 * Lists related apps in a RecyclerView, showing each app's name, icon, rating, developer and a
 * status label worked out from its price and install state. The adapter keeps the caller's list,
 * and its mutators notify the view of each change. Tapping a row opens DetailAppItalledActivity
 * for the app's id. The option button builds a popup whose items depend on whether the package is
 * installed and on the adapter's type. A menu pick posts a MoreBuyEvent, launches the app or
 * starts its uninstall, always for the item at the row's position at click time.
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
import vn.tordarix.vgame.event.MoreBuyEvent;
import vn.tordarix.vgame.logcat.CLog;
import vn.tordarix.vgame.models.RelatedInfo;

public class MoreAppsAdapter extends RecyclerView.Adapter<MoreAppsAdapter.ViewHolder> {
    private static final String TAG = MoreAppsAdapter.class.getSimpleName();
    /**
     * The empty list set here is replaced by whichever constructor runs.
     */
    private ArrayList<RelatedInfo> listRelatedInfo = new ArrayList<>();
    private Context mContext;
    /**
     * Chooses the popup variant. FAVORITE_APP_TYPE shows the remove-favorite item, and any other
     * value hides it.
     */
    private int type;

    /**
     * Builds the plain variant, with type set to NORMAL_APP_TYPE.
     */
    public MoreAppsAdapter(Context context, ArrayList<RelatedInfo> arr) {
        mContext = context;
        listRelatedInfo = arr;
        type = Configuration.NORMAL_APP_TYPE;
    }

    /**
     * Lets the caller pick the type, for example FAVORITE_APP_TYPE for a favorites list.
     */
    public MoreAppsAdapter(Context context, ArrayList<RelatedInfo> arr, int type) {
        mContext = context;
        listRelatedInfo = arr;
        this.type = type;
    }

    public int getType() {
        return type;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout is inflated with the parent's params but left unattached; RecyclerView
        // attaches it.
        View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app, parent, false);

        ViewHolder viewHolder = new ViewHolder(convertView);
        return viewHolder;
    }

    /**
     * Inserts at pos and notifies only that row; pos may range from 0 to the current size.
     */
    public void add(int pos, RelatedInfo relatedInfo) {
        listRelatedInfo.add(pos, relatedInfo);
        notifyItemInserted(pos);
    }

    public void add(RelatedInfo relatedInfo) {
        listRelatedInfo.add(relatedInfo);
        // The appended item sits at size - 1. For example, it goes to index 5 when the list grows
        // to 6.
        notifyItemInserted(listRelatedInfo.size() - 1);
    }

    public void addAll(ArrayList<RelatedInfo> listItems) {
        // Appends the batch and redraws the whole list.
        listRelatedInfo.addAll(listItems);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        RelatedInfo relatedInfo = listRelatedInfo.get(position);
        if (relatedInfo != null) {
            viewHolder.tvAppName.setText(relatedInfo.name);
            // A non-empty logo URL is loaded by Picasso, which shows ic_loading until the image
            // arrives.
            if (relatedInfo.logos != null && !relatedInfo.logos.isEmpty()) {
                Picasso
                        .with(mContext)
                        .load(relatedInfo.logos)
                        .placeholder(R.drawable.ic_loading)
                        .into(viewHolder.imgAppIcon);
            } else {
                // A recycled row would keep the previous app's icon, or get it when its load ends.
                Picasso.with(mContext).cancelRequest(viewHolder.imgAppIcon);
                viewHolder.imgAppIcon.setImageDrawable(null);
            }
            viewHolder.ratingBar.setRating(relatedInfo.rating);
            viewHolder.tvAppAuthor.setText(relatedInfo.developer_name);
            // The status icon is shown again on every bind because several branches below hide it.
            // Without this, a recycled row would keep it hidden.
            viewHolder.ivAppStatus.setVisibility(View.VISIBLE);
            // A negative price marks an app the user already owns
            if (relatedInfo.price > 0) {
                viewHolder.ivAppStatus.setVisibility(View.GONE);
                // NumberFormat for Locale.US groups digits with commas, which are then swapped for
                // dots. For example, 25000 becomes "25,000", then "25.000", followed by the money
                // string.
                viewHolder.tvAppStatus.setText(NumberFormat.getInstance(Locale.US).format(relatedInfo.price).replace(",", ".") + mContext.getString(R.string.money));
            } else if (relatedInfo.price == 0) {
                viewHolder.ivAppStatus.setVisibility(View.GONE);
                viewHolder.tvAppStatus.setText("Free");
            } else if (relatedInfo.price < 0) {
                // For a negative price, the label depends on the locally installed package: a null
                // PackageInfo gives "Purchased".
                PackageInfo pInfo = Configuration.getPackageInfo(mContext, relatedInfo.package_id);
                if (pInfo != null) {
                    if (relatedInfo.version != null) {
                        // The installed versionCode is compared with the listed version code: 12
                        // against 13 gives "Update" with the icon hidden, while 13 against 13
                        // gives "Installed".
                        if (pInfo.versionCode < relatedInfo.version.code) {
                            viewHolder.ivAppStatus.setVisibility(View.GONE);
                            viewHolder.tvAppStatus.setText("Update");
                        } else {
                            viewHolder.tvAppStatus.setText("Installed");
                            viewHolder.ivAppStatus.setImageResource(R.drawable.ic_installed);
                        }
                    } else {
                        // With no listed version there is nothing to compare, so an installed
                        // package counts as up to date.
                        viewHolder.tvAppStatus.setText("Installed");
                        viewHolder.ivAppStatus.setImageResource(R.drawable.ic_installed);
                    }
                } else {
                    // A package that is paid for but not found locally shows the purchased icon.
                    viewHolder.tvAppStatus.setText("Purchased");
                    viewHolder.ivAppStatus.setImageResource(R.drawable.ic_purchased);


                }
            }
        }

    }

    @Override
    public int getItemCount() {
        return listRelatedInfo.size();
    }


    /**
     * Swaps one entry and rebinds only that row, so its status is recalculated against the current
     * install state.
     */
    public void setData(int position, RelatedInfo content) {
        listRelatedInfo.set(position, content);
        notifyItemChanged(position);
    }


    /**
     * Open selected app
     */
    private void openApp(String packageName) {
        // Starts the package's launch activity, or logs an error when it has none.
        PackageManager manager = mContext.getPackageManager();
        Intent i = null;
        try {
            i = manager.getLaunchIntentForPackage(packageName);
            // getLaunchIntentForPackage returns null when the package has no launcher activity.
            // Turning that into NameNotFoundException sends it to the log instead of calling
            // startActivity with null.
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
     * Uninstall selected app
     */
    private void uninstallApp(String packageName) {
        // ACTION_DELETE with a package: URI asks the system to show its uninstall prompt for that
        // package.
        Intent intent = new Intent(Intent.ACTION_DELETE);
        intent.setData(Uri.parse("package:" + packageName));
        // FLAG_ACTIVITY_NEW_TASK allows the start when mContext is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }


    /**
     * Get item at position
     */
    public RelatedInfo getItemAtPostion(int position) {
        // Does no bounds check, so a position outside the list throws IndexOutOfBoundsException.
        return listRelatedInfo.get(position);
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView imgAppIcon;
        private TextView tvAppName;
        private RatingBar ratingBar;
        private TextView tvAppAuthor;
        private TextView tvAppStatus;
        private ImageButton btnOption;
        private ImageView ivAppStatus;
        /**
         * These fields are reassigned each time the popup opens, so they refer only to the most
         * recently built menu.
         */
        MenuItem mnuFavoriteApp;
        MenuItem mnuRemoveFavorite;
        MenuItem mnuInstallApp;
        MenuItem mnuOpenApp;
        MenuItem mnuUninstallApp;
        private PopupMenu.OnMenuItemClickListener mOnMenuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // The item is read when the menu item is clicked, using the row's current
                // position.
                RelatedInfo info = listRelatedInfo.get(getPosition());
                switch (menuItem.getItemId()) {
                    case R.id.install_app:
                        // The purchase or install is left to whoever subscribes to MoreBuyEvent;
                        // the event carries the whole RelatedInfo.
                        EventBus.getDefault().post(new MoreBuyEvent(info));
                        return true;
                    case R.id.favoriteApp:
                    case R.id.mnuRemoveFavorite:
                        return true;
                    case R.id.open_app:
                        openApp(info.package_id);
                        return true;
                    case R.id.uninstall_app:
                        uninstallApp(info.package_id);
                        return true;
                    default:
                        break;
                }
                // Unknown ids return false, which marks the click as unhandled.
                return false;
            }
        };

        public ViewHolder(View itemView) {
            super(itemView);
            imgAppIcon = (ImageView) itemView.findViewById(R.id.ivAppIcon);
            tvAppName = (TextView) itemView.findViewById(R.id.tvAppName);
            tvAppName.setSelected(true);
            ratingBar = (RatingBar) itemView.findViewById(R.id.ratingBar);
            tvAppAuthor = (TextView) itemView.findViewById(R.id.tvAppSize);
            tvAppStatus = (TextView) itemView.findViewById(R.id.tvAppStatus);
            btnOption = (ImageButton) itemView.findViewById(R.id.btnOption);
            ivAppStatus = (ImageView) itemView.findViewById(R.id.ivAppStatus);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the app's id is passed to the detail screen, which then works from that
                    // id.
                    Intent intent = new Intent(mContext, DetailAppItalledActivity.class);
                    Bundle bundle = DetailAppItalledActivity.getNewInstanceBundle(listRelatedInfo.get(getPosition()).id);
                    intent.putExtras(bundle);
                    // NEW_TASK allows the start from a non-Activity context.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
            });
            btnOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RelatedInfo info = listRelatedInfo.get(getPosition());
                    // The popup is anchored to the option button with no gravity set.
                    final PopupMenu popupMenu = new PopupMenu(v.getContext(), btnOption, Gravity.NO_GRAVITY);
                    popupMenu.setOnMenuItemClickListener(mOnMenuItemClickListener);
                    popupMenu.inflate(R.menu.popup_menu);
                    mnuFavoriteApp = popupMenu.getMenu().findItem(R.id.favoriteApp);
                    mnuRemoveFavorite = popupMenu.getMenu().findItem(R.id.mnuRemoveFavorite);
                    mnuInstallApp = popupMenu.getMenu().findItem(R.id.install_app);
                    mnuOpenApp = popupMenu.getMenu().findItem(R.id.open_app);
                    mnuUninstallApp = popupMenu.getMenu().findItem(R.id.uninstall_app);
                    // An installed package shows open and uninstall; a package that is not
                    // installed shows only install.
                    PackageInfo pInfo = Configuration.getPackageInfo(mContext, info.package_id);
                    if (pInfo == null) {
                        mnuInstallApp.setVisible(true);
                        mnuUninstallApp.setVisible(false);
                        mnuOpenApp.setVisible(false);
                    } else {
                        mnuInstallApp.setVisible(false);
                        mnuUninstallApp.setVisible(true);
                        mnuOpenApp.setVisible(true);
                    }
                    // The add-to-favorite item is hidden in both branches; only the favorites type
                    // shows remove-favorite.
                    if (type == Configuration.FAVORITE_APP_TYPE) {
                        mnuFavoriteApp.setVisible(false);
                        mnuRemoveFavorite.setVisible(true);
                    } else {
                        mnuFavoriteApp.setVisible(false);
                        mnuRemoveFavorite.setVisible(false);
                    }
                    // show() comes last so that the visibility changes above are applied before
                    // the menu is displayed.
                    popupMenu.show();
                }
            });
        }
    }
}
