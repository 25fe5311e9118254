/*
 * Shows the detail screen for one catalogue item. It loads the item by numeric id, fills in its
 * name, version, size, counts, ratings, screenshots and contact links, and offers buy or download,
 * open, uninstall, favourite, rate, share and QR actions. onCreateView finds the views, wires the
 * listeners and starts the loads. getContentInfo feeds bindContentDetail, which starts the
 * related-items request and recomputes the option buttons through updateButtonStatus. Network
 * callbacks write fields such as contentId, currentPrice, isFavorite, packageName and listRelated,
 * and click handlers read them later. The fragment is registered with the default EventBus only
 * between onResume and onPause, and receives download progress and rating results through it.
 */
package vn.tordarix.vgame.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import tr.xip.errorview.ErrorView;
import tr.xip.errorview.RetryListener;

import vn.tordarix.vgame.R;
import vn.tordarix.vgame.activity.BaseActivity;
import vn.tordarix.vgame.activity.DetailAppItalledActivity;
import vn.tordarix.vgame.activity.MoreAppActivity;
import vn.tordarix.vgame.activity.QRCodeActivity;
import vn.tordarix.vgame.activity.VGameApplication;
import vn.tordarix.vgame.adapter.ScreenShotAdapter;
import vn.tordarix.vgame.configuration.APIConfig;
import vn.tordarix.vgame.configuration.Configuration;
import vn.tordarix.vgame.event.CommentEvent;
import vn.tordarix.vgame.event.FavoriteListReloadEvent;
import vn.tordarix.vgame.event.PostCommentEvent;
import vn.tordarix.vgame.event.RefreshPriceEvent;
import vn.tordarix.vgame.event.UpdateDownloadEvent;
import vn.tordarix.vgame.helpers.Utils;
import vn.tordarix.vgame.logcat.CLog;
import vn.tordarix.vgame.models.Category;
import vn.tordarix.vgame.models.CommentInfo;
import vn.tordarix.vgame.models.CommonModel;
import vn.tordarix.vgame.models.GetContentInfoResult;
import vn.tordarix.vgame.models.ListContentItemInfo;
import vn.tordarix.vgame.models.MyAppInfo;
import vn.tordarix.vgame.models.MyFeedbackResult;
import vn.tordarix.vgame.models.RelatedData;
import vn.tordarix.vgame.models.RelatedInfo;
import vn.tordarix.vgame.models.RelatedResult;
import vn.tordarix.vgame.network.CUrl;
import vn.tordarix.vgame.network.NetworkHelpers;
import vn.tordarix.vgame.utils.MyDownloadReceiver;
import vn.tordarix.vgame.utils.MyDownloadService;

/**
 * Holds the view references found by InitUI together with the item state copied out of each server
 * response; the click handlers installed by Event read that state when they fire, so what a tap
 * does depends on which responses have already arrived.
 */
public class DetailFragment extends BaseFragment {

    private static final String TAG = DetailFragment.class.getSimpleName();

    private ImageButton btnCancelDownload;

    private TextView tvAppName;
    private LinearLayout slideimage;
    private TextView tvAppSize;
    private TextView tvDeveloperName;
    private TextView tvAppVersion;
    private ImageView img_appicon;
    private TextView tvShare;
    private TextView tvDownload;
    private TextView tvFavorite;
    private TextView tvDescription;
    private Button btn_share,btn_favorite;
    private Button btnOptionOne,btnOptionTwo;

    private RatingBar moreAppsratingBar1;
    private RatingBar moreAppsratingBar2;
    private RatingBar moreAppsratingBar3;
    private TextView tvRating_count;

    private ImageView moreAppsIcon1;
    private ImageView moreAppsIcon2;
    private TextView moreAppsName1;
    private TextView moreAppsName2;
    private ImageView moreAppsIcon3;
    private TextView moreAppsName3;

    private TextView tvMore;
    private TextView tvMoreText;
    private RelativeLayout lnMoreApp;
    private FrameLayout cardMore1;
    private FrameLayout cardMore2;
    private FrameLayout cardMore3;
    /**
     * Argument key under which both parcelable factories store their item; the loading path in
     * this class keys off KEY_CONTENT_ID.
     */
    public static final String KEY_DETAIL_APP = "detail_app";
    /**
     * Serves both as the argument key for the id and as the extra name for the id when
     * QRCodeActivity is opened.
     */
    private static final String KEY_CONTENT_ID = "content_id";
    private static final String KEY_QR_CODE = "qr_code";
    /**
     * Set in updateButtonStatus by asking Configuration.getPackageInfo about packageName. It keeps
     * its last value when packageName is null or empty, and it decides whether the option buttons
     * mean uninstall/open or buy/install.
     */
    private boolean isInstalledApp = false;
    private int category;
    private String packageName;
    /**
     * page and per_page are the paging values sent with the related-items request; three per page
     * matches the three cards that parserRelatedResult fills.
     */
    private int page = 1;
    private int per_page = 3;
    /**
     * Read from the arguments, where 0 means the key was absent; with 0, bindViews sends no
     * request and the buy path in Event does nothing.
     */
    private int contentId;
    private RatingBar ratingBar;
    private RatingBar rattingContent;
    /**
     * Rebuilt on every related response; the three card click handlers index it at 0, 1 and 2.
     */
    private ArrayList<RelatedInfo> listRelated;
    /**
     * Only its first element is used: for the "more apps by" caption, the related request, and the
     * extras passed to MoreAppActivity.
     */
    private ArrayList<Category> listCategory;
    /**
     * Price copied from the response. The button and buy code treat -1 and 0 as special: -1 skips
     * the confirmation dialog, and 0 shows the free-download message.
     */
    private double currentPrice;
    private ListContentItemInfo contentInfo;
    /**
     * Flipped locally after each successful favourite request instead of reloading the item. It
     * chooses type 2 (item already a favourite) or type 1 for the next request.
     */
    private boolean isFavorite = false;
    private ProgressBar prbLoading;
    private RecyclerView rvScreenShots;
    private ProgressBar prbScreenShot;
    private ScreenShotAdapter screenShotAdapter;

