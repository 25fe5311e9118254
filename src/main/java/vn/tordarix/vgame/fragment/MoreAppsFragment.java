/*
 * Inflates the more-apps screen and sets up its RecyclerView as a three-column grid with the
 * default item animator and a fixed size. InitData has an empty body, and InitUI sets no adapter.
 */
package vn.tordarix.vgame.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import tr.xip.errorview.ErrorView;

import vn.tordarix.vgame.R;
import vn.tordarix.vgame.adapter.MoreAppsAdapter;
import vn.tordarix.vgame.models.RelatedInfo;

public class MoreAppsFragment extends BaseFragment {
    private MoreAppsAdapter moreAppsAdapter;
    GridLayoutManager mLayoutManager;

    private RecyclerView lstMoreApps;
    private ArrayList<RelatedInfo> listContentInfo;

    private RelativeLayout main;
    private RelativeLayout error;
    private ErrorView errorView;

    public static Fragment getNewInstance() {
        return new MoreAppsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more_apps, container, false);

        InitUI(view);
        InitData();

        return view;
    }

    private void InitData() {

    }

    private void InitUI(View view) {
        lstMoreApps = (RecyclerView) view.findViewById(R.id.lstMoreApps);
        // A span count of 3 lays items out three to a row.
        mLayoutManager = new GridLayoutManager(mFragmentActivity, 3);

        // Fixed size lets RecyclerView skip measuring itself again when its contents change.
        lstMoreApps.setHasFixedSize(true);
        lstMoreApps.setItemAnimator(new DefaultItemAnimator());
        lstMoreApps.setLayoutManager(mLayoutManager);
    }

}
