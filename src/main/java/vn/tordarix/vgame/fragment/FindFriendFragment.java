/*
 * Searches users by the name typed into a FloatLabel and shows the matches as FindFriendInfo rows
 * in a paged list, switching between a main panel and an error panel. The search button calls
 * LoadListData(1, false), which clears the list and sends an authorised request. The callback
 * hands a non-null result to parserFriendResult, which appends items and records the server's
 * paging meta, or sets up the ErrorView for an empty result or a login requirement. A null result
 * shows a connection error with retry. Scrolling to the end requests currentPage + 1 and appends.
 * EventBus events, received between attach and detach, update one row or reload the first page.
 */
package vn.tordarix.vgame.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.iangclifton.android.floatlabel.FloatLabel;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import tr.xip.errorview.ErrorView;
import tr.xip.errorview.RetryListener;

import vn.tordarix.vgame.R;
import vn.tordarix.vgame.activity.BaseActivity;
import vn.tordarix.vgame.activity.VGameApplication;
import vn.tordarix.vgame.adapter.FindFriendAdapter;
import vn.tordarix.vgame.configuration.APIConfig;
import vn.tordarix.vgame.configuration.Configuration;
import vn.tordarix.vgame.event.AddFriendEvent;
import vn.tordarix.vgame.event.LoginSuccessEvent;
import vn.tordarix.vgame.event.LogoutEvent;
import vn.tordarix.vgame.helpers.Utils;
import vn.tordarix.vgame.logcat.CLog;
import vn.tordarix.vgame.models.FindFriendInfo;
import vn.tordarix.vgame.models.FindFriendResult;
import vn.tordarix.vgame.models.MetaObject;
import vn.tordarix.vgame.network.CUrl;

public class FindFriendFragment extends BaseFragment {

  private String TAG = FindFriendFragment.class.getSimpleName();
  private RecyclerView rvFindFriend;
  private FindFriendAdapter adapter;
  private ArrayList<FindFriendInfo> list;
  /**
   * Starts true, so scrolling cannot trigger paging before a response arrives; only a non-null
   * response clears it.
   */
  private boolean isLoadingMore = true;
  /**
   * currentPage and pageCount come from the response meta. Because pageCount starts at 0, the
   * check currentPage < pageCount stays false until a page has loaded.
   */
  private int pageCount, currentPage = 1, totalCount;
  private static final int perPage = 10;
  private SharedPreferences sharedPreferences;
  private String access_token;
  private String Username;
  private FloatLabel ed_searchfriend;
  ProgressBar prbLoading;
  private Button btnSearch;
  public static final String KEY_POSITION = "position";
  private RelativeLayout main, error;
  private ErrorView errorView;
  /**
   * Remembered across pauses so onResume can show the same panel that the last response chose.
   */
  private boolean isError;

  /**
   * Stores pos under KEY_POSITION in the fragment arguments.
   */
  public static Fragment getNewInstance(int pos) {
    Fragment fragment = new FindFriendFragment();

    Bundle b = new Bundle();
    b.putInt(KEY_POSITION, pos);
    fragment.setArguments(b);

    return fragment;
  }

