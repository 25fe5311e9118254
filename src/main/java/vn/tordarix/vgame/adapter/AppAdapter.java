/*
 * Binds a list of ListContentItemInfo records into RecyclerView rows built from item_app, showing
 * title, author, size in MiB and an icon loaded by Picasso. Each ViewHolder wires two listeners:
 * tapping the row opens DetailAppItalledActivity for that item, and the option button opens a
 * popup menu whose resource depends on the adapter's type. Menu choices either post a
 * DownloadAppEvent on the default EventBus or show a toast. The list passed to the constructor is
 * kept and changed in place by add, addAll and remove, which then notify the RecyclerView.
 */
package vn.tordarix.vgame.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.PopupMenu.OnMenuItemClickListener;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import vn.tordarix.vgame.R;
import vn.tordarix.vgame.activity.DetailAppItalledActivity;
import vn.tordarix.vgame.configuration.Configuration;
import vn.tordarix.vgame.event.DownloadAppEvent;
import vn.tordarix.vgame.models.ListContentItemInfo;

public class AppAdapter extends RecyclerView.Adapter<AppAdapter.ViewHolder> {
	
	private Context mContext;
	
	private ArrayList<ListContentItemInfo> listContentInfos = new ArrayList<ListContentItemInfo>();
	
	private int type; // 6 inflates popup_menu, any other value popup_menu_favorite
	
	/**
	 * Uses NORMAL_APP_TYPE, so rows get the regular popup menu.
	 */
	public AppAdapter(Context context, ArrayList<ListContentItemInfo> listContentInfos) {
		super();
		this.mContext = context;
		this.listContentInfos = listContentInfos;
		this.type = Configuration.NORMAL_APP_TYPE;
	}
	
	public AppAdapter(Context context, ArrayList<ListContentItemInfo> listContentInfos, int type) {
		super();
		this.mContext = context;
		this.listContentInfos = listContentInfos;
		this.type = type;
	}
	
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
		View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_app, null);
		ViewHolder holder = new ViewHolder(v);
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, int position) {
		
		ListContentItemInfo mInfo = listContentInfos.get(position);
		
		// A null entry is skipped, so the recycled holder keeps the texts and icon of the item it
		// last showed.
		if (mInfo == null) {
			return;
		}
		
		viewHolder.tvAppName.setText(mInfo.vietnamese_title);
		viewHolder.tvAppInfo.setText(mInfo.application_author);
		viewHolder.tvAppSize.setText(mInfo.application_capacity + " MiB");
		
		// An empty icon string makes no Picasso request; application_icon must not be null here,
		// or isEmpty throws a NullPointerException.
		if (!mInfo.application_icon.isEmpty()) {
			Picasso.with(mContext).load(mInfo.application_icon).into(viewHolder.ivAppIcon);
		}
	}
	
	@Override
	public int getItemCount() {
		return listContentInfos.size();
	}
	
	public void add(int pos, ListContentItemInfo info) {
		listContentInfos.add(pos, info);
		notifyItemInserted(pos);
	}
	
	public void add(ListContentItemInfo info) {
		listContentInfos.add(info);
		// The new item is last, so after adding, its index is the size minus one, e.g. size 4
		// gives index 3.
		notifyItemInserted(listContentInfos.size() - 1);
	}
	
	public void addAll(ArrayList<ListContentItemInfo> listItems) {
		listContentInfos.addAll(listItems);
		// A bulk append refreshes every row instead of reporting only the inserted range.
		notifyDataSetChanged();
	}
	
	public void remove(int pos) {
		if (pos >= 0 && pos < listContentInfos.size()) {
			listContentInfos.remove(pos);
		}
		notifyItemRemoved(pos);
	}
	
	class ViewHolder extends RecyclerView.ViewHolder{
        TextView tvAppName, tvAppInfo, tvAppSize;
        ImageView ivAppIcon;
        ImageButton btnOption;
        
        public ViewHolder(View itemView) {
            super(itemView);
            
            tvAppName = (TextView)itemView.findViewById(R.id.tvAppName);
            tvAppInfo = (TextView)itemView.findViewById(R.id.tvAppInfo);
            tvAppSize = (TextView)itemView.findViewById(R.id.tvAppSize);
            ivAppIcon = (ImageView)itemView.findViewById(R.id.ivAppIcon);
            btnOption = (ImageButton)itemView.findViewById(R.id.btnOption);
            
            // Java runs the field initializers below right after super() and before this
            // constructor body, so both listeners are already non-null when they are attached
            // here.
            btnOption.setOnClickListener(mPopupMenuClickListener);
            itemView.setOnClickListener(mOnClickListener);
        }
        
        private OnMenuItemClickListener mOnMenuItemClickListener = new OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// The returned value tells PopupMenu whether this click was handled.
				boolean result = false;
				
				switch (item.getItemId()) {
				case R.id.install_app:
					result = true;
					// getPosition() is read at click time, so the event carries the item now at
					// this row, even after earlier inserts or removals have shifted it.
					EventBus.getDefault().post(new DownloadAppEvent(listContentInfos.get(getPosition())));
					break;
                case R.id.favoriteApp:
                	Toast.makeText(mContext, "Click favorite app", Toast.LENGTH_LONG).show();
                	result = true;
                	break;
                case R.id.mnuRemoveFavorite:
                	Toast.makeText(mContext, "Click unfavorite app", Toast.LENGTH_LONG).show();
                	break;
				default:
					break;
				}
				
				return result;
			}
		};
		
		private OnClickListener mOnClickListener = new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(mContext, DetailAppItalledActivity.class);
				Bundle bundle = DetailAppItalledActivity.getNewInstanceBundle(listContentInfos.get(getPosition()));
				intent.putExtras(bundle);
				// With CLEAR_TOP, if a DetailAppItalledActivity is already in the task, the
				// activities above it are closed instead of stacking another copy on top.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mContext.startActivity(intent);
			}
		};
		
		private OnClickListener mPopupMenuClickListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A new menu is built on every tap and anchored to this row's option button.
				PopupMenu popupMenu = new PopupMenu(v.getContext(), btnOption, Gravity.NO_GRAVITY);
				popupMenu.setOnMenuItemClickListener(mOnMenuItemClickListener);
				
				if (type == Configuration.NORMAL_APP_TYPE) {
					popupMenu.inflate(R.menu.popup_menu);
				} else {
					popupMenu.inflate(R.menu.popup_menu_favorite);
				}
				
				popupMenu.show();
			}
		};
    }
	
}
