/*
 * Inflates the package_item layout into itself, looks up its text views, hides the action button
 * and lets a PackageController fill the views from the given UserPackageInfo.
 */
package vn.tordarix.vgame.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import vn.tordarix.vgame.R;
import vn.tordarix.vgame.controller.PackageController;
import vn.tordarix.vgame.models.UserPackageInfo;

/**
 * One bought package, shown read-only and filled by PackageController.
 */
public class PackageView extends FrameLayout {
    /**
     * Public so that PackageController can set their text; all of them are assigned before
     * loadData runs.
     */
    public TextView tvNamePackage, tvDescriptionPackage, tvPricePackage, tvDownloadPackage, tvGiftPackage, tvExpiredDatePackage;

    public PackageView(Context context, UserPackageInfo packageInfo) {
        super(context);
        inflate(context, R.layout.package_item, this);
        tvNamePackage = (TextView) findViewById(R.id.tvNamePackage);
        tvDescriptionPackage = (TextView) findViewById(R.id.tvDescriptionPackage);
        tvPricePackage = (TextView) findViewById(R.id.tvPricePackage);
        tvDownloadPackage = (TextView) findViewById(R.id.tvDownloadPackage);
        tvGiftPackage = (TextView) findViewById(R.id.tvGiftPackage);
        tvExpiredDatePackage = (TextView) findViewById(R.id.tvExpiredDatePackage);
        // Hidden because this view only displays a package and offers no action.
        findViewById(R.id.btnActionPackage).setVisibility(View.GONE);
        // Must come after the lookups above, or the controller would find the views still null.
        new PackageController(this).loadData(packageInfo);
    }
}
