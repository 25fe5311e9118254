/*
 * Fills a ListView with rows for apps described by ApplicationInfo entries. getView inflates the
 * row layout only when no recycled view is given, caching its view lookups in a ViewHolder kept as
 * the view's tag, then sets the label, description, APK file size and icon from the PackageManager
 * fetched in the constructor.
 */
package vn.tordarix.vgame.adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

import vn.tordarix.vgame.R;

public class ListAppIntalledAdapter extends BaseAdapter {

    private PackageManager packageManager;
    /**
     * Replaced in the constructor by the caller's list itself; a null list is read as empty by
     * getCount and getItem.
     */
    private ArrayList<ApplicationInfo> appsList = new ArrayList<>();
    private Context context;
    private android.view.LayoutInflater layoutInflater;

    public ListAppIntalledAdapter(Context context, int textViewResourceId,
                                  ArrayList<ApplicationInfo> appsList) {
        this.context = context;
        this.appsList = appsList;
        packageManager = context.getPackageManager();
        layoutInflater = (android.view.LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return ((null != appsList) ? appsList.size() : 0);
    }

    @Override
    public Object getItem(int position) {
        return ((null != appsList) ? appsList.get(position) : null);
    }

    public void addAll(ArrayList<ApplicationInfo> appLists) {
        // Appends into the same list the caller passed in.
        appsList.addAll(appLists);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // A null convertView means no recycled row is available, so a new one is inflated and its
        // holder stored as the tag; otherwise the stored holder is reused.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.item_app, null);
            viewHolder.bindView(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        ApplicationInfo data = appsList.get(position);
        // Cleared first so a recycled row keeps no earlier icon if this entry is null.
        viewHolder.ivAppIcon.setImageBitmap(null);
        if (null != data) {
            viewHolder.tvAppName.setText(data.loadLabel(packageManager));
            viewHolder.tvAppInfo.setText(data.loadDescription(packageManager));

            double sizeMB = 0.0;
            try {
                File file = new File(data.sourceDir);
                // File length in bytes over 1,048,576 gives megabytes, e.g. 15,728,640 bytes gives
                // 15.0; a missing file reports length 0.
                sizeMB = file.length() / (1024 * 1024.0);
            } catch (Exception e) {
            }

            // The "0.00" pattern always shows two decimals, e.g. 15.0 becomes "15.00".
            DecimalFormat decim = new DecimalFormat("0.00");
            viewHolder.tvAppSize.setText(decim.format(sizeMB) + " MB");
            viewHolder.ivAppIcon.setImageDrawable(data.loadIcon(packageManager));
        }
        return convertView;
    }

    private class ViewHolder {
        TextView tvAppName, tvAppInfo, tvAppSize;
        ImageView ivAppIcon;

        public void bindView(View v) {
            tvAppName = (TextView) v.findViewById(R.id.tvAppName);
            tvAppInfo = (TextView) v.findViewById(R.id.tvAppInfo);
            tvAppSize = (TextView) v.findViewById(R.id.tvAppSize);
            ivAppIcon = (ImageView) v.findViewById(R.id.ivAppIcon);
        }
    }
}
