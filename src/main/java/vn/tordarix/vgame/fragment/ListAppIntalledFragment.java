/*
 * Lists the installed apps that can be launched. onCreateView sets up a RecyclerView over the
 * static lstInstalledApp list and starts an AsyncTask that reads the installed applications from
 * PackageManager off the main thread. checkForLaunchIntent keeps the packages that have a launch
 * intent and turns each into a ListContentItemInfo holding its label, package name, APK size in
 * MB, icon resource URI and version name. onPostExecute then replaces the adapter's contents with
 * that list.
 */
package vn.tordarix.vgame.fragment;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import vn.tordarix.vgame.R;
import vn.tordarix.vgame.adapter.AppInstalledAdapter;
import vn.tordarix.vgame.logcat.CLog;
import vn.tordarix.vgame.models.ListContentItemInfo;

public class ListAppIntalledFragment extends BaseFragment {

    private static final String TAG = ListAppIntalledFragment.class.getSimpleName();

    public static Fragment getNewInstance() {
        Fragment fragment = new ListAppIntalledFragment();
        return fragment;
    }

    private PackageManager packageManager;
    private RecyclerView listApp;
    private ProgressBar prbLoading;
    private AppInstalledAdapter adapter;

    /**
     * Static, so every instance shares it; each InitUI replaces it with a fresh empty list before
     * the adapter is built over it.
     */
    public static ArrayList<ListContentItemInfo> lstInstalledApp;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_listappintalled, container, false);
        InitUI(rootView);
        InitData();
        return rootView;
    }

    /**
     * Nothing is reloaded on resume; the list is read once per created view.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    private void InitUI(View rootView) {
        listApp = (RecyclerView) rootView.findViewById(R.id.lstInstalledApp);

        // packageManager must be set here before InitData starts the task, because doInBackground
        // and checkForLaunchIntent use it.
        packageManager = mFragmentActivity.getPackageManager();

        prbLoading = (ProgressBar) rootView.findViewById(R.id.prbLoading);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        listApp.setLayoutManager(layoutManager);
        listApp.setHasFixedSize(true);
        lstInstalledApp = new ArrayList<>();
        adapter = new AppInstalledAdapter(mFragmentActivity, lstInstalledApp);
        listApp.setAdapter(adapter);
        listApp.setItemAnimator(new DefaultItemAnimator());

    }

    private void InitData() {
        LoadApplication loadApplication = new LoadApplication();
        loadApplication.execute();
    }

    private class LoadApplication extends AsyncTask<Void, Void, ArrayList<ListContentItemInfo>> {

        @Override
        protected ArrayList<ListContentItemInfo> doInBackground(Void... params) {
            // Runs on a background thread; GET_META_DATA asks PackageManager to include each
            // application's meta-data.
            return checkForLaunchIntent(packageManager.getInstalledApplications(PackageManager.GET_META_DATA));
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            prbLoading.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(ArrayList<ListContentItemInfo> result) {
            super.onPostExecute(result);
            // A null result means checkForLaunchIntent failed, so the previous list stays; the
            // progress bar is hidden either way.
            if (result != null) {
                adapter.clear();
                adapter.addAll(result);
                adapter.notifyDataSetChanged();
            }
            prbLoading.setVisibility(View.GONE);
        }
    }


    private ArrayList<ListContentItemInfo> checkForLaunchIntent(List<ApplicationInfo> list) {
        // Any exception in the loop, such as getPackageInfo not finding a package, discards the
        // whole list and returns null.
        ArrayList<ListContentItemInfo> applist = null;
        try {
            applist = new ArrayList<ListContentItemInfo>();
            for (ApplicationInfo ai : list) {
                // Packages without a launcher activity are skipped.
                if (packageManager.getLaunchIntentForPackage(ai.packageName) != null) {
                    ListContentItemInfo app = new ListContentItemInfo();
                    app.vietnamese_title = ai.loadLabel(packageManager).toString();
                    // The package name fills both the author and the package fields.
                    app.application_author = ai.packageName;
                    app.application_package = ai.packageName;
                    double app_capacity = 0;
                    // A failure reading the file size is only logged, leaving the size at 0, so
                    // the app is still listed.
                    try {
                        File apkFile = new File(ai.sourceDir);
                        // Bytes to megabytes: a 5,242,880-byte APK gives 5.0, which the 0.00
                        // pattern below formats as 5.00.
                        app_capacity = apkFile.length() / (1024.0 * 1024.0);
                    } catch (Exception ex) {
                        CLog.e(TAG, ex.getMessage());
                    }
                    DecimalFormat decim = new DecimalFormat("0.00");
                    app.application_capacity = decim.format(app_capacity);
                    // Builds an android.resource URI from the package name followed by the icon's
                    // numeric resource id.
                    app.application_icon = Uri.parse("android.resource://" + ai.packageName + "/" + ai.icon).toString();
                    PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(ai.packageName, 0);
                    app.application_newest_version = pInfo.versionName;
                    applist.add(app);
                }
            }
        } catch (Exception e) {
            CLog.e(TAG, "error:" + e.getMessage());
            applist = null;
        }
        return applist;
    }

}
