/*
 * Backs a RecyclerView whose list mixes Content entries, drawn as app rows, with any other object,
 * which is cast to SliderObject and drawn as a swiping carousel of ads. getItemViewType picks the
 * row kind from the element's class. onCreateViewHolder inflates the matching layout and passes
 * the kind to ViewHolder, which looks up only that kind's views and wires its click listeners, and
 * onBindViewHolder fills them. The listeners share the adapter's list and context and read the row
 * position when clicked. Row and slide clicks open the detail screen, while the option menu buys,
 * opens or uninstalls the app; buying posts a BuyEvent on the default EventBus once a login token
 * exists.
 */
package vn.tordarix.vgame.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import lombok.Getter;
import vn.tordarix.vgame.R;
import vn.tordarix.vgame.activity.BaseActivity;
import vn.tordarix.vgame.activity.DetailAppItalledActivity;
import vn.tordarix.vgame.activity.VGameApplication;
import vn.tordarix.vgame.configuration.Configuration;
import vn.tordarix.vgame.event.BuyEvent;
import vn.tordarix.vgame.logcat.CLog;
import vn.tordarix.vgame.models.Ads;
import vn.tordarix.vgame.models.Content;
import vn.tordarix.vgame.models.SliderObject;

public class HomeAdapter extends RecyclerView.Adapter<HomeAdapter.ViewHolder> {

    private static final String TAG = HomeAdapter.class.getSimpleName();
    private static final String KEY_TYPE = "type";
    private static final String KEY_CONTENT_ID = "content_id";
    private static final String KEY_LINK = "link";
    private static final String KEY_NAME = "name";
    private static final int SLIDE_TYPE = 1;
    private static final int APP_TYPE = 2;
    private Context mContext;
    /**
     * Holds Content or SliderObject elements. The constructors replace this empty list with the
     * caller's list itself, so later changes made through either reference are shared.
     */
    private ArrayList lstContent = new ArrayList();

