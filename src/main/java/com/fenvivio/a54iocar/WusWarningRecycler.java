/*
 * Draws the shared warning list, treating each null entry as a loading row and every other entry
 * as a warning row with icon, time and text. getItemViewType returns VIEW_PROG (0) for null and
 * VIEW_ITEM (1) otherwise, onCreateViewHolder inflates progressbar or warning_item from that type,
 * and onBindViewHolder fills whichever holder it receives.
 */
package com.fenvivio.a54iocar;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class WusWarningRecycler extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private List<WarningItem> warning_list;

    /**
     * View type codes returned by getItemViewType and read back in onCreateViewHolder.
     */
    private final int VIEW_ITEM = 1 ;
    private final int VIEW_PROG = 0 ;

    public WusWarningRecycler() {
    }
    /**
     * Keeps the caller's list rather than a copy, so rows added or removed by WusWarningLayout
     * show up here after its notify calls.
     */
    WusWarningRecycler(List<WarningItem> warningList) {
        warning_list = warningList;
    }



    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        // Any type other than VIEW_ITEM gets the progress row.
        if (viewType == VIEW_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.warning_item,
                    parent, false);
            vh = new ViewHolder(view);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.progressbar, parent, false);
            vh = new ProgressViewHolder(v);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The holder's class, set by onCreateViewHolder from the view type, decides which binding
        // runs; a progress holder reads no list data.
        if(holder instanceof ViewHolder) {
            Integer imageId = warning_list.get(position).getImageId();
            String happenTime = warning_list.get(position).getHappenTime();
            String warningContent = warning_list.get(position).getWarningConten();
            ((ViewHolder) holder).image.setImageResource(imageId);
            ((ViewHolder) holder).time.setText(happenTime);
            ((ViewHolder) holder).content.setText(warningContent);
        }else{
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return warning_list.get(position) != null ? VIEW_ITEM : VIEW_PROG;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * Rows after position shift up by one, and the range change rebinds them. For example,
     * removing index 2 of 5 leaves 4 entries and notifies the range (2, 2).
     */
    void removeAt(int position) {
        warning_list.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, warning_list.size() - position);
        Log.d("recyclerView","delete item "+position);

    }

    @Override
    public int getItemCount() {
        return  warning_list.size();
    }

    /**
     * Finds the icon, time and description views once per inflated row, so binding only has to set
     * values.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        private View mView;
        private ImageView image;
        private TextView time;
        private TextView content;


        ViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            image = (ImageView) itemView.findViewById(R.id.warning_item_image);
            time = (TextView) mView.findViewById(R.id.warning_item_time);
            content = (TextView) mView.findViewById(R.id.waring_item_desc);

        }
    }

    /**
     * Holds the spinner shown for the null placeholder row; binding makes it indeterminate.
     */
    static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
        }
    }
}
