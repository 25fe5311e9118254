/*
 * Builds and updates the rows of the navigation drawer, which DrawerListAdapter shows in a
 * RecyclerView. Index 0 is the account row, followed by fixed category and menu rows, section
 * headers and a logo row at the end. The fragment subscribes to the default EventBus from onAttach
 * to onDetach. Its onEvent handlers rewrite the account row on login, profile edit and logout,
 * store a clicked position in VGameApplication, and redraw the list. The DrawerLayout, the
 * container view and mDrawerToggle exist only after the host calls setUp. The drawer-closing code
 * checks for that, but onConfigurationChanged and onOptionsItemSelected use the toggle directly.
 */
package vn.tordarix.vgame.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import vn.tordarix.vgame.R;
import vn.tordarix.vgame.activity.VGameApplication;
import vn.tordarix.vgame.adapter.DrawerListAdapter;
import vn.tordarix.vgame.configuration.Configuration;
import vn.tordarix.vgame.event.DrawListPositionChangedEvent;
import vn.tordarix.vgame.event.DrawerListItemClickEvent;
import vn.tordarix.vgame.event.EditProfileSucessEvent;
import vn.tordarix.vgame.event.LoginEvent;
import vn.tordarix.vgame.event.LoginSuccessEvent;
import vn.tordarix.vgame.event.LogoutEvent;
import vn.tordarix.vgame.helpers.Utils;
import vn.tordarix.vgame.logcat.CLog;
import vn.tordarix.vgame.models.AccountDrawerListItem;
import vn.tordarix.vgame.models.AllCategoryResult;
import vn.tordarix.vgame.models.CategoryDrawerListItem;
import vn.tordarix.vgame.models.DrawerListItem;
import vn.tordarix.vgame.models.HeaderDrawerListItem;
import vn.tordarix.vgame.models.LogoDrawerListItem;
import vn.tordarix.vgame.models.MenuDrawerListItem;
import vn.tordarix.vgame.models.MsisdnGetter;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends BaseFragment {

    private static final String TAG=NavigationDrawerFragment.class.getSimpleName();
    /**
     * Bundle key that onSaveInstanceState uses to store mCurrentSelectedPosition.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * Backing list given to DrawerListAdapter in onCreateView. Index 0 always holds the account
     * row, which the event handlers replace through mAdapter.setData(0, ...).
     */
    private ArrayList<DrawerListItem> mDrawerListItems;

    private RecyclerView rvDrawerList;
    DrawerListAdapter mAdapter;
    LinearLayoutManager mLayoutManager;

    /**
     * Set only through selectItem and written to the saved state bundle.
     */
    private int mCurrentSelectedPosition = 0;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;

    public NavigationDrawerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If setUp has not yet provided a DrawerLayout, selectItem only records position 0 and
        // closes nothing.
        selectItem(mCurrentSelectedPosition);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Rebuilds the account row from the display_name and email stored in the application's shared
     * preferences. Fields of the event object are not read. The last argument, 3, is the same
     * value initDrawerList uses when a token is stored.
     */
    public void onEvent(EditProfileSucessEvent event){
        String full_name = VGameApplication.getInstance().sharedPreferences.getString("display_name", "");
        String email = VGameApplication.getInstance().sharedPreferences.getString("email", "");

        DrawerListItem drawerListItem = new AccountDrawerListItem("", full_name, email, 3);
        mAdapter.setData(0, drawerListItem);
    }

    /**
     * Saves the user's fields to the application's shared preferences, running full_name and
     * company through Configuration.decodeString first. It then puts the access token on
     * VGameApplication, where MyAppFragment reads it to build request URLs, and shows the decoded
     * name in row 0.
     */
    public void onEvent(LoginSuccessEvent event){
        CLog.d(TAG, "display name:"+event.user.full_name);

        SharedPreferences.Editor editor = VGameApplication.getInstance().sharedPreferences.edit();
        editor.putBoolean("is_remember", event.isRemember);
        editor.putString("id", String.valueOf(event.user.id));
        editor.putString("phone_number", event.user.phone_number);
        editor.putString("username", event.user.username);
        editor.putString("display_name", Configuration.decodeString(event.user.full_name));
        editor.putString("email", event.user.email);
        editor.putString("company", Configuration.decodeString(event.user.company));
        editor.putString("access_token", event.user.access_token);
        editor.apply();
        editor.commit();
        // Updating the in-memory token means later requests do not depend on reading preferences
        // again.
        VGameApplication.getInstance().access_token = event.user.access_token;

        String full_name = Configuration.decodeString(event.user.full_name);
        CLog.d(TAG, "full_name: " + full_name);

        DrawerListItem drawerListItem = new AccountDrawerListItem("", full_name, event.user.email, 3);
        mAdapter.setData(0, drawerListItem);
    }
    /**
     * Closes the drawer only when setUp has supplied a layout. A position of -1 leaves
     * VGameApplication.currentPosition as it was; any other value replaces it. After that, all
     * rows are redrawn.
     */
    public void onEvent(DrawerListItemClickEvent event){
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (event.position != -1) {
            VGameApplication.getInstance().currentPosition = event.position;
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Puts the login prompt back in row 0 and sets the msisdn detection state to
     * MsisdnGetter.CANNOT_DETECT. It does not change any stored preferences.
     */
    public void onEvent(LogoutEvent event){
        CLog.d(TAG, "(on logout event)");

        DrawerListItem drawerListItem=new AccountDrawerListItem("",getString(R.string.login),"",4);
        mAdapter.setData(0,drawerListItem);

        VGameApplication.getInstance().msisdnDectect = MsisdnGetter.CANNOT_DETECT;
    }

    /**
     * Login state is judged only by a non-empty access_token in the "myPref" preferences. When a
     * token is present, the account row shows the stored display_name and email with the value 3.
     * When it is absent, the row shows the login text with 4. The rows that follow are the same on
     * every call, in a fixed order.
     */
    private void initDrawerList(){
        mDrawerListItems = new ArrayList<>();
        SharedPreferences sharedpreferences =getActivity().getSharedPreferences("myPref", Context.MODE_PRIVATE);
        String access_token = sharedpreferences.getString("access_token", "");
        final boolean isLogin = !access_token.isEmpty();


        if (!isLogin) {
            DrawerListItem drawerListItem = new AccountDrawerListItem("", getString(R.string.login), "", 4);
            mDrawerListItems.add(drawerListItem);
        } else {
            String displayname = sharedpreferences.getString("display_name", "");
            String email = sharedpreferences.getString("email", "");
            CLog.d(TAG, "displayname: " + displayname + " " + email);

            DrawerListItem drawerListItem = new AccountDrawerListItem("", displayname, email, 3);
            mDrawerListItems.add(drawerListItem);
        }

        DrawerListItem drawerListItem=new CategoryDrawerListItem(R.drawable.ic_menu_cate,getString(R.string.gamestore),0,Configuration.GAME_TYPE);
        mDrawerListItems.add(drawerListItem);

        DrawerListItem drawerListItem1 = new MenuDrawerListItem(R.drawable.ic_menu_game, getString(R.string.GameDeXuat), 2);
        mDrawerListItems.add(drawerListItem1);

        DrawerListItem drawerListItem2=new MenuDrawerListItem(R.drawable.ic_menu_top,getString(R.string.charts),8);
        mDrawerListItems.add(drawerListItem2);

        DrawerListItem drawerListItem3 = new MenuDrawerListItem(R.drawable.ic_menu_free, getString(R.string.free_zone), 10);
        mDrawerListItems.add(drawerListItem3);

        DrawerListItem drawerListItem4 = new MenuDrawerListItem(R.drawable.ic_menu_pac, getString(R.string.vip_zone), 9);
        mDrawerListItems.add(drawerListItem4);

        DrawerListItem drawerListItem5 = new HeaderDrawerListItem(getString(R.string.mygame));
        mDrawerListItems.add(drawerListItem5);

        DrawerListItem drawerListItem6 = new CategoryDrawerListItem(R.drawable.ic_menu_favorite, getString(R.string.favorite), 0, Configuration.MYGAME_FAV);
        mDrawerListItems.add(drawerListItem6);

        DrawerListItem drawerListItem7 = new CategoryDrawerListItem(R.drawable.ic_menu_buy, getString(R.string.damua), 0, Configuration.MYGAME_BUY);
        mDrawerListItems.add(drawerListItem7);

        DrawerListItem drawerListItem8 = new CategoryDrawerListItem(R.drawable.ic_menu_down, getString(R.string.downloaded), 0, Configuration.MYGAME_DOWN);
        mDrawerListItems.add(drawerListItem8);

        DrawerListItem drawerListItem9 = new HeaderDrawerListItem(getString(R.string.friendmanager));
        mDrawerListItems.add(drawerListItem9);

        DrawerListItem drawerListItem10 = new CategoryDrawerListItem(R.drawable.ic_menu_friend, getString(R.string.friendlist), 0, Configuration.MANAGER_FRIEND_TYPE_LISTFRIEND);
        mDrawerListItems.add(drawerListItem10);

        DrawerListItem drawerListItem11 = new CategoryDrawerListItem(R.drawable.ic_menu_friend, getString(R.string.DuocMoiKetBan), 0, Configuration.MANAGER_FRIEND_TYPE_DUOCMOIKB);
        mDrawerListItems.add(drawerListItem11);

        DrawerListItem drawerListItem12 = new CategoryDrawerListItem(R.drawable.ic_menu_friend, getString(R.string.MoiKetBan), 0, Configuration.MANAGER_FRIEND_TYPE_MOIKB);
        mDrawerListItems.add(drawerListItem12);

        DrawerListItem drawerListItem13 = new CategoryDrawerListItem(R.drawable.ic_menu_friend, getString(R.string.TimBanMoi), 0, Configuration.MANAGER_FRIEND_TYPE_TIMBANBE);
        mDrawerListItems.add(drawerListItem13);

        // The logo row is added last, so rows appended later by addCategoryToDrawerList appear
        // after it.
        DrawerListItem drawerListItem14 = new LogoDrawerListItem(R.drawable.ic_vinaphone);
        mDrawerListItems.add(drawerListItem14);
    }

    /**
     * Appends one CategoryDrawerListItem per server category through mAdapter.add. It therefore
     * needs onCreateView to have created mAdapter first.
     */
    private void addCategoryToDrawerList(AllCategoryResult result){
        for(AllCategoryResult.CategoryObject categoryObject:result.items){
            CategoryDrawerListItem drawerListItem=new CategoryDrawerListItem();
            drawerListItem.setCategoryId(categoryObject.category_id);
            drawerListItem.setCategoryImageUrl(categoryObject.category_image);
            drawerListItem.setCategoryName(categoryObject.category_name);
            drawerListItem.setCategoryNumberDownload(categoryObject.number_content_in_category);

            mAdapter.add(drawerListItem);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView=inflater.inflate(R.layout.fragment_navigation_drawer,container,false);

        rvDrawerList = (RecyclerView) rootView.findViewById(R.id.rvDrawerList);
        rvDrawerList.setHasFixedSize(true);

        // Must run before the adapter is built, because the adapter receives mDrawerListItems. The
        // event handlers that call mAdapter also depend on this step having run.
        initDrawerList();
        mAdapter = new DrawerListAdapter(mFragmentActivity, mDrawerListItems);

        mLayoutManager = new LinearLayoutManager(mFragmentActivity);
        rvDrawerList.setLayoutManager(mLayoutManager);

        rvDrawerList.setAdapter(mAdapter);
        rvDrawerList.setItemAnimator(new DefaultItemAnimator());

        return rootView;
    }

    /**
     * Only redraws the rows; the event's contents are not read here.
     */
    public void onEvent(DrawListPositionChangedEvent event){
       mAdapter.notifyDataSetChanged();
    }

    /**
     * Returns false until setUp has supplied the DrawerLayout.
     */
    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Finds the fragment's container in the activity, so that closeDrawer and isDrawerOpen act
        // on this drawer.
        mFragmentContainerView = mFragmentActivity.findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // getActionBar casts the host to ActionBarActivity, so setUp fails with ClassCastException
        // on any other host.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // Both callbacks hide the soft keyboard first, even when the fragment is detached. They
        // rebuild the options menu only while the fragment is attached, and opening also sets the
        // action bar title to the app name.
        mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),                    /* Host Activity */
                mDrawerLayout,                    /* DrawerLayout object */
                R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close  /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

                Utils.hideKeyboard(mFragmentActivity);
                if (!isAdded()) {
                    return;
                }
                mFragmentActivity.supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                Utils.hideKeyboard(mFragmentActivity);
                if (!isAdded()) {
                    return;
                }

                showGlobalContextActionBar();
                mFragmentActivity.supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };

        // Defer code dependent on restoration of previous instance state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        // Routes the open and close callbacks defined above through the toggle.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Stores the position and closes the drawer if one has been set up. It is called from onCreate
     * with position 0.
     */
    private void selectItem(int position) {
        mCurrentSelectedPosition = position;

        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
    }

    /**
     * Reads the boolean "login" flag from "myPref", which defaults to false. If the flag is set,
     * row 0 shows the event's display name and email; otherwise row 0 becomes the login prompt.
     */
    public void onEvent(LoginEvent event){
        boolean isLogin = mFragmentActivity.getSharedPreferences("myPref", Context.MODE_PRIVATE).getBoolean("login", false);
        if (!isLogin) {
            DrawerListItem drawerListItem = new AccountDrawerListItem("", getString(R.string.login), "", 4);
            mAdapter.setData(0,drawerListItem);
        }
        else{
            DrawerListItem drawerListItem=new AccountDrawerListItem("",event.sDisplayName,event.sUserEmail,3);
            mAdapter.setData(0,drawerListItem);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Subscribes this fragment's onEvent methods to the default EventBus while the fragment is
        // attached. onDetach removes the subscription before calling super.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwards the change so the toggle's indicator matches the new configuration. This needs
        // setUp to have created mDrawerToggle.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // While the drawer is open, the title shows the app name instead of the current screen's
        // title.
        if (mDrawerLayout != null && isDrawerOpen()) {
            showGlobalContextActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the toggle handle the home button press, which opens or closes the drawer. Any
        // other item falls through to the default handling.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Updates the action bar to show the global app 'context', rather than just what's in the
     * current screen.
     */
    private void showGlobalContextActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.app_name);
    }

    /**
     * Shared by setUp and showGlobalContextActionBar. It assumes the host activity is an
     * ActionBarActivity with a support action bar.
     */
    private ActionBar getActionBar() {
        return ((ActionBarActivity) mFragmentActivity).getSupportActionBar();
    }

}
