/*
 * Shows one screenshot: getNewInstance stores the image URL in the arguments, onCreateView reads
 * it back, and Picasso loads it into the ImageView.
 */
package vn.tordarix.vgame.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import vn.tordarix.vgame.R;

public class ImageScreenShotFragment extends BaseFragment {

    private Context context;
    private ImageView imgScreenShot;
    private String urlImg;
    private static final String KEY_URL = "url";

    public static Fragment getNewInstance(String url) {

        ImageScreenShotFragment shotFragment = new ImageScreenShotFragment();
        // The URL travels in the arguments bundle, so it survives the fragment being re-created.
        Bundle bundle = new Bundle();
        bundle.putString(KEY_URL, url);
        shotFragment.setArguments(bundle);
        return shotFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_screen_shot, container, false);
        urlImg = getArguments().getString(KEY_URL);
        // InitUi must run before InitData, which loads into the ImageView that InitUi finds.
        InitUi(view);
        InitData();
        return view;
    }

    private void InitData() {
        // A null or empty URL loads nothing and leaves the view blank; placeholder(null) sets no
        // image to show while the download runs.
        if (urlImg != null && !urlImg.isEmpty()) {
            Picasso.with(mContext).load(urlImg).placeholder(null).into(imgScreenShot);
        }
    }

    private void InitUi(View view) {
        imgScreenShot = (ImageView) view.findViewById(R.id.imgScreenShot);
    }
}
