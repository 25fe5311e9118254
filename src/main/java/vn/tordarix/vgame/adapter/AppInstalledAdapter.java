/*
 * A RecyclerView adapter that shows a list of ListContentItemInfo rows in the item_app layout.
 * Each row shows an icon that Picasso loads from a string or a Uri, plus the title, the author and
 * the size; the status views are hidden and the rating bar is made invisible. The constructor
 * keeps the caller's list, and add, addAll and clear change that same list; only the two add
 * methods notify the RecyclerView. Tapping a row opens the system details screen for the item's
 * package, or the general app list if that screen is unavailable. The option button opens a popup
 * that either launches or uninstalls the package.
 */
package vn.tordarix.vgame.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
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

import java.util.ArrayList;

import vn.tordarix.vgame.R;
import vn.tordarix.vgame.logcat.CLog;
import vn.tordarix.vgame.models.ListContentItemInfo;

public class AppInstalledAdapter extends RecyclerView.Adapter<AppInstalledAdapter.ViewHolder> {

    private static final String TAG = AppInstalledAdapter.class.getSimpleName();
    /**
     * Stays null until the constructor stores the caller's list itself, so changes made here and
     * by the caller are seen by both; if a null list is passed, every list call in this class
     * throws NullPointerException.
     */
    private ArrayList<ListContentItemInfo> appsList = null;
    private Context context;
    private PackageManager packageManager;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_app, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Appends and notifies the new last index; with 3 items the new one lands at index 3, so
     * notifyItemInserted(3) is called.
     */
    public void add(ListContentItemInfo contentInfo) {
        appsList.add(contentInfo);
        notifyItemInserted(appsList.size() - 1);

    }

    /**
     * Nothing is notified here, so the caller must call notifyDataSetChanged (or a narrower
     * notify) before the new rows appear.
     */
    public void addAll(ArrayList<ListContentItemInfo> appLists) {
        appsList.addAll(appLists);
    }

    /**
     * position must lie in 0..size, otherwise ArrayList.add throws IndexOutOfBoundsException
     * before any notify happens.
     */
    public void add(ListContentItemInfo contentInfo, int position) {
        appsList.add(position, contentInfo);
        notifyItemInserted(position);

    }

    public AppInstalledAdapter(Context context, ArrayList<ListContentItemInfo> appList) {
        this.context = context;
        packageManager = context.getPackageManager();
        this.appsList = appList;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        ListContentItemInfo contentInfo = appsList.get(position);

        // Holders are recycled, so a load still pending for the holder is cancelled and the old
        // icon is cleared first. Otherwise a previous row's icon would show while loading, or
        // stay or arrive later when the item has no icon at all.
        Picasso.with(context).cancelRequest(viewHolder.ivAppIcon);
        viewHolder.ivAppIcon.setImageBitmap(null);

        // A null entry still takes a row: its icon is cleared and its rating bar hidden, but its
        // text views are left unchanged.
        if (contentInfo != null) {

            // A non-empty icon string wins over the Uri, and the ic_loading drawable shows until
            // Picasso finishes. With neither source, the icon stays cleared from the step above.
            if (contentInfo.application_icon != null && !contentInfo.application_icon.isEmpty()) {
                Picasso.with(context).load(contentInfo.application_icon).placeholder(R.drawable.ic_loading).into(viewHolder.ivAppIcon);
            } else {
                if (contentInfo.application_icon_uri != null) {
                    Picasso.with(context).load(contentInfo.application_icon_uri).placeholder(R.drawable.ic_loading).into(viewHolder.ivAppIcon);

                }
            }

            viewHolder.tvAppName.setText(contentInfo.vietnamese_title);
            viewHolder.tvAppInfo.setText(contentInfo.application_author);

            // application_capacity is printed unconverted with " MiB" appended, so a capacity of
            // 12 reads "12 MiB".
            viewHolder.tvAppSize.setText(contentInfo.application_capacity + " MiB");
            viewHolder.tvAppStatus.setVisibility(View.GONE);
            viewHolder.ivAppStatus.setVisibility(View.GONE);
        }
        // INVISIBLE keeps the bar's space in the layout, unlike the GONE status views, so the
        // row's height and alignment don't change.
        viewHolder.ratingBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return appsList.size();
    }

    /**
     * Like addAll, this does not notify the RecyclerView; the caller must do it.
     */
    public void clear() {
        appsList.clear();
    }

    /**
     * A non-static inner class, so its listeners read the adapter's current appsList and context
     * when a click happens.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvAppName;
        TextView tvAppInfo;
        ImageView ivAppIcon;
        TextView tvAppSize;
        RatingBar ratingBar;
        TextView tvAppStatus;
        ImageView ivAppStatus;
        ImageButton btnOption;

        public ViewHolder(View view) {
            super(view);
            tvAppName = (TextView) view.findViewById(R.id.tvAppName);
            tvAppInfo = (TextView) view.findViewById(R.id.tvAppInfo);
            ivAppIcon = (ImageView) view.findViewById(R.id.ivAppIcon);
            tvAppSize = (TextView) view.findViewById(R.id.tvAppSize);
            ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
            tvAppStatus = (TextView) view.findViewById(R.id.tvAppStatus);
            ivAppStatus = (ImageView) view.findViewById(R.id.ivAppStatus);
            btnOption = (ImageButton) view.findViewById(R.id.btnOption);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The item is looked up at click time with getPosition(), so the holder's
                    // current position decides which package is used.
                    ListContentItemInfo content = appsList.get(getPosition());
                    String packageName = content.application_package;
                    try {
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + packageName));
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                        context.startActivity(intent);
                    }
                }
            });

            btnOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A fresh popup anchored on the option button is built on every click, and all
                    // of them share the one listener below.
                    PopupMenu popupMenu = new PopupMenu(context, btnOption, Gravity.NO_GRAVITY);
                    popupMenu.setOnMenuItemClickListener(mOnMenuItemClickListener);
                    popupMenu.inflate(R.menu.popup_menu_installedapp);
                    popupMenu.show();
                }
            });
        }

        /**
         * The item is read again at click time. The listener returns false for every item,
         * including the two it acts on.
         */
        private PopupMenu.OnMenuItemClickListener mOnMenuItemClickListener
                = new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                ListContentItemInfo content = appsList.get(getPosition());
                String packageName = content.application_package;
                switch (menuItem.getItemId()) {
                    case R.id.mnuOpenApp:
                        PackageManager manager = context.getPackageManager();
                        try {
                            Intent i = manager.getLaunchIntentForPackage(packageName);
                            // getLaunchIntentForPackage gives null when the package has no
                            // launchable activity or is not installed. Turning null into
                            // NameNotFoundException sends that case to the same log path, and
                            // nothing starts.
                            if (i == null) {
                                throw new PackageManager.NameNotFoundException();
                            }
                            i.addCategory(Intent.CATEGORY_LAUNCHER);
                            context.startActivity(i);
                        } catch (PackageManager.NameNotFoundException e) {
                            CLog.e(TAG, e.getMessage());

                        }
                        break;

                    case R.id.mnuUninstall:
                        // ACTION_DELETE with a "package:" URI asks the system to show its
                        // uninstall confirmation for that package.
                        Intent intent = new Intent(Intent.ACTION_DELETE);
                        intent.setData(Uri.parse("package:" + packageName));
                        context.startActivity(intent);

                        break;
                    default:
                        break;
                }
                return false;
            }
        };
    }
}
