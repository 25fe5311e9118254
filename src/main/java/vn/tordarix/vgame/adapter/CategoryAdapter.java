/*
 * Binds a list of Category objects to RecyclerView rows built from item_category, each showing the
 * category's display name. The click listener is set once per ViewHolder and reads the row's
 * position only when tapped, so clear and addAll can change the list without binding listeners
 * again.
 */
package vn.tordarix.vgame.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import vn.tordarix.vgame.R;
import vn.tordarix.vgame.event.CategoryClickEvent;
import vn.tordarix.vgame.models.Category;

/**
 * Category rows; tapping one posts CategoryClickEvent, which opens the category's apps.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {
    /**
     * The caller's list itself, not a copy: clear and addAll change it, and the caller sees those
     * changes.
     */
    private ArrayList<Category> lstCategory;
    private Context mContext;

    public CategoryAdapter(Context mContext, ArrayList<Category> lstCategory) {
        this.mContext = mContext;
        this.lstCategory = lstCategory;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.tvCategoryName.setText(lstCategory.get(position).display_name);
    }

    @Override
    public int getItemCount() {
        return lstCategory.size();
    }

    public void clear() {
        lstCategory.clear();
        // A full refresh, since the change can touch every row.
        notifyDataSetChanged();
    }

    public void addAll(ArrayList<Category> categories) {
        lstCategory.addAll(categories);
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvCategoryName;

        public ViewHolder(View itemView) {
            super(itemView);
            tvCategoryName = (TextView) itemView.findViewById(R.id.tvCategoryName);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getPosition is read on each click, so after clear or addAll a tap maps to
                    // the category shown there now.
                    EventBus.getDefault().post(new CategoryClickEvent(lstCategory.get(getPosition())));
                }
            });
        }
    }
}
