/*
 * Shows screenshot images from a list of URL strings, loading each with Picasso behind a loading
 * placeholder. The row's progress bar is hidden once the image arrives. Tapping a screenshot opens
 * ScreenShortView with the tapped index and the full URL list, so the viewer can start at that
 * image.
 */
package vn.tordarix.vgame.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import vn.tordarix.vgame.R;
import vn.tordarix.vgame.activity.ScreenShortView;

public class ScreenShotAdapter extends RecyclerView.Adapter<ScreenShotAdapter.ViewHolder> {
    private ArrayList<String> lstScreenShots = new ArrayList<String>();

    private Context mContext;

    public ScreenShotAdapter(Context mContext, ArrayList<String> lstScreenShots) {
        this.mContext = mContext;
        // Keeps the caller's list itself; addAll appends to that same list, and the click handler
        // passes it on whole.
        this.lstScreenShots = lstScreenShots;
    }

    @Override
    public ScreenShotAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_screenshot_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        String imageUrl = lstScreenShots.get(position);

        // A null or empty URL skips loading, leaving the image view and progress bar as they are.
        if (imageUrl != null && !imageUrl.isEmpty()) {
            Picasso.with(mContext).load(imageUrl).placeholder(R.drawable.ic_loading).into(holder.ivScreenShot, new Callback() {
                @Override
                public void onSuccess() {
                    holder.prbScreenShot.setVisibility(View.GONE);
                }

                @Override
                public void onError() {

                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return lstScreenShots.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivScreenShot;
        ProgressBar prbScreenShot;

        public ViewHolder(View itemView) {
            super(itemView);
            ivScreenShot = (ImageView) itemView.findViewById(R.id.ivScreenShot);
            prbScreenShot = (ProgressBar) itemView.findViewById(R.id.prbScreenShot);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, ScreenShortView.class);
                    // INDEX is the holder's current position, e.g. 2 for the third screenshot, and
                    // lines up with the same entry in SCREENSHOT.
                    intent.putExtra("INDEX", getPosition());
                    intent.putStringArrayListExtra("SCREENSHOT", lstScreenShots);
                    mContext.startActivity(intent);
                }
            });
        }
    }

    /**
     * Appends to the shared list and redraws every row.
     */
    public void addAll(ArrayList<String> screenshots) {
        lstScreenShots.addAll(screenshots);
        notifyDataSetChanged();
    }
}
