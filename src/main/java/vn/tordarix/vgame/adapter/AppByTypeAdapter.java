/*
 * Shows a list of Content items in RecyclerView rows, each with name, developer, size, rating,
 * logo and a price or install-status label. Tapping a row opens DetailAppItalledActivity. The
 * option button opens popup_menu, whose items are shown or hidden by whether the package is
 * installed on the device and whether the adapter holds favorites. Menu choices post BuyEvent or
 * FavoriteEvent on the default EventBus, launch the installed app, or start the system uninstall
 * screen. The adapter keeps the caller's list and edits it in place, and each mutator notifies the
 * RecyclerView so rows stay aligned with their indices.
 */
package vn.tordarix.vgame.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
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
import android.widget.RatingBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import vn.tordarix.vgame.R;
import vn.tordarix.vgame.activity.BaseActivity;
import vn.tordarix.vgame.activity.DetailAppItalledActivity;
import vn.tordarix.vgame.activity.VGameApplication;
import vn.tordarix.vgame.configuration.Configuration;
import vn.tordarix.vgame.event.BuyEvent;
import vn.tordarix.vgame.event.FavoriteEvent;
import vn.tordarix.vgame.logcat.CLog;
import vn.tordarix.vgame.models.Content;

public class AppByTypeAdapter extends RecyclerView.Adapter<AppByTypeAdapter.ViewHolder> {

	private final static String TAG = AppByTypeAdapter.class.getSimpleName();

	private Context mContext;

	private ArrayList<Content> lstContent = new ArrayList<Content>();

	private int type; // 6 by default; 5 opens details by content_id; 7 shows the remove-favorite item

	public AppByTypeAdapter(Context context, ArrayList<Content> lstContent) {
		super();
		this.mContext = context;
		this.lstContent = lstContent;
		this.type = Configuration.NORMAL_APP_TYPE;
	}

	public AppByTypeAdapter(Context context, ArrayList<Content> lstContent,
			int type) {
		super();
		this.mContext = context;
		this.lstContent = lstContent;
		this.type = type;
	}

	public int getType() {
		return type;
	}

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
	 * The position must be in range, or ArrayList.remove throws IndexOutOfBoundsException before
	 * any notification; a valid removal makes RecyclerView animate the row out and shift later
	 * rows up.
	 */
	public void remove(int position) {
		lstContent.remove(position);
		notifyItemRemoved(position);
	}

	/**
	 * Replaces the item in place and rebinds only that row, leaving the other rows untouched.
	 */
	public void setData(int pos, Content content) {
		lstContent.set(pos, content);
		notifyItemChanged(pos);
	}