    private NumberProgressBar number_progress_bar;
    private LinearLayout linearDownload, linearOptionButton;

    /**
     * Backing list given to ScreenShotAdapter in InitUI; screenshots reach the adapter later
     * through addAll.
     */
    private ArrayList<String> lstScreenShot = new ArrayList<>();
    /**
     * Both counts are parsed from string fields of the response, and become 0 when the field is
     * null.
     */
    private int downloadCount, favoriteCount;
    private int Position;
    private String contentTitle;
    private String share_content = null;

    private LinearLayout lnsentEmail,lnvisitWebsite;
    private LinearLayout lnQrcode;
    private TextView txtqrcode;
    private TextView txtsendemail;
    private TextView txtvisitwebsite;

    private String email,website;
    SharedPreferences sharedpreferences;
    /**
     * Only the rating listener writes and reads this field; the other methods copy
     * VGameApplication.access_token into locals.
     */
    private String access_token;
    private String filePath;
    private int checkBundle;
    private String qrCode;

    private RelativeLayout main,error;
    /**
     * Remembers whether the last content load failed with neither live nor cached data, so
     * onResume can show the matching panel again when the fragment returns.
     */
    private boolean isError = false;
    private ErrorView errorView;

    /**
     * Kept so the cancel button can stop the service that downloadApp started; stopService matches
     * on the component, so a new intent for the same class reaches the same service.
     */
    Intent downloadServiceIntent;
    private NotificationCompat.Builder mBuilder;
    private NotificationManager notificationManager;

