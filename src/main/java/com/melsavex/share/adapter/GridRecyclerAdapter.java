/*
 * Shows a list of image URL strings as grid cells and tracks which cells are selected. Each cell
 * loads its image with Glide, opens ShowImageActivity when the image is tapped, and toggles a
 * checkbox icon when the checkbox is tapped. The selection lives in selectMap, keyed by adapter
 * position. Each change, and the one-time preselection of position 0 on its first bind, passes
 * that map to the registered SelectImageListener.
 */
package com.melsavex.share.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.melsavex.share.R;
import com.melsavex.share.activity.ShowImageActivity;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class GridRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Returned by getItemViewType for the position equal to the list size; every other position
     * gets the default type.
     */
    private static final int VIEW_TYPES_FOOTER = 1001;

    private Context context;
    private List<String> goodsesList;

    /**
     * A position is selected exactly when it is a key here; values are always true. TreeMap keeps
     * the keys ascending, so the listener sees positions in order.
     */
    private Map<Integer, Boolean> selectMap = new TreeMap<>();
    private boolean isShowLoad;
    /**
     * Becomes true after position 0 is first bound, so the automatic preselection happens only
     * once per adapter.
     */
    private boolean firstSelected;
    /**
     * May be null; each call site checks it before notifying.
     */
    SelectImageListener selectImageListener;


    public GridRecyclerAdapter(Context context, List<String> goodsesList) {
        this.context = context;
        this.goodsesList = goodsesList;
    }

    @Override
    public int getItemCount() {
        return goodsesList.size();
    }

    /**
     * Returns the adapter's own list rather than a copy, so changes made through it alter what the
     * grid shows.
     */
    public List<String> getData() {
        return goodsesList;
    }

    @Override
    public int getItemViewType(int position) {
        return position == goodsesList.size() ? VIEW_TYPES_FOOTER : super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) { // viewType 是 getItemViewType 函数的返回值
        // Every view type inflates the same item_grid layout, with no parent passed.
        final View view = LayoutInflater.from(context).inflate(R.layout.item_grid, null);
        final RecyclerView.ViewHolder recyclerHolder = new ViewHolder(view);
        //为view添加点击事件
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recyclerHolder.getAdapterPosition() >= 0) {
                }
            }
        });
        return recyclerHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder recyclerHolder, final int position) { ///绑定数据到holder中
        try {

            // The cast holds because onCreateViewHolder always returns this class's ViewHolder.
            final ViewHolder viewHolder = (ViewHolder) recyclerHolder;
            if (viewHolder.image != null) {
                // Loads the URL at this position, showing bg_mine_title until it arrives and then
                // cross-fading.
                Glide.with(context).load(goodsesList.get(position)).placeholder(R.mipmap.bg_mine_title).crossFade().into(viewHolder.image);
                viewHolder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The viewer receives both the index and the URL, under the extras
                        // "position" and "imgUrl".
                        Intent it = new Intent(context, ShowImageActivity.class);
                        it.putExtra("position", position);
                        it.putExtra("imgUrl", goodsesList.get(position));
                        context.startActivity(it);
                    }
                });
            }
            if (viewHolder.checkbox != null) {
                // Set on every bind, so a recycled holder does not keep the icon of the position
                // it held before.
                viewHolder.checkbox.setBackgroundResource(selectMap.containsKey(position) ? R.mipmap.cart_riadio_select : R.mipmap.cart_riadio);
                viewHolder.checkbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Tapping toggles membership. For example, tapping position 3 adds key 3
                        // and shows the selected icon; a second tap removes it and restores the
                        // plain icon.
                        if (!selectMap.containsKey(position)) {
                            viewHolder.checkbox.setBackgroundResource(R.mipmap.cart_riadio_select);
                            selectMap.put(position, true);

                        } else {
                            viewHolder.checkbox.setBackgroundResource(R.mipmap.cart_riadio);
                            selectMap.remove(position);

                        }
                        if (selectImageListener != null) {
                            // The listener gets the live map, not a snapshot, so later toggles
                            // change what it holds.
                            selectImageListener.selectImageList(selectMap);
                        }

                    }
                });
            }
            // The first bind of position 0 marks it selected and notifies the listener, so the
            // first image starts selected; rebinding it after scrolling keeps the user's choice.
            if (position == 0 && !firstSelected) {
                // Set before notifying, so a rebind triggered during the callback cannot preselect
                // again.
                firstSelected = true;
                viewHolder.checkbox.setBackgroundResource(R.mipmap.cart_riadio_select);
                selectMap.put(position, true);
                if (selectImageListener != null) {
                    selectImageListener.selectImageList(selectMap);
                }
            }

        } catch (Exception e) {
            // The exception is only printed, so a failed bind leaves that cell partly filled.
            e.printStackTrace();
        }

    }

    /**
     * Replaces any earlier listener; passing null stops notifications.
     */
    public void setSelectImageListener(SelectImageListener listener) {
        selectImageListener = listener;

    }

    /**
     * Called with the current selection whenever it is toggled or position 0 is first bound.
     */
    public interface SelectImageListener {
        public void selectImageList(Map<Integer, Boolean> selectMap);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public ImageView checkbox;

        public ViewHolder(View itemView) {
            super(itemView);
            // findViewById returns null if the layout lacks an id, which is why bind checks each
            // view.
            image = (ImageView) itemView.findViewById(R.id.image);
            checkbox = (ImageView) itemView.findViewById(R.id.checkbox);
        }
    }

}
