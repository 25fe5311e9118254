/*
 * Shows transactions in a RecyclerView, one row per TransactionInfo, with its time, its cost and a
 * type label followed by bold package details and an icon. The adapter keeps the caller's own
 * ArrayList and changes it in place through add, addAll and clear. Each of these tells the
 * RecyclerView what changed so that rows are rebound. onCreateViewHolder inflates
 * item_transcation, the ViewHolder caches the row's four views, and onBindViewHolder fills them
 * for each position as rows come on screen.
 */
package vn.tordarix.vgame.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import vn.tordarix.vgame.R;
import vn.tordarix.vgame.models.TransactionInfo;

public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.ViewHolder> {

    /**
     * This is the list passed to the constructor, kept without copying, so the caller and the
     * adapter change the same ArrayList; a change made elsewhere appears only after a notify call.
     */
    private ArrayList<TransactionInfo> listTransaction;

    private Context context;


    public TransactionAdapter(Context context, ArrayList<TransactionInfo> listTransaction) {
        this.context = context;
        this.listTransaction = listTransaction;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_transcation, null);
        ViewHolder viewHolder = new ViewHolder(convertView);
        return viewHolder;
    }

    /**
     * pos must lie from 0 to the list size or ArrayList throws IndexOutOfBoundsException;
     * notifyItemInserted then moves the later rows down by one.
     */
    public void add(int pos, TransactionInfo  transactionInfo) {
        listTransaction.add(pos, transactionInfo);
        notifyItemInserted(pos);
    }

    /**
     * The index is read after appending: with three rows the item lands at index 3, and size() - 1
     * gives 3.
     */
    public void add(TransactionInfo  transactionInfo) {
        listTransaction.add(transactionInfo);
        notifyItemInserted(listTransaction.size() - 1);
    }

    /**
     * The whole data set is notified rather than the inserted range, so every visible row is
     * rebound.
     */
    public void addAll(ArrayList<TransactionInfo> listItems) {
        listTransaction.addAll(listItems);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {

        TransactionInfo transactionInfo = listTransaction.get(position);

        // A null entry still counts in getItemCount but is skipped here, so its row keeps whatever
        // an earlier bind left in the recycled views.
        if (transactionInfo == null) {
            return;
        }
        // updated_at is a string of seconds, multiplied to milliseconds; for example "1500000000"
        // becomes 1500000000000. A non-numeric value throws, is caught, and tv_time keeps its
        // earlier text. "HH" gives hours on a 24-hour clock.
        try {
            viewHolder.tv_time.setText(DateFormat.format("dd-MM-yyyy HH:mm:ss", Long.valueOf(transactionInfo.updated_at).longValue() * 1000L));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A negative cost shows as "0" followed by the money suffix.
        if(transactionInfo.cost  < 0) {
            viewHolder.tv_cost.setText("0" + context.getResources().getString(R.string.money));
        } else {
            // NumberFormat for Locale.US groups thousands with commas, which are then swapped for
            // dots: 25000 gives "25,000", then "25.000", then the money suffix.
            viewHolder.tv_cost.setText(NumberFormat.getInstance(Locale.US).format(transactionInfo.cost).replace(",", ".") + context.getString(R.string.money));
        }

        // Null or empty names become "" so the HTML below never contains the text "null"; this
        // writes back into the stored TransactionInfo.
        if (transactionInfo.package_name == null || transactionInfo.package_name.isEmpty()) {
            transactionInfo.package_name = "";
        }
        if (transactionInfo.content_name == null || transactionInfo.content_name.isEmpty()) {
            transactionInfo.content_name = "";
        }
        if (transactionInfo.time_amount == null || transactionInfo.time_amount.isEmpty()) {
            transactionInfo.time_amount = "";
        }




        // The strong tag makes Html.fromHtml bold all three parts, which are joined by single
        // spaces, so empty parts leave extra spaces.
        String content = "<html><body><strong>" + transactionInfo.package_name + " "  + transactionInfo.content_name + " " + transactionInfo.time_amount + "</strong></body></html>";
        CharSequence charSequence;
        try {
            // A null or empty type, or any code other than "1" to "5", sets neither tv_type nor
            // img_type, so both keep what they showed before.
            if (transactionInfo.type != null && !transactionInfo.type.isEmpty()) {
                switch (transactionInfo.type) {
                    case "1"://Buy new packages
                        charSequence = new SpannableString(context.getResources().getString(R.string.buyppackages));
                        // The row text is the plain label, a space, then the bold details; codes
                        // "1", "4" and "5" share the h_2 icon.
                        viewHolder.tv_type.setText(TextUtils.concat(charSequence, " ", Html.fromHtml(content)));
                        viewHolder.img_type.setImageResource(R.drawable.h_2);
                        break;
                    case "3"://Renewal package
                        charSequence = new SpannableString(context.getResources().getString(R.string.RenewalPackage));
                        viewHolder.tv_type.setText(TextUtils.concat(charSequence, " ", Html.fromHtml(content)));
                        viewHolder.img_type.setImageResource(R.drawable.h_1);
                        break;
                    case "4"://Send gift
                        charSequence = new SpannableString(context.getResources().getString(R.string.sendgift));
                        viewHolder.tv_type.setText(TextUtils.concat(charSequence, " ", Html.fromHtml(content)));
                        viewHolder.img_type.setImageResource(R.drawable.h_2);
                        break;
                    case "2"://Cancel package
                        charSequence = new SpannableString(context.getResources().getString(R.string.cancelpackage));
                        viewHolder.tv_type.setText(TextUtils.concat(charSequence, " ", Html.fromHtml(content)));
                        viewHolder.img_type.setImageResource(R.drawable.h_4);
                        break;
                    case "5"://Buy retail content
                        charSequence = new SpannableString(context.getResources().getString(R.string.Buyretailcontent));
                        viewHolder.tv_type.setText(TextUtils.concat(charSequence, " ", Html.fromHtml(content)));
                        viewHolder.img_type.setImageResource(R.drawable.h_2);
                        break;
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    public int getItemCount() {

        return listTransaction.size();
    }

    public void clear() {
        listTransaction.clear();
        notifyDataSetChanged();
    }

    /**
     * Looks up the row's views once per holder so every later bind reuses them instead of
     * searching the layout again.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tv_type, tv_time, tv_cost;

        private ImageView img_type;


        public ViewHolder(View itemView) {
            super(itemView);

            img_type = (ImageView) itemView.findViewById(R.id.img_type);
            tv_type = (TextView) itemView.findViewById(R.id.tv_type);
            tv_time = (TextView) itemView.findViewById(R.id.tv_time);
            tv_cost = (TextView) itemView.findViewById(R.id.tv_cost);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

        }
    }

}