  public static Fragment getNewInstance() {

    Fragment fragment = new FindFriendFragment();

    return fragment;
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_find_friend, container, false);
    InitUI(view);
    InitData();
    Event();
    return view;
  }

  @Override public void onResume() {
    super.onResume();
    if (isError) {
      main.setVisibility(View.GONE);
      error.setVisibility(View.VISIBLE);
    } else {
      main.setVisibility(View.VISIBLE);
      error.setVisibility(View.GONE);
    }
  }

  /**
   * The click handler starts a fresh search at page 1 only for a non-empty name; an empty field
   * shows a toast instead.
   */
  private void InitData() {
    access_token = VGameApplication.getInstance().access_token;

    btnSearch.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        Username = ed_searchfriend.getEditText().getText().toString();
        CLog.d(TAG, "user name " + Username);
        if (!Username.isEmpty() && Username != null) {
          LoadListData(1, false);
        } else {
          Utils.showToast(mFragmentActivity, getResources().getString(R.string.tenbanbekhongduocderong));
        }
      }
    });
  }

  /**
   * Re-reads the name from the field on every call, so paging and event reloads use whatever text
   * is there now. With isContinue false, the list is cleared before the request is sent, and it
   * stays empty until the answer arrives.
   */
  private void LoadListData(int page, final boolean isContinue) {
    Username = ed_searchfriend.getEditText().getText().toString();
    String getFindFriend = APIConfig.getFindFriend(Username, page, perPage);

    if (isContinue == false) {
      adapter.clear();
    }
    CLog.d(TAG, "Get all list friend url:" + getFindFriend);
    prbLoading.setVisibility(View.VISIBLE);
    sharedPreferences = getActivity().getSharedPreferences("myPref", Context.MODE_PRIVATE);
    final String access_token = VGameApplication.getInstance().access_token;

    // The access token is sent in the common request header, and the server's answer to it decides
    // whether the login-required branch is taken.
    CUrl.get(mFragmentActivity, getFindFriend, APIConfig.getCommonHeader(access_token),
        FindFriendResult.class, new CUrl.CUrlCallback<FindFriendResult>() {
          @Override public void onResponse(FindFriendResult result) {
            CLog.d(TAG, "get find friend response:" + result);
            // The user may have left the screen before the answer.
            if (!isAdded()) {
              return;
            }
            if (result != null) {
              // Because only this branch clears the flag, after a connection error scroll paging
              // stays off until a later request succeeds.
              isLoadingMore = false;
              isError = false;
              parserFriendResult(result);
            } else {
              isError = true;
              main.setVisibility(View.GONE);
              error.setVisibility(View.VISIBLE);
              // Replaces what an earlier empty result or 401 left on the panel.
              showConnectionError(errorView);
              errorView.setOnRetryListener(new RetryListener() {
                @Override public void onRetry() {
                  currentPage = 1;
                  main.setVisibility(View.VISIBLE);
                  error.setVisibility(View.GONE);
                  LoadListData(currentPage, false);
                }
              });
            }

            prbLoading.setVisibility(View.GONE);
          }
        });
  }

  /**
   * Handles three cases. A success with items shows them; a success with no items shows an empty
   * state with no retry button or title; the login-required code offers a login button. Any other
   * failed result leaves both panels unchanged.
   */
  private void parserFriendResult(FindFriendResult result) {
    if (result.success && result.statusCode == Configuration.REQUEST_SUCCESS) {
      if (result.data != null) {
        FindFriendResult.FindFriendData data = result.data;
        // Assumes data.items is not null whenever data is present.
        if (data.items.size() > 0) {
          main.setVisibility(View.VISIBLE);
          error.setVisibility(View.GONE);
          isError = false;
          adapter.addAll(data.items);
        } else {
          main.setVisibility(View.GONE);
          error.setVisibility(View.VISIBLE);
          isError = true;

          errorView.setErrorSubtitle(getResources().getString(R.string.nodata));
          errorView.setErrorImageResource(R.drawable.ic_empty_1);
          errorView.showRetryButton(false);
          errorView.showTitle(false);
          errorView.setOnRetryListener(new RetryListener() {
            @Override public void onRetry() {
              CLog.d(TAG, "(on retry)");
              main.setVisibility(View.VISIBLE);
              error.setVisibility(View.GONE);
              LoadListData(1, false);
            }
          });
        }
        // Meta is read in both the items and empty cases. Example: currentPage 2 with pageCount 3
        // lets the next scroll request page 3; at page 3 paging stops.
        MetaObject _meta = data._meta;
        totalCount = _meta.totalCount;
        currentPage = _meta.currentPage;
        pageCount = _meta.pageCount;
      }
    } else if (result.statusCode == Configuration.REQUIRE_LOGIN_CODE) {
      isError = true;
      main.setVisibility(View.GONE);
      error.setVisibility(View.VISIBLE);
      errorView.setErrorSubtitle(getResources().getString(R.string.nologin));
      errorView.setErrorImageResource(R.drawable.icon_nologin);
      errorView.setRetryButtonText(getResources().getString(R.string.login));
      // An earlier empty result hid the button.
      errorView.showRetryButton(true);
      errorView.setOnRetryListener(new RetryListener() {
        @Override public void onRetry() {

          ((BaseActivity) mFragmentActivity).handleRelogin();

        }
      });
    }
  }

  /**
   * The adapter wraps the list created here, so every later clear, addAll and setData goes through
   * this one adapter.
   */
  private void InitUI(View view) {
    rvFindFriend = (RecyclerView) view.findViewById(R.id.rvFindFriend);
    LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
    rvFindFriend.setLayoutManager(layoutManager);
    rvFindFriend.setHasFixedSize(true);
    rvFindFriend.setItemAnimator(new DefaultItemAnimator());

    prbLoading = (ProgressBar) view.findViewById(R.id.prbLoading);
    ed_searchfriend = (FloatLabel) view.findViewById(R.id.ed_searchfriend);
    btnSearch = (Button) view.findViewById(R.id.btnSearch);
    main = (RelativeLayout) view.findViewById(R.id.main);
    error = (RelativeLayout) view.findViewById(R.id.error);
    errorView = (ErrorView) view.findViewById(R.id.error_view);
    errorView.setRetryButtonText(R.string.retry);

    list = new ArrayList<FindFriendInfo>();
    adapter = new FindFriendAdapter(mContext, list);
    rvFindFriend.setAdapter(adapter);
  }

  private void Event() {
    rvFindFriend.setOnScrollListener(new RecyclerView.OnScrollListener() {

      @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        if (isReadyForPullEnd()) {
          // Continuation pages are appended because isContinue is true, unlike a search, a retry
          // or an event reload, which all clear the list first.
          if (!isLoadingMore && currentPage < pageCount) {
            isLoadingMore = true;
            LoadListData((currentPage + 1), true);
          }
        }
      }
    });
  }

  /**
   * Same end-of-list test as the favorites list, but any exception while reading the last child is
   * swallowed and counts as not ready.
   */
  private boolean isReadyForPullEnd() {
    boolean isReady = false;
    View lastVisibleChild = rvFindFriend.getChildAt(rvFindFriend.getChildCount() - 1);
    int indexLastItem = rvFindFriend.getChildPosition(lastVisibleChild);
    if (indexLastItem >= rvFindFriend.getAdapter().getItemCount() - 1) {
      try {
        if (rvFindFriend.getChildAt(rvFindFriend.getChildCount() - 1).getBottom()
            <= rvFindFriend.getBottom()) {
          isReady = true;
        }
      } catch (Exception e) {

      }
    }
    return isReady;
  }

  /**
   * Registration lasts from attach to detach, so the onEvent methods below run only while the
   * fragment is attached.
   */
  @Override public void onAttach(Activity activity) {
    super.onAttach(activity);
    EventBus.getDefault().register(this);
  }

  @Override public void onDetach() {
    EventBus.getDefault().unregister(this);
    super.onDetach();
  }

  /**
   * Events with position 0 are ignored. Otherwise the friend is marked as a friend and the row at
   * that position is replaced.
   */
  public void onEvent(AddFriendEvent event) {
    if (event.position != 0 && event.friendInfo != null) {
      event.friendInfo.is_my_friend = 1;
      adapter.setData(event.position, event.friendInfo);
    }
  }

  public void onEvent(LoginSuccessEvent event) {
    main.setVisibility(View.VISIBLE);
    error.setVisibility(View.GONE);
    adapter.clear();
    LoadListData(1, false);
  }

  /**
   * Clears the search text and then loads page 1. Because LoadListData does not check the name,
   * this request goes out with an empty name, which the search button would not allow.
   */
  public void onEvent(LogoutEvent event) {
    main.setVisibility(View.VISIBLE);
    error.setVisibility(View.GONE);
    ed_searchfriend.getEditText().setText("");
    adapter.clear();
    LoadListData(1, false);
  }
}
