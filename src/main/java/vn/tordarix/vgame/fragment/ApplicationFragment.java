package vn.tordarix.vgame.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * The drawer's store row: the categories of one content type (CategoryFragment), under the
 * row's title.
 */
public class ApplicationFragment extends CategoryFragment {

    /**
     * @param categoryId the content type whose categories are listed, e.g. Configuration.GAME_TYPE
     */
    public static Fragment getNewInstance(int categoryId, String categoryName, int position) {
        Fragment fragment = new ApplicationFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", categoryId);
        bundle.putString("title", categoryName);
        bundle.putInt("position", position);
        fragment.setArguments(bundle);
        return fragment;
    }
}