    /**
     * Non-static so its listeners can read the adapter's list and context. Fields for the other
     * row kind stay null, and the three menu fields are filled again each time the option popup is
     * built.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        SliderLayout mSlide;
        ImageView ivAppIcon;
        TextView tvAppInfo, tvAppSize, tvAppName;
        RatingBar ratingBar;
        ImageButton btnOption;
        TextView tvAppStatus;
        ImageView ivAppStatus;
        MenuItem mnuInstallApp;
        MenuItem mnuUninstallApp;
        MenuItem mnuOpenApp;

        /**
         * Leaves every view field null; onCreateViewHolder uses the two-argument constructor
         * instead.
         */
        public ViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * The type decides which views are looked up and which listeners are set; a value other
         * than SLIDE_TYPE or APP_TYPE leaves all fields null.
         */
        public ViewHolder(View itemView,int type) {
            super(itemView);

            switch (type) {
                case SLIDE_TYPE:
                    mSlide = (SliderLayout) itemView.findViewById(R.id.slider);
                    break;
                case APP_TYPE:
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
                            // Position is read at click time rather than bind time, so a row moved
                            // by later inserts or removals still maps to its current element.
                            int pos = getAdapterPosition();
                            Content content = (Content) lstContent.get(pos);

                            Intent intent = new Intent(mContext,DetailAppItalledActivity.class);
                            Bundle bundle = DetailAppItalledActivity.getNewInstanceBundle(content.id,content.name,content.price);
                            intent.putExtras(bundle);
                            // With FLAG_ACTIVITY_CLEAR_TOP, if a DetailAppItalledActivity already
                            // sits in the task, the activities above it are closed instead of
                            // stacking another copy.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            mContext.startActivity(intent);
                        }
                    });

                    btnOption.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int pos = getPosition();
                            Content content = (Content) lstContent.get(pos);

                            // A new popup is built on every tap, so the visible items reflect
                            // whether the package is installed at that moment rather than when the
                            // row was bound.
                            PopupMenu popupMenu = new PopupMenu(v.getContext(), btnOption,
                                    Gravity.NO_GRAVITY);
                            popupMenu.setOnMenuItemClickListener(mOnMenuItemClickListener);
                            popupMenu.inflate(R.menu.popup_menu);

                            mnuInstallApp = popupMenu.getMenu().findItem(R.id.install_app);
                            mnuUninstallApp = popupMenu.getMenu().findItem(R.id.uninstall_app);
                            mnuOpenApp = popupMenu.getMenu().findItem(R.id.open_app);

                            // A null result is taken to mean the package is not on the device.
                            PackageInfo pInfo = Configuration.getPackageInfo(mContext, content.package_id);

                            // Offer install when the package is missing, open/uninstall otherwise
                            if (pInfo == null) {
                                mnuInstallApp.setVisible(true);
                                mnuOpenApp.setVisible(false);
                                mnuUninstallApp.setVisible(false);
                            } else {
                                mnuInstallApp.setVisible(false);
                                mnuOpenApp.setVisible(true);
                                mnuUninstallApp.setVisible(true);
                            }

                            popupMenu.show();
                        }
                    });
                    break;
            }
        }

        /**
         * One listener per holder, shared by every popup it builds; the clicked row is found again
         * from the adapter position.
         */
        private PopupMenu.OnMenuItemClickListener mOnMenuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int pos = getAdapterPosition();
                Content content = (Content) lstContent.get(pos);

                switch (item.getItemId()) {
                    case R.id.install_app:
                        // A null or empty token counts as logged out: a dialog offers login
                        // instead of posting the purchase event.
                        String token = VGameApplication.getInstance().access_token;
                        if (token == null || token.isEmpty()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            builder.setMessage(mContext.getString(R.string.nologin));
                            builder.setCancelable(true);
                            builder.setPositiveButton(R.string.login,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Requires mContext to be a BaseActivity; any other
                                            // context makes this cast throw ClassCastException.
                                            BaseActivity baseActivity = (BaseActivity)mContext;
                                            baseActivity.handleRelogin();
                                        }
                                    });
                            builder.setNegativeButton(R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();

                                        }
                                    });
                            builder.show();
                        } else {
                            // The purchase itself is left to whatever subscribes to BuyEvent; it
                            // carries the id, price and name of the tapped row.
                            EventBus.getDefault().post(
                                    new BuyEvent(content.id, content.price, content.name));
                        }
                        // Returning true marks the item as handled; the fall-through false at the
                        // end covers any other menu id.
                        return true;
                    case R.id.uninstall_app:
                        uninstallApp(content.package_id);
                        return true;
                    case R.id.open_app:
                        openApp(content.package_id);
                        return true;
                }
                return false;
            }
        };
    }

    public HomeAdapter(Context context, ArrayList list) {
        this.mContext = context;
        this.lstContent = list;
    }

    @Override
    public int getItemViewType(int position) {
        // Anything that is not a Content, null included, is given SLIDE_TYPE and later cast to
        // SliderObject.
        if (lstContent.get(position) instanceof Content)
            return APP_TYPE;
        else return SLIDE_TYPE;
    }

    public HomeAdapter(Context context, ArrayList list,int type) {
        this.mContext = context;
        this.lstContent = list;
        this.type = type;
    }

    /**
     * Lombok generates getType() for this field; it stays 0 when the two-argument constructor is
     * used.
     */
    private @Getter int type = 0;

    /**
     * Appends to the shared list, then redraws every row, since the new items may be of either
     * kind.
     */
    public void addAll(ArrayList contents) {
        lstContent.addAll(contents);
        notifyDataSetChanged();
    }

    public void clear() {
        lstContent.clear();
        notifyDataSetChanged();
    }

    public void add(Content content) {
        lstContent.add(content);
        // Notifies the index of the new last element, e.g. a list that grows to 5 items reports
        // index 4.
        notifyItemInserted(lstContent.size() - 1);
    }

    /**
     * Inserts at position, shifting later elements up by one; the position must lie between 0 and
     * size, or ArrayList throws IndexOutOfBoundsException.
     */
    public void add(int position,Object content) {
        lstContent.add(position,content);
        CLog.d(TAG,"add ads object");

        notifyItemInserted(position);
    }

    public void remove(int position) {
        lstContent.remove(position);
        notifyItemRemoved(position);
    }

    public void setData(int pos, Content content) {
        lstContent.set(pos, content);
        notifyItemChanged(pos);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Any type other than SLIDE_TYPE gets the app row layout; attachToRoot is false because
        // RecyclerView attaches the row itself.
        if (viewType == SLIDE_TYPE)
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.slider_item, parent, false);
        else
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app, parent, false);
        return new ViewHolder(view,viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Branches on the holder's type, which was fixed when it was created for this position's
        // element kind.
        if (holder.getItemViewType() == APP_TYPE) { // app item
            Content content = (Content) lstContent.get(position);
            if (content == null) return;

            holder.tvAppName.setText(content.name);
            holder.tvAppInfo.setText(content.developer_name);

            if (content.version != null) {
                // Divided by 1024 twice; if file_size is an integer type the fraction is dropped,
                // e.g. 5,767,168 shows "5 MB" and anything under 1,048,576 shows "0 MB".
                holder.tvAppSize.setText((content.version.file_size / 1024 / 1024) + " MB");
            } else {
                holder.tvAppSize.setText("0 MB");
            }

            holder.ratingBar.setRating((float) content.rating);

            if (content.logos != null && !content.logos.isEmpty())
                Picasso.with(mContext)
                        .load(content.logos)
                        .placeholder(R.drawable.ic_loading)
                        .into(holder.ivAppIcon);
            else {
                // A recycled row would keep the previous app's icon, or get it when its load ends.
                Picasso.with(mContext).cancelRequest(holder.ivAppIcon);
                holder.ivAppIcon.setImageDrawable(null);
            }

            // Reset to visible first because a recycled row may still have it hidden from an
            // earlier bind; only the installed and purchased branches below leave it shown.
            holder.ivAppStatus.setVisibility(View.VISIBLE);

            if (content.price > 0) {
                holder.ivAppStatus.setVisibility(View.GONE);
                // The US format groups thousands with commas, which are then swapped for dots
                // before the currency text is appended, e.g. 20000 becomes "20,000", then
                // "20.000".
                holder.tvAppStatus.setText(NumberFormat.getInstance(Locale.US).format(content.price).replace(",",".") + mContext.getString(R.string.money));
            } else if (content.price == 0) {
                holder.ivAppStatus.setVisibility(View.GONE);
                holder.tvAppStatus.setText(mContext.getResources().getString(R.string.free));
            } else if (content.price < 0) {
                PackageInfo pInfo = Configuration.getPackageInfo(mContext, content.package_id);
                if (pInfo != null) {
                    if (content.version != null) {
                        // An installed versionCode below the server's version code offers an
                        // update, e.g. installed 3 against server 5; an equal or higher code shows
                        // installed.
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
                    // Not on the device: shown as purchased with its icon.
                    holder.tvAppStatus.setText(mContext.getResources().getString(R.string.Purchased));
                    holder.ivAppStatus.setImageResource(R.drawable.ic_purchased);
                }
            }
        } else {
            CLog.d(TAG,"slide child count:"+holder.mSlide.getChildCount());
            // The holder's slider may still hold slides from an earlier bind, so they are removed
            // before this element's slides are added.
            holder.mSlide.removeAllSliders();

            SliderObject sliderObject = (SliderObject) lstContent.get(position);

            // One text slide per ad, each carrying its own bundle that the click listener reads
            // back.
            for (Ads adsObject : sliderObject.lstAds){
                CLog.d(TAG,"ads object 1:"+adsObject.toString());
                TextSliderView textSliderView = new TextSliderView(mContext);
                textSliderView.description(adsObject.name).image(adsObject.image).setScaleType(BaseSliderView.ScaleType.FitCenterCrop)
                        .setOnSliderClickListener(new BaseSliderView.OnSliderClickListener() {
                            @Override
                            public void onSliderClick(BaseSliderView slider) {
                                // Values are read from the slide's bundle at click time: ADS_TYPE
                                // slides go to openLink with the bundle's KEY_LINK value, others
                                // open the detail screen for KEY_CONTENT_ID.
                                int extra_type = slider.getBundle().getInt(KEY_TYPE);
                                if (extra_type == Ads.ADS_TYPE) {
                                    openLink(slider.getBundle().getString(KEY_LINK));
                                } else {
                                   openApp(slider.getBundle().getInt(KEY_CONTENT_ID));
                                }
                            }
                        });
                textSliderView.getBundle()
                        .putString(KEY_NAME, adsObject.name);

                int extra_type;
                // A content_id of 0 marks a plain ad; any other value links the slide to a content
                // item.
                if (adsObject.content_id == 0) {
                    extra_type = Ads.ADS_TYPE;
                } else {
                    extra_type = Ads.CONTENT_TYPE;
                }

                textSliderView.getBundle()
                        .putInt(KEY_TYPE, extra_type);

                // The content id is stored only for content slides, since ad slides never read it.
                if (extra_type != Ads.ADS_TYPE) {
                    textSliderView.getBundle()
                            .putInt(KEY_CONTENT_ID, adsObject.content_id);
                }

                holder.mSlide.addSlider(textSliderView);
            }
        }
    }

    /**
     * Open browser with specified link
     * @param link given link
     */
    private void openLink(String link) {
        // ACTION_VIEW lets the system pick an app that handles the parsed URI.
        Intent startBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        mContext.startActivity(startBrowser);
    }

    /**
     * Open application with specified content_id
     * @param content_id content_id
     */
    private void openApp(int content_id) {
        // Passes only the id, whereas a row tap also passes name and price.
        Bundle bundle = DetailAppItalledActivity.getNewInstanceBundle(content_id);
        Intent intent = new Intent(mContext, DetailAppItalledActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(bundle);
        mContext.startActivity(intent);
    }

    /**
     * Only for positions holding a Content; a slider position fails the cast with
     * ClassCastException.
     */
    public Content getItemAtPostion(int index){
        return (Content) lstContent.get(index);
    }

    @Override
    public int getItemCount() {
        return lstContent.size();
    }

    private void openApp(String packageName) {
        PackageManager manager = mContext.getPackageManager();
        try {
            // A null launch intent, for a missing package or one without a launcher activity, is
            // turned into NameNotFoundException so the single catch below logs both cases.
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

    private void uninstallApp(String packageName) {
        // ACTION_DELETE with a package: URI hands the uninstall to the system; nothing here waits
        // for the outcome, so row labels change only when rows are bound again.
        Intent intent = new Intent(Intent.ACTION_DELETE);
        intent.setData(Uri.parse("package:" + packageName));
        mContext.startActivity(intent);
    }
}
