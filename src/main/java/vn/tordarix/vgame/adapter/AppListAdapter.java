/*
 * A BaseAdapter for list views that fills item_app rows from a list of ListContentItemInfo. A
 * ViewHolder is stored in each inflated view's tag, so recycled views skip the lookups. The
 * constructor keeps the caller's list, and add, addAll and clear change it without calling
 * notifyDataSetChanged, so callers must call it for the view to refresh. Icons come from a URL
 * string through Picasso, or else from a drawable held on the item.
 */
package vn.tordarix.vgame.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import vn.tordarix.vgame.R;
import vn.tordarix.vgame.models.ListContentItemInfo;

public class AppListAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * This empty list is replaced at once by the constructor's argument, so the adapter works on
	 * the caller's list.
	 */
	private ArrayList<ListContentItemInfo> listContentInfos = new ArrayList<>();
	private LayoutInflater layoutInflater;

	public AppListAdapter(ArrayList<ListContentItemInfo> listContentApplicationInfos, Context context) {
		this.listContentInfos = listContentApplicationInfos;
		this.mContext = context;
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return listContentInfos.size();
	}

	@Override
	public ListContentItemInfo getItem(int position) {
		return listContentInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids shift when items are inserted or removed before a
		// row.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			// With a null root, the layout params on item_app's root element are not applied; the
			// list view gives the row its own.
			convertView = layoutInflater.inflate(R.layout.item_app, null);
			viewHolder = new ViewHolder();
			viewHolder.bindView(convertView);
			// Storing the holder in the tag lets later calls for recycled views reuse the found
			// child views.
			convertView.setTag(viewHolder);
		} else {
			//Get the holder instance from converView
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Cancels a load still pending for the reused view and clears its icon, so the previous
		// row's icon neither stays nor arrives later. A URL is loaded first; the drawable is only
		// the fallback.
		Picasso.with(mContext).cancelRequest(viewHolder.ivAppIcon);
		viewHolder.ivAppIcon.setImageBitmap(null);
		ListContentItemInfo contentInfo = getItem(position);
		// For a null item the row keeps its cleared icon and whatever text the reused view last
		// held.
		if (contentInfo != null) {
			if (contentInfo.application_icon != null && !contentInfo.application_icon.isEmpty()) {
				Picasso.with(mContext).load(contentInfo.application_icon).placeholder(R.drawable.ic_loading).into(viewHolder.ivAppIcon);
			} else {
				// The stored drawable is used only when there is no URL string; with neither
				// source the icon stays cleared.
				if (contentInfo.application_icon_drawable != null) {
					viewHolder.ivAppIcon.setImageDrawable(contentInfo.application_icon_drawable);
				}
			}
			viewHolder.tvAppName.setText(contentInfo.vietnamese_title);
			viewHolder.tvAppInfo.setText(contentInfo.application_author);
			// The capacity is printed as it is with " MiB" appended; 8 reads "8 MiB".
			viewHolder.tvAppSize.setText(contentInfo.application_capacity + " MiB");

		}
		return convertView;
	}

	public void addAll(ArrayList<ListContentItemInfo> items) {
		listContentInfos.addAll(items);
	}

	public void clear() {
		listContentInfos.clear();
	}

	public void add(ListContentItemInfo contentInfo) {
		listContentInfos.add(contentInfo);
	}

	public class ViewHolder {
		TextView tvAppName;
		TextView tvAppInfo;
		ImageView ivAppIcon;
		TextView tvAppSize;
		RatingBar ratingBar;

		/**
		 * Caches one row's child views; called once, right after the row is inflated.
		 */
		public void bindView(View view) {
			tvAppName = (TextView) view.findViewById(R.id.tvAppName);
			tvAppInfo = (TextView) view.findViewById(R.id.tvAppInfo);
			ivAppIcon = (ImageView) view.findViewById(R.id.ivAppIcon);
			tvAppSize = (TextView) view.findViewById(R.id.tvAppSize);
			ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);

		}
	}
}
