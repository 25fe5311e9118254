/*
 * Fills a package detail view's text fields from a UserPackageInfo, using the Context taken from
 * that view at construction. A null package leaves the view unchanged.
 */
package vn.tordarix.vgame.controller;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.NumberFormat;
import java.util.Locale;

import vn.tordarix.vgame.R;
import vn.tordarix.vgame.models.UserPackageInfo;
import vn.tordarix.vgame.view.PackageView;

public class PackageController {
    private PackageView packageView;
    private Context context;
    public PackageController(PackageView packageView){
        this.packageView = packageView;
        this.context = packageView.getContext();
    }

    public void loadData(UserPackageInfo packageInfo) {
        if (packageInfo != null) {
            // expired_at is in seconds. Multiplying by 1000L converts it to milliseconds and makes
            // the product a long.
            String dateTime = DateFormat.format("dd-MM-yyyy HH:mm:ss", packageInfo.expired_at*1000L).toString();
            packageView.tvExpiredDatePackage.setText(dateTime);
            packageView.tvNamePackage.setText(packageInfo.name);
            packageView.tvDescriptionPackage.setText((packageInfo.description != null) ? packageInfo.description : context.getResources().getString(R.string.no_info));
            // A nonzero price is grouped US-style and then commas become dots, so 15000 shows as
            // "15.000" followed by the money suffix. A price of zero shows the free string.
            packageView.tvPricePackage.setText((packageInfo.price != 0) ? NumberFormat.getInstance(Locale.US).format(packageInfo.price).replace(",", ".") + context.getString(R.string.money) : context.getResources().getString(R.string.free));
            // Concatenating with "" passes a String, because setText(int) would treat the count as
            // a resource id.
            packageView.tvDownloadPackage.setText("" + packageInfo.free_download_count);
            packageView.tvGiftPackage.setText("" + packageInfo.free_gift_count);
        }
    }
}
