/*
 * Shows the home screen of games: a slider of promoted items on top and a paged RecyclerView of
 * content below, both filled by NetworkHelpers requests that fall back to a cached result when the
 * fresh one is null. onCreateView builds the views and loads the slider once, while every onResume
 * reloads page 1 of the list. Scrolling to the end appends later pages, guarded by isLoadingMore
 * and by the pageCount/currentPage pair taken from the server's meta data. While attached, the
 * fragment is registered with EventBus and reloads page 1 on login and logout events. When page 1
 * yields nothing, the main layout is swapped for an ErrorView whose retry button restarts the
 * load.
 */
package vn.tordarix.vgame.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.pnikosis.materialishprogress.ProgressWheel;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import tr.xip.errorview.ErrorView;
import tr.xip.errorview.RetryListener;

import vn.tordarix.vgame.R;
import vn.tordarix.vgame.activity.BaseActivity;
import vn.tordarix.vgame.activity.DetailAppItalledActivity;
import vn.tordarix.vgame.activity.VGameApplication;
import vn.tordarix.vgame.adapter.HomeAdapter;
import vn.tordarix.vgame.configuration.APIConfig;
import vn.tordarix.vgame.configuration.Configuration;
import vn.tordarix.vgame.event.LoadAdsSuccessEvent;
import vn.tordarix.vgame.event.LoadingSuccessEvent;
import vn.tordarix.vgame.event.LoginSuccessEvent;
import vn.tordarix.vgame.event.LogoutEvent;
import vn.tordarix.vgame.helpers.Utils;
import vn.tordarix.vgame.logcat.CLog;
import vn.tordarix.vgame.models.Ads;
import vn.tordarix.vgame.models.AdsResult;
import vn.tordarix.vgame.models.Content;
import vn.tordarix.vgame.models.GetContentResult;
import vn.tordarix.vgame.network.NetworkHelpers;

public class HomeFragment extends BaseFragment implements BaseSliderView.OnSliderClickListener {

    private static final String TAG = HomeFragment.class.getSimpleName();


    /**
     * Key under which getNewInstance stores the tab position in the arguments bundle.
     */
    private static final String KEY_POSITION = "position";

   /**
    * Bundle keys for slider data: parseAds writes name, type and content_id, and onSliderClick
    * reads type, content_id and link back.
    */
   private static final String KEY_NAME = "name";
    private static final String KEY_TYPE = "type";
    private static final String KEY_CONTENT_ID = "content_id";
    private static final String KEY_IMAGE = "image";
    private static final String KEY_LINK = "link";

    /**
     * Caps how many items of each loaded page are copied into listAppAds; a page of 20 items adds
     * only its first 5.
     */
    private static final int NUMBER_APP_DISPLAY = 5;
    /**
     * Passed to the slider's setDuration as the time in milliseconds between slides.
     */
    private static final long SLIDE_DELAY = 5000; //5 second
    private int currentPos;
    private RecyclerView rvListApp;
    private HomeAdapter homeAdapter;
    private boolean isLoading = false;
    private boolean isLoadingMore = false;
    private boolean isAds = false;
    private SliderLayout mSlider;
    private ProgressWheel prbLoading;
    private ArrayList<Content> lstApp;
    private ArrayList<Content> listAppAds;


    /**
     * Total pages and last loaded page, both copied from the response meta data in
     * parseContentResult; the scroll listener loads more only while currentPage is below
     * pageCount.
     */
    private int pageCount;
    private int currentPage;
    private RelativeLayout main;
    private RelativeLayout error;
    private ErrorView errorView;

    /**
     * Set when a load ends on the error view and cleared when items arrive; onResume uses it to
     * choose between main and error.
     */
    private boolean isError = false;