	// Create new views (invoked by the layout manager)
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		// Passing the parent with attachToRoot false lets the row keep the layout params of
		// item_app's root, while RecyclerView attaches the view itself.
		View v = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.item_app, parent, false);

		ViewHolder holder = new ViewHolder(v);

		return holder;
	}

	// Replace the contents of a view (invoked by the layout manager)
	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {

		Content content = lstContent.get(position);

		if (content == null) {
			return;
		}

		holder.tvAppName.setText(content.name);
		holder.tvAppInfo.setText(content.developer_name);

		// A null version shows 0 MB; otherwise file_size is read as bytes and scaled by 1,048,576
		// to get megabytes.
		if(content.version != null) holder.tvAppSize.setText(content.version.file_size/(1024*1024) + " MB");
		else holder.tvAppSize.setText("0 MB");
		holder.ratingBar.setRating((float)content.rating);

		if (content.logos != null && !content.logos.isEmpty()) {
			Picasso.with(mContext).load(content.logos).placeholder(R.drawable.ic_loading).into(holder.ivAppIcon);
		} else {
			// A recycled row would keep the previous app's icon, or get it when its load ends.
			Picasso.with(mContext).cancelRequest(holder.ivAppIcon);
			holder.ivAppIcon.setImageDrawable(null);
		}

		// Rows are recycled, so the status icon is made visible again on every bind before the
		// price branches decide whether to hide it.
		holder.ivAppStatus.setVisibility(View.VISIBLE);

		if (content.price > 0) {//CO GIA
			holder.ivAppStatus.setVisibility(View.GONE);

			// The US format groups thousands with commas, which are then swapped for dots, so a
			// price of 15000 becomes "15.000" followed by the money string.
			holder.tvAppStatus.setText(NumberFormat
					.getInstance(Locale.US)
					.format(content.price)
					.replace(",", ".") + mContext.getString(R.string.money));
		}else if(content.price == 0){//FREE
			holder.ivAppStatus.setVisibility(View.GONE);
			holder.tvAppStatus.setText(mContext.getResources().getString(
					R.string.free));
		}else if(content.price < 0){//DANH CHO MUA ROI
			//XEM CO INSTALL CHUA
			PackageInfo pInfo = Configuration.getPackageInfo(mContext, content.package_id);

			// A null pInfo means the package is not installed, so the item shows as purchased. If
			// it is installed but version is null, it shows as installed.
			if(pInfo != null){//DA INSTALL
				if(content.version != null){
					// Example: installed versionCode 3 against content.version.code 5 shows the
					// update label with the icon hidden; an equal or higher installed code shows
					// installed with its icon.
					if(pInfo.versionCode < content.version.code){//CO UPDATE M
						holder.ivAppStatus.setVisibility(View.GONE);
						holder.tvAppStatus.setText(mContext.getResources().getString(
								R.string.update));
					}else{
						holder.tvAppStatus.setText(mContext.getResources().getString(
								R.string.installed));
						holder.ivAppStatus.setImageResource(R.drawable.ic_installed);
					}
				} else {
					holder.tvAppStatus.setText(mContext.getResources().getString(
							R.string.installed));
					holder.ivAppStatus.setImageResource(R.drawable.ic_installed);
				}
			}else{//CHUA INSTALL
				holder.tvAppStatus.setText(mContext.getResources().getString(
						R.string.Purchased));
				holder.ivAppStatus.setImageResource(R.drawable.ic_purchased);
			}
		}
	}

	/**
	 * Returns the stored item with no range check, so an out-of-range position throws.
	 */
	public Content getItemAtPostion(int position) {

		return lstContent.get(position);
	}

	@Override
	public int getItemCount() {
		return lstContent.size();
	}

	

	/**
	 * Provide a reference to the views for each data item Complex data items
	 * may need more than one view per item, and you provide access to all the
	 * views for a data item in a view holder
	 */
	class ViewHolder extends RecyclerView.ViewHolder {
		TextView tvAppName, tvAppInfo, tvAppSize, tvAppStatus;
		RatingBar ratingBar;
		ImageView ivAppIcon, ivAppStatus;
		ImageButton btnOption;

		/**
		 * Reassigned each time the popup opens, so they point to items of the most recent menu;
		 * they stay null until the first tap on the option button.
		 */
		MenuItem mnuFavoriteApp, mnuInstallApp, mnuUninstallApp, mnuOpenApp,
				mnuRemoveFavorite;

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

			itemView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The position is read at click time, so the tap opens the item now at this
					// row.
					Content content = lstContent.get(getPosition());

					Intent intent = new Intent(mContext,
							DetailAppItalledActivity.class);

					int content_id = 0;
					if (getType() == 5) {
						content_id = content.content_id;
					} else {
						content_id = content.id;
					}
					
					CLog.d(TAG, "content id intent detail :"
							+ content_id + " " + content.name + " " + content.price);

					Bundle bundle = DetailAppItalledActivity
							.getNewInstanceBundle(content_id, content.name, content.price);
					intent.putExtras(bundle);
					// CLEAR_TOP reuses an existing detail screen in the task and closes the
					// activities above it, instead of stacking another copy.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mContext.startActivity(intent);
				}
			});

			btnOption.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					Content content = lstContent.get(getPosition());

					PopupMenu popupMenu = new PopupMenu(v.getContext(),
							btnOption, Gravity.NO_GRAVITY);
					popupMenu.setOnMenuItemClickListener(mOnMenuItemClickListener);

					popupMenu.inflate(R.menu.popup_menu);

					mnuFavoriteApp = popupMenu.getMenu().findItem(
							R.id.favoriteApp);
					mnuRemoveFavorite = popupMenu.getMenu().findItem(
							R.id.mnuRemoveFavorite);
					mnuInstallApp = popupMenu.getMenu().findItem(
							R.id.install_app);
					mnuUninstallApp = popupMenu.getMenu().findItem(
							R.id.uninstall_app);
					mnuOpenApp = popupMenu.getMenu().findItem(R.id.open_app);

					// Whether package info exists decides the three install items: a missing
					// package shows only install, and an installed one shows only open and
					// uninstall.
					if (Configuration.getPackageInfo(mContext,
							content.package_id) == null) {
						mnuInstallApp.setVisible(true);
						mnuOpenApp.setVisible(false);
						mnuUninstallApp.setVisible(false);
					} else {
						mnuInstallApp.setVisible(false);
						mnuOpenApp.setVisible(true);
						mnuUninstallApp.setVisible(true);
					}

					// The add-favorite item stays hidden in both branches; only a list of
					// FAVORITE_APP_TYPE exposes the remove item.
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
		
		private OnMenuItemClickListener mOnMenuItemClickListener = new OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// The result stays true for each handled id and turns false only in the default
				// branch, telling PopupMenu the click was not consumed.
				boolean result = true;
				
				Content content = lstContent.get(getPosition());

				switch (item.getItemId()) {
				case R.id.install_app:
					// Buying needs a signed-in user: a null or empty access token opens this
					// dialog and posts no BuyEvent.
					if(VGameApplication.getInstance().access_token == null || VGameApplication.getInstance().access_token.isEmpty()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								mContext);
						builder.setMessage(mContext
								.getString(R.string.nologin));
						builder.setCancelable(true);
						// The login button casts mContext to BaseActivity, so this adapter must be
						// built with a BaseActivity context, or the tap throws ClassCastException.
						builder.setPositiveButton(R.string.login,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										((BaseActivity) mContext).handleRelogin();
									}
								});
						builder.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
		
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						builder.show();
					} else {
						EventBus.getDefault().post(new BuyEvent(content.id, content.price, content.name));
					}

					break;
				case R.id.favoriteApp:
					// FavoriteEvent carries the row position, action code 1 here and 2 for removal
					// below, and this adapter's type, so a subscriber can find the row in the
					// matching list.
					EventBus.getDefault().post(new FavoriteEvent(getPosition(), 1, type));
                    break;
                case R.id.mnuRemoveFavorite:
                	EventBus.getDefault().post(new FavoriteEvent(getPosition(), 2, type));
                	break;
                case R.id.open_app:
					openApp(content.package_id);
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
	 * A package with no launchable activity yields a null intent; it is turned into
	 * NameNotFoundException, so that case and a missing package share one log path and nothing is
	 * started.
	 */
	private void openApp(String pkg) {
		final PackageManager manager = mContext.getPackageManager();
		try {
			Intent i = manager.getLaunchIntentForPackage(pkg);
			if (i == null) {
				throw new NameNotFoundException();
			}
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			mContext.startActivity(i);
		} catch (NameNotFoundException e) {
			CLog.e(TAG, e.getMessage());
		}
	}

	private void uninstallApp(String pkg) {
		Intent intent = new Intent(Intent.ACTION_DELETE);
		// The package: URI names the app, and ACTION_DELETE asks the system to show its uninstall
		// confirmation for that package.
		intent.setData(Uri.parse("package:" + pkg));
		mContext.startActivity(intent);
	}
}