    /**
     * Request code for the share chooser, checked in onActivityResult.
     */
    private static final int SHARE_REQUEST_CODE = 3;


    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
    }

    @Override
    public void onDetach() {

        super.onDetach();
    }

    /**
     * Stores the list item as a parcelable under KEY_DETAIL_APP in the arguments Bundle, which the
     * framework restores when it re-creates the fragment.
     */
    public static Fragment getNewInstance(ListContentItemInfo contentInfo) {
        Fragment fragment = new DetailFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_DETAIL_APP, contentInfo);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Same as the list-item factory, but for an installed-app record stored under the same key.
     */
    public static Fragment getNewInstance(MyAppInfo myAppInfo) {
        Fragment fragment = new DetailFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_DETAIL_APP, myAppInfo);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Id-based factory; onCreateView and bindViews read this id to fetch the item from the server.
     */
    public static Fragment getNewInstance(int content_id) {
        Fragment fragment = new DetailFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_CONTENT_ID, content_id);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_detail, container, false);
        // getInt returns 0 when the arguments hold no id, and later code treats 0 as "nothing to
        // load".
        contentId =getArguments().getInt(KEY_CONTENT_ID);
        // The order matters: InitUI must find the views before Event attaches listeners to them,
        // and bindViews needs main, error and the option buttons when it starts the requests.
        InitUI(rootView);
        Event();
        bindViews();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every return to the foreground hides the download strip and re-enables both option
        // buttons; a download still running shows its bar again on its next UpdateDownloadEvent.
        linearDownload.setVisibility(View.GONE);
        linearOptionButton.setVisibility(View.VISIBLE);
        btnOptionTwo.setEnabled(true);
        btnOptionOne.setEnabled(true);
        // Restores whichever panel matches the last load outcome kept in isError.
        if(isError){
            main.setVisibility(View.GONE);
            error.setVisibility(View.VISIBLE);
        }else{
            main.setVisibility(View.VISIBLE);
            error.setVisibility(View.GONE);
        }

        // Paired with the unregister in onPause, so UpdateDownloadEvent and PostCommentEvent reach
        // this fragment only while it is resumed.
        EventBus.getDefault().register(this);

    }

    /**
     * Reads the id from the arguments again and, for a non-zero id, starts two independent
     * requests: the item detail and the user's own feedback. Their callbacks may arrive in either
     * order. The retry button also calls this method.
     */
    private void bindViews() {
        contentId =getArguments().getInt(KEY_CONTENT_ID);
        if (contentId != 0) {
            getContentInfo(contentId);
            bindDataMyFeedBack();
        }
    }


    /**
     * Fetches the item and routes the outcome: the live result first, then the cached one, then
     * the error panel. A modal ProgressDialog covers the screen until the callback runs, and the
     * callback dismisses it in every branch.
     */
    private void getContentInfo(int contentId) {
        // The buttons are re-enabled before every load, retries included.
        btnOptionTwo.setEnabled(true);
        btnOptionOne.setEnabled(true);
        String access_token = VGameApplication.access_token;
        String url = APIConfig.getContentInfoUrl(contentId,access_token);
        CLog.d(TAG, "get content info url:" + url);
        // Starting with the main panel visible means a retry from the error panel shows the
        // content area while the request runs.
        main.setVisibility(View.VISIBLE);
        error.setVisibility(View.GONE);
        final ProgressDialog progressDialog = ProgressDialog.show(mFragmentActivity,mFragmentActivity.getResources().getString(R.string.loading),mContext.getResources().getString(R.string.loadingdata));
        NetworkHelpers.get(mFragmentActivity, url, GetContentInfoResult.class, new NetworkHelpers.CUrlCallback<GetContentInfoResult>() {
            @Override
            public boolean onResponse(GetContentInfoResult result, GetContentInfoResult resultCache) {
                CLog.d(TAG, "get content info response:" + result + " " + resultCache);
                progressDialog.dismiss();
                // A live response wins over the cached copy. Only when both are null is the load
                // marked as failed, and onResume then keeps the error panel.
                if (result != null) {
                    isError =false;
                    parserContentResult(result);
                } else if (resultCache != null) {
                    isError =false;
                    parserContentResult(resultCache);
                } else {
                    isError = true;
                    main.setVisibility(View.GONE);
                    error.setVisibility(View.VISIBLE);
                }
                return false;
            }
        }, mFragmentActivity);
    }

    /**
     * Copies the response into the views and into the fields that click handlers read later:
     * currentPrice, contentTitle, packageName, qrCode, website, email and listCategory.
     */
    private void bindContentDetail(GetContentInfoResult result) {
        tvAppName.setText(result.data.name);
        tvDescription.setText(result.data.description);
        // With a version, the text is the localized label, then ": ", then the version name.
        // Without one, the whole text is replaced by the no-version string rather than appended to
        // the label.
        String version = getResources().getString(R.string.version)+": " ;
        if (result.data.version!=null)
        {
            version+=result.data.version.name;
        }
        else {
            version = mFragmentActivity.getResources().getString(R.string.noversion);
        }
        tvAppVersion.setText(version);
        isFavorite = result.data.is_favorite;
        currentPrice = result.data.price;
        contentTitle= result.data.name;
        tvDeveloperName.setText(result.data.developer_name);
        CLog.d(TAG, "result data favorite:" + result.data.is_favorite);
        double file_size;
        if (result.data.version!=null)
        {
            // Converts bytes to megabytes; for example 5,242,880 / (1024.0 * 1024) = 5.0, which
            // the "#0.00" pattern shows as "5.00 MB".
            file_size = result.data.version.file_size / (1024.0 * 1024);
        }
        else{
            file_size = 0;
        }
        qrCode = result.data.link_qrcode;
        CLog.d(TAG,"file size:"+ file_size);
        DecimalFormat formatter = new DecimalFormat("#0.00");
        // A size of exactly 0, which includes the case with no version, shows the no-size string
        // instead of "0.00 MB".
        tvAppSize.setText(file_size != 0 ? formatter.format(file_size) + " MB" : mFragmentActivity.getResources().getString(R.string.no_file_size));
        packageName = result.data.package_id;

        // The icon is loaded only for a non-empty logo URL, with the banner drawable shown while
        // it loads; otherwise the view keeps its current image.
        if (result.data.logos!=null&&!result.data.logos.isEmpty())
        {
            Picasso.with(mFragmentActivity)
                    .load(result.data.logos).placeholder(R.drawable.banner)
                    .into(img_appicon);
        }
        // The counts arrive as strings and are parsed with Integer.parseInt; a null count becomes
        // 0.
        downloadCount = result.data.download_count != null ? Integer.parseInt(result.data.download_count) : 0;
        favoriteCount = result.data.favorite_count != null ? Integer.parseInt(result.data.favorite_count) : 0;
        tvDownload.setText(""+downloadCount);
        tvFavorite.setText(""+favoriteCount);

        // tvShare shows the rating count, the same number that tvRating_count shows in
        // parentheses.
        tvShare.setText(""+result.data.rating_count);
        ((BaseActivity) mFragmentActivity).setTitle(result.data.name);
        ratingBar.setRating((float) result.data.rating);
        tvRating_count.setText("(" + result.data.rating_count + ")");

        // A null or empty website falls back to the fixed portal address for the label; the click
        // handler in Event applies the same fallback.
        website = result.data.website;
        if (website!= null && !website.isEmpty()){
            txtvisitwebsite.setText(website);
        }else{
            txtvisitwebsite.setText("http://portal.example");
        }

        // Same fallback rule for the email label: null or empty shows the fixed contact address.
        email = result.data.email;
        if (email!=null&&!email.isEmpty())
        {

            txtsendemail.setText(email);
        }
        else{
            txtsendemail.setText("contact@portal.example");
        }

        // Categories are copied field by field, id and display name only. When the list is null,
        // the more-apps views keep their current visibility.
        if (result.data.categories!=null)
        {
            listCategory = new ArrayList<Category>();
            for (Category categoryinfo : result.data.categories) {
                Category info = new Category();
                info.id = categoryinfo.id;
                info.display_name = categoryinfo.display_name;
                listCategory.add(info);
            }
            // Only the first category drives the caption and the related request that
            // bindDataRelated starts, so that request runs only when at least one category exists.
            if (listCategory.size()>0)
            {
                tvMore.setVisibility(View.VISIBLE);
                lnMoreApp.setVisibility(View.VISIBLE);
                tvMoreText.setText(getResources().getString(R.string.more_app_by) + " " +listCategory.get(0).display_name);
                bindDataRelated();
            }
            else {
                tvMore.setVisibility(View.GONE);
                tvMoreText.setVisibility(View.GONE);
                lnMoreApp.setVisibility(View.GONE);
            }
        }
        // Button state is refreshed for every response, with or without categories.
        updateButtonStatus();

        // With screenshots, the adapter receives them and the spinner is hidden; without them, the
        // horizontal list is hidden.
        prbScreenShot.setVisibility(View.VISIBLE);
        if (result.data.screenshots != null && result.data.screenshots.size() > 0)
        {
            screenShotAdapter.addAll(result.data.screenshots);
            prbScreenShot.setVisibility(View.GONE);
        }
        else {
            rvScreenShots.setVisibility(View.GONE);
        }

    }
    /**
     * Binds only when both the success flag and the status code say success. Otherwise the server
     * message is shown as a toast, and the views keep their old contents without switching to the
     * error panel.
     */
    private void parserContentResult(GetContentInfoResult result) {
        if (result.success && result.statusCode == Configuration.REQUEST_SUCCESS) {
            bindContentDetail(result);
        } else {
            Utils.showToast(mFragmentActivity,result.message);
        }
    }

    /**
     * Fetches the signed-in user's own feedback for this item to preset the personal rating bar;
     * with no token it sets the bar to 0 and sends no request.
     */
    private void bindDataMyFeedBack() {
        String access_token = VGameApplication.access_token;
        CLog.d(TAG, "access_token bind data my feedback: " + access_token);
        if (access_token != null && !access_token.isEmpty()) {
            String url = APIConfig.getMyFeedBack(contentId);
            CLog.d(TAG, "Get all content url:" + url);
            // This request sends the token in the common header, while the content request passes
            // it to the URL builder.
            NetworkHelpers.get(mFragmentActivity, url,APIConfig.getCommonHeader(access_token), MyFeedbackResult.class, new NetworkHelpers.CUrlCallback<MyFeedbackResult>() {
                @Override
                public boolean onResponse(MyFeedbackResult result, MyFeedbackResult resultCache) {
                    CLog.d(TAG, "get my feedback response:" + result);
                    if (result != null) {
                        if (result.success && result.statusCode == Configuration.REQUEST_SUCCESS) {
                            if (result.data != null) {
                                // Each entry overwrites both the bar and prevRating, so with
                                // several entries the last one wins. prevRating is the value
                                // onEvent(PostCommentEvent) restores when a later rating post
                                // fails.
                                for (CommentInfo commentInfo : result.data) {
                                    String currentRating = commentInfo.rating;
                                    prevRating = Float.parseFloat(currentRating);
                                    // A setRating call made from code reaches the change listener
                                    // with fromUser false, so this preset does not post a
                                    // CommentEvent.
                                    rattingContent.setRating(prevRating);
                                }
                            }
                        } else if (result.statusCode == Configuration.REQUIRE_LOGIN_CODE) {
                            // A login-required status only shows a toast here; unlike the purchase
                            // and favourite paths, it does not open the login dialog.
                            Utils.showToast(mFragmentActivity,getResources().getString(R.string.requide_login));
                        }
                    } else if (resultCache != null) {
                        // The cached copy is handled exactly like a live response, including the
                        // login-required toast.
                        if (resultCache.success && resultCache.statusCode == Configuration.REQUEST_SUCCESS) {
                            if (resultCache.data != null) {
                                for (CommentInfo commentInfo : resultCache.data) {
                                    String currentRating = commentInfo.rating;
                                    prevRating = Float.parseFloat(currentRating);
                                    rattingContent.setRating(prevRating);

                                }
                            }
                        } else if (resultCache.statusCode == Configuration.REQUIRE_LOGIN_CODE) {
                            Utils.showToast(mFragmentActivity,getResources().getString(R.string.requide_login));
                        }
                    } else {
                        // With neither live nor cached data, only a connection toast is shown and
                        // the rating bar keeps its value.
                        Utils.showToast(mFragmentActivity,getResources().getString(R.string.error_connect));

                    }
                    return false;
                }
            }, mFragmentActivity);
        } else {
            rattingContent.setRating(0);
        }
    }

    /**
     * Last rating known to be saved for this user. It is set by the feedback load and by a
     * successful PostCommentEvent, and restored to the bar when a post fails.
     */
    private float prevRating = 0;


    /**
     * Recomputes the favourite button's look and the two option buttons from isFavorite,
     * packageName and currentPrice, then posts RefreshPriceEvent. It runs after every content bind
     * and after every successful favourite toggle.
     */
    private void updateButtonStatus() {
        btn_favorite.setCompoundDrawablePadding(10);
        CLog.d(TAG, "is favorite:" + isFavorite);
        if(mFragmentActivity!=null){
            btn_favorite.setTextColor(isFavorite ? mFragmentActivity.getResources().getColor(R.color.white) : mFragmentActivity.getResources().getColor(R.color.orange));

        }
        // A favourite item gets the "unfavorite" background and the pressed heart; a non-favourite
        // gets the opposite pair, and the text color above follows the same choice.
        btn_favorite.setBackgroundResource(isFavorite ? R.drawable.xml_bg_button_unfavorite:R.drawable.xml_bg_button_favorite);
        btn_favorite.setCompoundDrawablesWithIntrinsicBounds(isFavorite ? R.drawable.ic_favorite_pressed:R.drawable.ic_favorite, 0, 0, 0);
        // Replaces the listener set in Event with an equivalent one. It reads isFavorite at click
        // time, so 2 is sent when the item is already a favourite and 1 otherwise.
        btn_favorite.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                addOrRemoveFavorite(contentId, isFavorite ? 2:1);
            }
        });
        if (packageName != null && !packageName.isEmpty()) {
            // Installed means Configuration.getPackageInfo finds the package; a non-null result
            // sets the flag true.
            isInstalledApp = Configuration.getPackageInfo(mFragmentActivity, packageName) != null;
        }
        //set status button option
        if (isInstalledApp) {
            // Installed: option one becomes the uninstall button and option two the open button,
            // as dispatched by the shared listener in Event.
            btnOptionOne.setVisibility(View.VISIBLE);
            btnOptionTwo.setVisibility(View.VISIBLE);
            btnOptionOne.setEnabled(true);
            btnOptionOne.setText(mFragmentActivity.getString(R.string.unistall));
            btnOptionTwo.setText(mFragmentActivity.getString(R.string.open_app));

        } else {
            // Not installed: option one is INVISIBLE, so it is hidden but still takes its space in
            // the layout, and option two shows the price or the install label.
            btnOptionOne.setVisibility(View.INVISIBLE);
            btnOptionTwo.setVisibility(View.VISIBLE);
            if (currentPrice != -1) {
                // Example: 15000 formats in the US locale as "15,000", the comma becomes a dot,
                // and the result is "15.000" followed by the currency string. Every value other
                // than -1 takes this path, 0 included.
                btnOptionTwo.setText(NumberFormat.getInstance(Locale.US).format(currentPrice ).replace(",", ".")
                        + getResources().getString(R.string.money));
            } else {
                btnOptionTwo.setText(mFragmentActivity.getString(R.string.install_app));
            }
        }
        // Posted on every refresh so other subscribers can update their price display; this
        // fragment has no handler for it.
        EventBus.getDefault().post(new RefreshPriceEvent());
    }

    /**
     * Unlike updateButtonStatus, this treats both -1 and 0 as the install label. downloadApp calls
     * it with -1 to switch the button to the install text once a download starts.
     */
    private void setStatusButtonTwobyPrice(double currentPrice) {
        if (currentPrice != -1 && currentPrice != 0 ) {
            btnOptionTwo.setText(NumberFormat.getInstance(Locale.US).format(currentPrice ).replace(",", ".")
                    + getResources().getString(R.string.money));
        } else {
            btnOptionTwo.setText(mFragmentActivity.getString(R.string.install_app));
        }
    }


    private void bindDataRelated() {
        // Requests the first page of items in the first category; with per_page 3, at most the
        // three cards are filled. listCategory must be non-empty, which bindContentDetail checks
        // before calling.
        String url = APIConfig.getRelatedContend(page,per_page,listCategory.get(0).id,VGameApplication.access_token);
        CLog.d(TAG, "get related info url:" + url);
        NetworkHelpers.get(mFragmentActivity, url, RelatedResult.class, new NetworkHelpers.CUrlCallback<RelatedResult>() {
            @Override
            public boolean onResponse(RelatedResult result, RelatedResult resultCache) {
                CLog.d(TAG, "get related response:" + result);
                if (result != null) {
                    parserRelatedResult(result);
                } else if (resultCache != null) {
                    parserRelatedResult(resultCache);
                } else {
                    // With no data at all, the whole more-apps section is hidden.
                    lnMoreApp.setVisibility(View.GONE);
                }
                return false;
            }
        }, mFragmentActivity);
    }


    /**
     * Rebuilds listRelated and fills the cards in index order. A card is made visible only when
     * its index exists, so with two items the third card keeps the visibility it already had.
     */
    private void parserRelatedResult(RelatedResult result) {
        // A response without the success flag or without data changes nothing in the section.
        if (result.success && result.data != null) {
            RelatedData relatedData = result.data;
            listRelated = new ArrayList<>();
            // An empty page hides the whole section rather than showing empty cards.
            if (relatedData.items.size() == 0) {
                lnMoreApp.setVisibility(View.GONE);
            } else {
                prbLoading.setVisibility(View.GONE);
                // Copies id, name, logos and rating into new objects; items beyond the third stay
                // in the list but are never shown.
                for (RelatedInfo relatedInfo : relatedData.items) {
                    RelatedInfo info = new RelatedInfo();
                    info.id = relatedInfo.id;
                    info.name = relatedInfo.name;
                    info.logos = relatedInfo.logos;
                    info.rating = relatedInfo.rating;
                    listRelated.add(info);
                }
                if (listRelated.size() >= 1) {
                    cardMore1.setVisibility(View.VISIBLE);
                    moreAppsName1.setText(listRelated.get(0).name);
                    if (listRelated.get(0).logos != null && !listRelated.get(0).logos.isEmpty()) {
                        Picasso.with(mFragmentActivity).load(listRelated.get(0).logos).placeholder(R.drawable.ic_loading).into(moreAppsIcon1);
                    }
                    moreAppsratingBar1.setRating(listRelated.get(0).rating);
                }
                if (listRelated.size() >= 2) {
                    moreAppsName2.setText(listRelated.get(1).name);
                    cardMore2.setVisibility(View.VISIBLE);
                    if (listRelated.get(1).logos != null && !listRelated.get(1).logos.isEmpty()) {
                        Picasso.with(mFragmentActivity).load(listRelated.get(1).logos).placeholder(R.drawable.ic_loading).into(moreAppsIcon2);
                    }
                    moreAppsratingBar2.setRating(listRelated.get(1).rating);
                }
                if (listRelated.size() >= 3) {
                    moreAppsName3.setText(listRelated.get(2).name);
                    cardMore3.setVisibility(View.VISIBLE);
                    if (listRelated.get(2).logos != null && !listRelated.get(2).logos.isEmpty()) {
                        Picasso.with(mFragmentActivity).load(listRelated.get(2).logos).placeholder(R.drawable.ic_loading).into(moreAppsIcon3);
                    }
                    moreAppsratingBar3.setRating(listRelated.get(2).rating);

                }

            }
        }
    }

    /**
     * Starts the installed app through the package manager's launch intent for packageName.
     */
    private void openApp(String packageName) {
        CLog.d(TAG, "packagename:" + packageName);
        Intent i = mFragmentActivity.getPackageManager().getLaunchIntentForPackage(packageName);
        // A package with no launcher activity has no launch intent, and nothing is opened.
        if (i == null) {
            return;
        }
        // The launcher category is added before starting the activity, so the intent carries the
        // category a home-screen launch would have.
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        mFragmentActivity.startActivity(i);
    }

    /**
     * Hands the uninstall to the system through ACTION_DELETE with a package: URI, then finishes
     * the host activity at once, without waiting for the user's choice.
     */
    private void uninstallApp(String packageName) {
        Uri packageURI = Uri.parse("package:" + packageName);
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
        startActivity(uninstallIntent);
        mFragmentActivity.finish();
    }


    /**
     * Only looks up views and sets up the screenshot list, notification manager, download progress
     * bar and retry handler; Event attaches all the other listeners afterwards.
     */
    private void InitUI(View view) {


        //detail app
        tvAppName = (TextView) view.findViewById(R.id.tvAppName);
        tvAppName.setSelected(true);
        tvDeveloperName = (TextView) view.findViewById(R.id.tvDeveloperName);
        tvDeveloperName.setSelected(true);
        tvAppVersion = (TextView) view.findViewById(R.id.tvAppVersion);
        img_appicon = (ImageView) view.findViewById(R.id.img_appicon);
        slideimage = (LinearLayout) view.findViewById(R.id.slideimage);
        tvShare = (TextView) view.findViewById(R.id.tvShare);
        tvDownload = (TextView) view.findViewById(R.id.tvDownload);
        tvFavorite = (TextView) view.findViewById(R.id.tvFavorite);
        tvDescription = (TextView) view.findViewById(R.id.tvDescription);
        btnOptionOne = (Button) view.findViewById(R.id.btnOptionOne);
        btnOptionTwo = (Button) view.findViewById(R.id.btnOptionTwo);
        tvAppSize = (TextView) view.findViewById(R.id.tvAppSize);
        ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
        rattingContent = (RatingBar) view.findViewById(R.id.rattingContent);
        //moreapp
        moreAppsratingBar1 = (RatingBar) view.findViewById(R.id.moreAppsratingBar1);
        moreAppsratingBar2 = (RatingBar) view.findViewById(R.id.moreAppsratingBar2);
        moreAppsratingBar3 = (RatingBar) view.findViewById(R.id.moreAppsratingBar3);
        tvRating_count = (TextView) view.findViewById(R.id.tvRating_count);
        moreAppsIcon1 = (ImageView) view.findViewById(R.id.moreAppsIcon1);
        moreAppsIcon2 = (ImageView) view.findViewById(R.id.moreAppsIcon2);
        moreAppsIcon3 = (ImageView) view.findViewById(R.id.moreAppsIcon3);
        moreAppsName1 = (TextView) view.findViewById(R.id.moreAppsName1);
        moreAppsName2 = (TextView) view.findViewById(R.id.moreAppsName2);
        moreAppsName3 = (TextView) view.findViewById(R.id.moreAppsName3);
        tvMore = (TextView) view.findViewById(R.id.tvMore);
        lnMoreApp = (RelativeLayout) view.findViewById(R.id.lnMoreApp);
        cardMore1 = (FrameLayout) view.findViewById(R.id.cardMore1);
        cardMore2 = (FrameLayout) view.findViewById(R.id.cardMore2);
        cardMore3 = (FrameLayout) view.findViewById(R.id.cardMore3);
        tvMoreText = (TextView) view.findViewById(R.id.tvMoreText);
        btn_share = (Button) view.findViewById(R.id.btn_share);
        btn_favorite = (Button) view.findViewById(R.id.btn_favorite);
        prbLoading = (ProgressBar) view.findViewById(R.id.prbLoading);
        rvScreenShots = (RecyclerView) view.findViewById(R.id.rvScreenShots);
        prbScreenShot = (ProgressBar) view.findViewById(R.id.prbScreenShot);
        // Screenshots scroll horizontally in one row.
        LinearLayoutManager manager = new LinearLayoutManager(mFragmentActivity);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvScreenShots.setLayoutManager(manager);
        notificationManager = (NotificationManager) mFragmentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        screenShotAdapter = new ScreenShotAdapter(mFragmentActivity, lstScreenShot);
        rvScreenShots.setAdapter(screenShotAdapter);
        rvScreenShots.setItemAnimator(new DefaultItemAnimator());
        // Tells the RecyclerView that its own size does not depend on the adapter's content, so
        // changes in the data do not trigger a relayout of the list itself.
        rvScreenShots.setHasFixedSize(true);

        // downloading and option button
        linearDownload = (LinearLayout) view.findViewById(R.id.linearDownload);
        linearOptionButton = (LinearLayout) view.findViewById(R.id.linearOptionButton);
        number_progress_bar = (NumberProgressBar) view.findViewById(R.id.number_progress_bar);
        // The progress range is 0 to 100, matching the percentage that UpdateDownloadEvent
        // carries.
        number_progress_bar.setProgress(0);
        number_progress_bar.setMax(100);
        // The strip starts hidden and the option buttons visible; onResume repeats this reset on
        // every return.
        linearDownload.setVisibility(View.GONE);
        linearOptionButton.setVisibility(View.VISIBLE);
        lnsentEmail = (LinearLayout) view.findViewById(R.id.lnsendEmail);
        lnvisitWebsite = (LinearLayout) view.findViewById(R.id.lnvisitWebsite);
        btnCancelDownload =(ImageButton) view.findViewById(R.id.btnCancelDownload);
        txtsendemail = (TextView) view.findViewById(R.id.txtsendemail);
        txtvisitwebsite = (TextView) view.findViewById(R.id.txtvisitwebsite);
        lnQrcode = (LinearLayout) view.findViewById(R.id.lnQrcode);

        //error
        main = (RelativeLayout) view.findViewById(R.id.main);
        error = (RelativeLayout) view.findViewById(R.id.error);

        // The error panel's retry button text and listener are set once here; the listener goes
        // back through bindViews, which checks the id again.
        errorView = (ErrorView) view.findViewById(R.id.error_view);
        errorView.setRetryButtonText(R.string.retry);
        errorView.setOnRetryListener(new RetryListener() {
            @Override
            public void onRetry() {
                // Retry.
                main.setVisibility(View.VISIBLE);
                error.setVisibility(View.GONE);
                bindViews();
            }
        });
    }


    /**
     * Asks the server to buy or unlock the item. On success it confirms with a dialog whose OK
     * button starts the download using the URL from the response.
     */
    private void getDownloadAppUrl(int content_id) {
        String url = APIConfig.getBuyContentUrl(content_id);
        CLog.d(TAG, "buy content url:" + url);
        VGameApplication.getInstance();
        String access_token = VGameApplication.access_token;
        CLog.d(TAG, "access_token buy: " + access_token);
        // The token is trimmed before it goes into the header; a null or empty token opens the
        // login dialog instead.
        if (access_token != null && !access_token.isEmpty()) {
            CUrl.get(mFragmentActivity, url, APIConfig.getCommonHeader(access_token.trim()), CommonModel.class, new CUrl.CUrlCallback<CommonModel>() {
                @Override
                public void onResponse(final CommonModel result) {
                    // The user may have left the screen before the answer.
                    if (!isAdded()) {
                        return;
                    }
                    // A null result ends silently, with no toast and no dialog.
                    if (result != null) {
                        CLog.d(TAG, "result download: " + result);
                        // Success needs both status code 200 and the success flag; 401 opens the
                        // login dialog, and any other outcome shows the server message.
                        if (result.statusCode == 200 && result.success) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mFragmentActivity);
                            builder.setMessage(getString(R.string.buy_sucess));
                            // Not cancellable, so leaving the dialog means pressing OK, which
                            // starts the download.
                            builder.setCancelable(false);
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    downloadApp(result.data.download_url);
                                }
                            });
                            builder.show();
                        } else if (result.statusCode == 401) {
                            showLoginDialog(getResources().getString(R.string.requide_login));
                        }else{
                            Utils.showToast(mFragmentActivity,result.message);
                        }
                    }
                }
            });
        } else {
            showLoginDialog(getResources().getString(R.string.nologin));
        }
    }

    /**
     * Routes a tap on the buy/install button according to price, after checking that a token
     * exists; without one, it shows the login dialog.
     */
    private void buyApp(final int contentId, double price) {
        VGameApplication.getInstance();
        String access_token = VGameApplication.access_token;
        if (access_token != null && !access_token.isEmpty()) {
            AlertDialog.Builder dBuilder = new AlertDialog.Builder(mFragmentActivity);
            dBuilder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getDownloadAppUrl(contentId);
                }
            });

            dBuilder.setCancelable(true);

            dBuilder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // Price 0 asks for confirmation with the free-download message before requesting the
            // download URL.
            if (price == 0) {
                dBuilder.setMessage(mFragmentActivity.getResources().getString(R.string.download_app_free));
                dBuilder.show();
            }else if (price != -1){
                // The dialog text formats the field currentPrice, which the only caller passes in
                // as price, so the two hold the same value here.
                String priceapp = NumberFormat.getInstance(Locale.US).format(currentPrice ).replace(",", ".");
                dBuilder.setMessage(mFragmentActivity.getResources().getString(R.string.download_app_price,tvAppName.getText().toString().trim(),priceapp));
                dBuilder.show();

            }else{
                // A price of -1 skips the confirmation and goes straight to the purchase request.
                getDownloadAppUrl(contentId);
            }

        } else {
            showLoginDialog(mFragmentActivity.getResources().getString(R.string.nologin));
        }

    }

    /**
     * Starts MyDownloadService with the URL, item id, title and a MyDownloadReceiver. The intent
     * is kept in downloadServiceIntent so the cancel button can stop the service.
     */
    private void downloadApp(String download_url) {
        // Switches option two to the install label as soon as the download begins.
        setStatusButtonTwobyPrice(-1);
        downloadServiceIntent = new Intent(mFragmentActivity, MyDownloadService.class);
        CLog.d(TAG, "download url:" + download_url);
        downloadServiceIntent.putExtra("download_url", download_url);
        downloadServiceIntent.putExtra("content_id", contentId);
        // new Handler() binds to the calling thread's Looper; here that is the main thread,
        // because the call comes from a dialog button click.
        downloadServiceIntent.putExtra("receiver",new MyDownloadReceiver(mFragmentActivity,new Handler()));
        downloadServiceIntent.putExtra("content_title", contentTitle);
        mFragmentActivity.startService(downloadServiceIntent);
    }



    /**
     * Sends the favourite change for this item; type 1 or 2 is chosen by the callers from
     * isFavorite. Without a token, it shows the favourite-specific login dialog and sends nothing.
     */
    private void addOrRemoveFavorite(int contentId, int type) {
        String url = APIConfig.getAddOrRemoveFavoriteUrl(contentId, type);
        CLog.d(TAG, "add or remove favorite url:" + url);
        String access_token = VGameApplication.access_token;
        if (access_token != null && !access_token.isEmpty()) {
            CUrl.get(mFragmentActivity, url, APIConfig.getCommonHeader(access_token),CommonModel.class, new CUrl.CUrlCallback<CommonModel>() {
                @Override
                public void onResponse(CommonModel result) {

                    CLog.d(TAG, "favorite result:" + result);
                    // The user may have left the screen before the answer.
                    if (!isAdded()) {
                        return;
                    }
                    // On success, the local flag is flipped instead of reloading the item, the
                    // buttons are redrawn, the count is taken from the response, and
                    // FavoriteListReloadEvent is posted for other subscribers.
                    if (result != null && result.success) {
                        isFavorite = !isFavorite;
                        updateButtonStatus();
                        tvFavorite.setText(""+result.data.favorite_count);
                        Utils.showToast(mFragmentActivity,result.message);
                        EventBus.getDefault().post(new FavoriteListReloadEvent());
                    } else if (result != null && result.statusCode == Configuration.REQUIRE_LOGIN_CODE) {
                        showLoginDialog(mFragmentActivity.getResources().getString(R.string.requide_login));
                    }
                }
            });
        } else {
            showLoginDialog(mFragmentActivity.getResources().getString(R.string.login_favorite));
        }
    }

    /**
     * Shows a cancellable dialog whose login button hands over to the host activity's
     * handleRelogin. The cast requires the host to be a BaseActivity.
     */
    public void showLoginDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mFragmentActivity);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.login,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int which) {
                ((BaseActivity) mFragmentActivity).handleRelogin();
            }
        });
        builder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();

    }

    /**
     * Shows download progress for this item. The body runs through runOnUiThread because it
     * changes views, whatever thread posted the event.
     */
    public void onEvent(final UpdateDownloadEvent event){
        if (mFragmentActivity != null) {
            mFragmentActivity .runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (event.contentId == contentId){
                        // For this item, progress from 0 to 99 shows the bar; for example, 45 sets
                        // it to 45 of 100. Progress 100 or -1 ends the display and brings the
                        // option buttons back.
                        if (event.progress < 100 && event.progress != -1) {
                            linearDownload.setVisibility(View.VISIBLE);
                            linearOptionButton.setVisibility(View.GONE);
                            number_progress_bar.setProgress(event.progress);
                        }else{
                            CLog.d(TAG, "download complete");
                            linearDownload.setVisibility(View.GONE);
                            linearOptionButton.setVisibility(View.VISIBLE);
                        }

                    }else{
                        // An event for a different item also hides the strip and shows the buttons
                        // for this screen.
                        linearDownload.setVisibility(View.GONE);
                        linearOptionButton.setVisibility(View.VISIBLE);
                    }
                }
            });

        }
    }

    /**
     * Attaches every click and rating listener and must run after InitUI. Most handlers read
     * fields filled by the content and related callbacks, so a tap before those arrive uses the
     * default values.
     */
    private void Event(){
        btnCancelDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CLog.d(TAG,"(on cancel download)");
                // Without a started download, an intent for the same service class is built, so
                // stopService still targets MyDownloadService.
                if(downloadServiceIntent == null){
                    downloadServiceIntent = new Intent(mFragmentActivity, MyDownloadService.class);
                }
                if(mFragmentActivity!=null){
                mFragmentActivity.stopService(downloadServiceIntent);
                }
            }
        });

        View.OnClickListener mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener serves both option buttons and dispatches on the view id. Option
                // one acts only when the app is installed (uninstall); option two opens the app
                // when installed and starts buyApp otherwise.
                if (v.getId() == R.id.btnOptionOne) {
                    if (isInstalledApp) {
                        if (packageName != null && !packageName.isEmpty())
                            uninstallApp(packageName);
                    }
                } else if (v.getId() == R.id.btnOptionTwo) {
                    if (isInstalledApp) {
                        if (packageName != null && !packageName.isEmpty())
                            openApp(packageName);
                    } else {
                        // An id of 0 means no item was loaded, so there is nothing to buy.
                        if (contentId != 0)
                            buyApp(contentId,currentPrice);
                    }
                }

            }
        };

        btn_favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addOrRemoveFavorite(contentId, isFavorite ? 2:1);
            }
        });

        btnOptionOne.setOnClickListener(mOnClickListener);
        btnOptionTwo.setOnClickListener(mOnClickListener);


        // Handles taps on the user's personal rating bar, as opposed to the average bar that
        // ratingBar shows.
        rattingContent.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                CLog.d(TAG, "rating: " + rating + ": prev rating:" + prevRating + "from User:" + fromUser);


                // Only user input is handled, so the setRating calls made elsewhere in this class
                // do not post new ratings.
                if (fromUser) {

                    access_token = VGameApplication.access_token;
                    if (access_token != null && !access_token.isEmpty()) {
                        // This fragment only posts the new rating; it updates its bars when a
                        // PostCommentEvent arrives.
                        EventBus.getDefault().post(new CommentEvent(rating));

                    } else {
                        // Without a token, the tapped value is not kept: both dialog buttons reset
                        // the bar to 0, and the login button also starts the relogin flow.
                        AlertDialog.Builder builder = new AlertDialog.Builder(mFragmentActivity);
                        builder.setTitle(R.string.nologin);
                        builder.setMessage(R.string.YouNeedToLoginToComment);
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                rattingContent.setRating(0);
                                dialog.dismiss();
                            }
                        });
                        builder.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                rattingContent.setRating(0);
                                ((BaseActivity) mFragmentActivity).handleRelogin();
                            }
                        });

                        builder.show();
                    }
                }

            }
        });

        lnvisitWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent;
                // A null or empty website falls back to the portal address, as the label does.
                if (website != null && !website.isEmpty())
                    intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(website));
                else
                    intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://portal.example"));
                startActivity(intent);
            }
        });
        lnsentEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Builds an email intent addressed to the item's contact, with the app name as the
                // subject.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setData(Uri.parse("mailto:"));
                intent.setType("message/rfc822");
                // Only null switches to the fixed contact address; an empty string is passed
                // through as the recipient.
                if (email != null)
                    intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});
                else
                    intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"contact@portal.example"});

                intent.putExtra(Intent.EXTRA_SUBJECT, tvAppName.getText().toString());
                // Opened through a chooser; when no activity can handle it,
                // ActivityNotFoundException is caught and a toast is shown instead.
                try {
                    startActivity(Intent.createChooser(intent, getResources().getString(R.string.sendemail)));
                    CLog.i("Finished sending email...", "");
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(mContext, "There is no email client installed.", Toast.LENGTH_LONG).show();
                }
            }
        });
        // tvMore becomes visible only after a response with at least one category, and its handler
        // opens the list for that first category.
        tvMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, MoreAppActivity.class);
                intent.putExtra("MOREAPPS",listCategory.get(0).display_name);
                intent.putExtra("CATEGORY",listCategory.get(0).id);
                startActivity(intent);
            }
        });
        cardMore1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each card opens the detail activity for the related item at its own index in
                // listRelated, started in a new task.
                Intent intent = new Intent(mContext, DetailAppItalledActivity.class);
                Bundle bundle = DetailAppItalledActivity.getNewInstanceBundle(listRelated.get(0).id);
                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        });
        cardMore2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, DetailAppItalledActivity.class);
                Bundle bundle = DetailAppItalledActivity.getNewInstanceBundle(listRelated.get(1).id);
                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        });
        cardMore3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, DetailAppItalledActivity.class);
                Bundle bundle = DetailAppItalledActivity.getNewInstanceBundle(listRelated.get(2).id);
                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        });
        btn_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares a plain-text link for this id with the item name as the subject and the
                // chooser title; the result comes back under SHARE_REQUEST_CODE.
                Intent shareintent = new Intent();
                shareintent.setAction(Intent.ACTION_SEND);
                shareintent.putExtra(Intent.EXTRA_SUBJECT, contentTitle);
                shareintent.putExtra(Intent.EXTRA_TEXT, APIConfig.urlShare(contentId));
                shareintent.setType("text/plain");
                startActivityForResult(Intent.createChooser(shareintent,contentTitle), SHARE_REQUEST_CODE);
            }
        });

        lnQrcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the id and the QR link stored by the last content bind.
                Intent intent = new Intent(mContext,QRCodeActivity.class);
                intent.putExtra(KEY_CONTENT_ID,contentId);
                intent.putExtra(KEY_QR_CODE,qrCode);
                startActivity(intent);
            }
        });


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Both branches show the same success toast when the result is RESULT_OK. RESULT_OK is the
        // static Activity constant, reached here through the instance.
        switch (requestCode) {
            case SHARE_REQUEST_CODE:
                if (resultCode == getActivity().RESULT_OK) {
                    Utils.showToast(getActivity(), getString(R.string.share_success));
                }
                break;
            default:
                if (resultCode == getActivity().RESULT_OK) {
                    Utils.showToast(getActivity(), getString(R.string.share_success));
                }
        }


    }



    /**
     * Handles the outcome of a rating post. On success with data, it updates the count, the
     * average bar and the user's bar, and saves the new value in prevRating. Success without data
     * changes nothing. On failure, the user's bar goes back to prevRating; for example, 4 stars
     * tapped over a saved 3 return to 3.
     */
    public void onEvent(final PostCommentEvent event) {
        CLog.d(TAG, "event rating:" + event.isSuccess);
        if (event.isSuccess) {
            if (event.result != null) {
                tvRating_count.setText("(" + event.result.rating_count + ")");
                ratingBar.setRating((float) event.result.rating);
                rattingContent.setRating((float) event.result.currentRating);
                prevRating = (float) event.result.currentRating;
            }

        } else {
            rattingContent.setRating(prevRating);
        }


    }

    @Override
    public void onPause() {
        // Unregisters before super.onPause, matching the register in onResume, so no EventBus
        // events reach the fragment while it is paused.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

}