    public static Fragment getNewInstance(int position) {
        Fragment fragment = new HomeFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_POSITION, position);
        fragment.setArguments(bundle);
        return fragment;
    }

    HashMap<String, String> url_maps;
    private ArrayList listContent;
    private GetContentResult resultCache;
    private boolean isLogin = false;


    /**
     * Uses the child fragment manager, so the new fragment sits inside this fragment's own view
     * container and its lifecycle follows this fragment's.
     */
    private void replaceFragment(Fragment fragment, int containerId, String tag) {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(containerId, fragment, tag);
        ft.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        // initUI must run first, because the ad callback adds slides to mSlider, which initUI
        // looks up.
        initUI(rootView);
        LoadAds();
        return rootView;
    }

    @Override
    public void onResume() {

        super.onResume();

        // Page 1 is requested on every resume with isContinue false, so the list is cleared and
        // rebuilt rather than appended to.
        initData(1, false);

        // The views follow isError as it stands at this moment; the load callbacks switch them
        // again whenever they change it.
        if (isError) {
            main.setVisibility(View.GONE);
            error.setVisibility(View.VISIBLE);
        } else {
            main.setVisibility(View.VISIBLE);
            error.setVisibility(View.GONE);
        }
    }

    private void LoadAds() {

        String url = APIConfig.getAdsUrl(0);
        CLog.d(TAG, "url ads: " + url);
        NetworkHelpers.get(mContext, url, AdsResult.class, new NetworkHelpers.CUrlCallback<AdsResult>() {


            @Override
            public boolean onResponse(AdsResult result, AdsResult resultCache) {


                // A fresh result wins; the cached copy is used only when the fresh one is null,
                // and a toast appears when neither exists.
                if (result != null) {
                    parseAds(result);
                } else {

                    if (resultCache != null) {
                        parseAds(resultCache);
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.error_connect));
                    }
                }
                return false;
            }
        }, getActivity());


    }

    private void parseAds(AdsResult result) {


        // Slides are added only for a successful response with the expected status code and a
        // non-empty item list; anything else leaves the slider unchanged.
        if (result.success && result.statusCode == Configuration.REQUEST_SUCCESS) {

            CLog.d(TAG, "ads result " + result.data.items);
            if (result.data.items != null && result.data.items.size() > 0) {

                CLog.d(TAG, "ads result size: " + result.data.items.size());
                for (int i = 0; i < result.data.items.size(); i++) {

                    CLog.d(TAG, "(content ads):" + result.data.items.get(i));
                    String name = result.data.items.get(i).name;

                    String image = result.data.items.get(i).image;

                    // Each item becomes one text slide whose bundle carries its name, type and
                    // content_id, which onSliderClick reads back when the slide is tapped.
                    TextSliderView textSliderView = new TextSliderView(mFragmentActivity);
                    textSliderView
                            .description(name)
                            .image(image)
                            .setScaleType(BaseSliderView.ScaleType.FitCenterCrop)
                            .bundle(new Bundle())
                            .setOnSliderClickListener(this);

                    //add your extra information
                    textSliderView.getBundle()
                            .putString(KEY_NAME, name);

                    textSliderView.getBundle()
                            .putInt(KEY_TYPE, Ads.CONTENT_TYPE);

                    textSliderView.getBundle()
                            .putInt(KEY_CONTENT_ID, result.data.items.get(i).content_id);

                    mSlider.addSlider(textSliderView);
                }


            }

        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registering in onAttach and unregistering in onDetach keeps the onEvent handlers live
        // only while the fragment is attached; EventBus matches them by the onEvent method name
        // and the event's type.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }


    /**
     * Only logs; no other work is done when this event arrives.
     */
    public void onEvent(LoadAdsSuccessEvent ev) {

        CLog.d(TAG, "(on load ads success)");
    }

    private void bindAdsWithContent() {

    }

    private void bindAds() {

        try {
            Random rand = new Random();
            // nextInt(100) returns 0 to 99, so randomNumber lies between 1 and 100 inclusive; here
            // it is only logged next to probality.
            int randomNumber = rand.nextInt(100) + 1;

            CLog.d(TAG, "random number:" + randomNumber + ": probality:" + VGameApplication.getInstance().probality);

            isAds = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Receives the event that initData posts after page 1 loads; the handler body is empty.
     */
    public void onEvent(LoadingSuccessEvent evt) {
    }

    private void initData(final int page, final boolean isContinue) {

        prbLoading.setVisibility(View.VISIBLE);
        String access_token = VGameApplication.getInstance().access_token;

        // isLoading is cleared when a request starts and set again in the callback once a
        // response, fresh or cached, arrives.
        isLoading = false;

        String url = APIConfig.getListContentUrl(0, page, Configuration.GAME_TYPE, "", 1, access_token);
        CLog.d(TAG, "get list app url:" + url);

        NetworkHelpers.get(mFragmentActivity, url, GetContentResult.class, new NetworkHelpers.CUrlCallback<GetContentResult>() {
            @Override
            public boolean onResponse(GetContentResult result, GetContentResult resultCache) {

                CLog.d(TAG, "get list app response:" + result + " " + resultCache);

                prbLoading.setVisibility(View.GONE);

                isLoading = true;
                // Clearing isLoadingMore lets the scroll listener ask for the next page again.
                isLoadingMore = false;

                if (result != null) {

                    // A first or reloaded page replaces the list, while a continued page
                    // (isContinue true) is appended after the items already shown.
                    if (!isContinue) homeAdapter.clear();
                    parseContentResult(result, false);

                    if (page == 1)
                         EventBus.getDefault().post(new LoadingSuccessEvent());



                } else {

                    if (resultCache != null) {
                        if (!isContinue) homeAdapter.clear();
                        // The cached result is parsed with isCache true, so an empty cached list
                        // does not switch to the error view.
                        parseContentResult(resultCache, true);

                        if (page == 1)
                            EventBus.getDefault().post(new LoadingSuccessEvent());

                    } else {
                        // With neither fresh nor cached data, a failed later page only shows a
                        // toast and keeps the items on screen, while a failed page 1 replaces the
                        // list with the error view.
                        if (page != 1) {
                            Utils.showToast(mFragmentActivity, getString(R.string.error_connect));
                        } else {
                            main.setVisibility(View.GONE);
                            error.setVisibility(View.VISIBLE);
                            isError = true;
                            errorView.setOnRetryListener(new RetryListener() {
                                @Override
                                public void onRetry() {


                                    // Retry starts over from page 1 and clears the list, restoring
                                    // the main layout before the request goes out.
                                    currentPage = 1;
                                    main.setVisibility(View.VISIBLE);
                                    error.setVisibility(View.GONE);
                                    initData(currentPage, false);
                                }
                            });
                        }
                    }
                }
                return false;
            }
        }, mFragmentActivity);
    }

    private void parseContentResult(GetContentResult result, boolean isCache) {
        // Only a successful response with the expected status code is parsed here; any other
        // response goes to the else branch below.
        if (result.success && result.statusCode == Configuration.REQUEST_SUCCESS) {

            if (result.data.items != null && result.data.items.size() > 0) {

                ArrayList<Content> lstContentResult = result.data.items;

                for (int i = 0; i < lstContentResult.size(); i++) {

                    Content content = lstContentResult.get(i);
                    // Items with a non-zero content_id get it copied into id, so id can be used
                    // for both kinds of item; a content_id of 0 leaves id as it came.
                    if (content.content_id != 0) {
                        content.id = content.content_id;
                    }
                    lstContentResult.set(i, content);

                }

                homeAdapter.addAll(lstContentResult);
                isError = false;

                // Takes at most NUMBER_APP_DISPLAY items from this page; listAppAds is not cleared
                // here, so it grows by up to five per page loaded.
                for (int i = 0; i < lstContentResult.size() && i < NUMBER_APP_DISPLAY; i++) {
                    listAppAds.add(lstContentResult.get(i));
                }

            } else {
                // An empty list from the network shows a no-data error view with its own retry,
                // whereas an empty cached list changes nothing on screen.
                if (isCache == false) {
                    main.setVisibility(View.GONE);
                    error.setVisibility(View.VISIBLE);
                    errorView.setErrorSubtitle(getResources().getString(R.string.nodata));
                    errorView.setErrorImageResource(R.drawable.ic_empty_1);
                    errorView.setOnRetryListener(new RetryListener() {
                        @Override
                        public void onRetry() {

                            currentPage = 1;

                            main.setVisibility(View.VISIBLE);
                            error.setVisibility(View.GONE);
                            initData(currentPage, false);
                        }
                    });
                    isError = true;
                }
            }

            // The meta data is read even when the item list is empty; for example pageCount 3 with
            // currentPage 1 lets the scroll listener later ask for page 2.
            pageCount = result.data._meta.pageCount;
            currentPage = result.data._meta.currentPage;

        } else {

            // A REQUIRE_LOGIN_CODE response clears the stored login data, posts a logout and
            // reloads page 1; this fragment also receives that LogoutEvent through its own onEvent
            // handler, which requests page 1 as well.
            if (result.statusCode == Configuration.REQUIRE_LOGIN_CODE) {
                ((BaseActivity) mFragmentActivity).clearData();
                EventBus.getDefault().post(new LogoutEvent());
                initData(1, false);
            }
        }
    }

    private void initUI(View view) {
        mSlider = (SliderLayout) view.findViewById(R.id.slider);
        rvListApp = (RecyclerView) view.findViewById(R.id.rvListApp);

        prbLoading = (ProgressWheel) view.findViewById(R.id.prbLoading);

        lstApp = new ArrayList<>();
        listAppAds = new ArrayList<>();
        listContent = new ArrayList<>();

        isAds = false;

        // The adapter is built over listContent, and within this class the shown list changes only
        // through homeAdapter's clear and addAll.
        homeAdapter = new HomeAdapter(mFragmentActivity, listContent);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mFragmentActivity);
        rvListApp.setLayoutManager(linearLayoutManager);
        rvListApp.setAdapter(homeAdapter);
        rvListApp.setItemAnimator(new DefaultItemAnimator());

        error = (RelativeLayout) view.findViewById(R.id.error);
        main = (RelativeLayout) view.findViewById(R.id.main);
        errorView = (ErrorView) view.findViewById(R.id.error_view);
        errorView.setRetryButtonText(R.string.retry);

        mSlider.setPresetTransformer(SliderLayout.Transformer.Accordion);
        mSlider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
        mSlider.setCustomAnimation(new DescriptionAnimation());
        mSlider.setDuration(SLIDE_DELAY);

        // Loads the next page when the list reaches its end; with currentPage 2 and pageCount 3 it
        // asks for page 3, after which currentPage becomes 3 and further scrolling requests
        // nothing.
        rvListApp.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);


                if (Configuration.isReadyForPullEnd(recyclerView)) {
                    // isLoadingMore is set before the request so that repeated scroll callbacks
                    // during one load do not start more requests; the response callback clears it.
                    if (currentPage < pageCount && !isLoadingMore) {
                        isLoadingMore = true;
                        initData(currentPage + 1, true);
                    }
                }

            }
        });


    }

    @Override
    public void onSliderClick(BaseSliderView slider) {
        // Reads type under the same key parseAds wrote; ADS_TYPE slides open their link, and any
        // other type opens the content detail screen by content_id.
        int type = slider.getBundle()
                .getInt("type");

        if (type == Ads.ADS_TYPE) {
            openLink(slider.getBundle()
                    .getString(KEY_LINK));
        } else {
            openApp(slider.getBundle()
                    .getInt("content_id"));
        }
    }

    private void openApp(int content_id) {
        CLog.d(TAG, "OPEN APP: " + content_id);
        Bundle bundle = DetailAppItalledActivity.getNewInstanceBundle(content_id);
        Intent intent = new Intent(mFragmentActivity, DetailAppItalledActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing detail activity in the
        // task instead of stacking a new one on top of them.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(bundle);
        mFragmentActivity.startActivity(intent);
    }

    private void openLink(String link) {
        // The system picks a handler by the link's scheme.
        Intent startBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        mFragmentActivity.startActivity(startBrowser);
    }


    public void onEvent(LoginSuccessEvent ev) {
        // On login the list is cleared and page 1 is requested again with the access_token now
        // stored in VGameApplication.
        homeAdapter.clear();
        initData(1, false);
    }


    /**
     * Same reload as after login, so the list is rebuilt with whatever access_token is stored
     * after logout.
     */
    public void onEvent(LogoutEvent ev) {
        homeAdapter.clear();
        initData(1, false);
    }


}
