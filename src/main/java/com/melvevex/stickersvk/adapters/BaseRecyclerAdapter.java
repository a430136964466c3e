/*
 * Puts a list of header views in the first positions of a RecyclerView and leaves the remaining
 * rows to subclasses. getItemViewType marks every position below the header count as a header.
 * onCreateViewHolder and onBindViewHolder handle those positions with a plain container and pass
 * every other position to the abstract onViewHolderCreate and onViewHolderBind. Adding or clearing
 * headers refreshes the whole list.
 */
package com.melvevex.stickersvk.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    static final int ITEM_VIEW_TYPE_HEADER = 0;
    public static final int ITEM_VIEW_TYPE_ITEM = 1;

    /**
     * Header views in display order, where index i is shown at adapter position i.
     */
    private final List<View> headers = new ArrayList<>();

    public void addHeader(View header){
        headers.add(header);
        notifyDataSetChanged();
    }

    public void clearHeader(){
        headers.clear();
        notifyDataSetChanged();
    }

    /**
     * With two headers, positions 0 and 1 are headers and position 2 is the first item.
     */
    public boolean isHeader(int pos){
        int count = headers.size();
        return pos < count;
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeader(position))
            return ITEM_VIEW_TYPE_HEADER;
        else return ITEM_VIEW_TYPE_ITEM;
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == ITEM_VIEW_TYPE_HEADER) {
            LinearLayout linearLayout = new LinearLayout(parent.getContext());
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new HeaderHolder(linearLayout);
        }else {
            return onViewHolderCreate(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (isHeader(position)){
            HeaderHolder holder1 = (HeaderHolder) holder;
            // The recycled container may still hold a header from an earlier bind. An Android view
            // can have only one parent, so the header is also detached from whatever container
            // held it before addView.
            holder1.parentView.removeAllViews();

            View header = headers.get(position);
            if (header.getParent()!=null)
                ((ViewGroup)header.getParent()).removeAllViews();

            holder1.parentView.addView(header);
        }else{
            // The position is passed on unchanged, so subclasses subtract getHeadersCount() to
            // index their own data.
            onViewHolderBind(holder, position);
        }
    }

    public abstract RecyclerView.ViewHolder onViewHolderCreate(ViewGroup parent, int viewType);
    public abstract void onViewHolderBind(RecyclerView.ViewHolder holder, int position);

    public int getHeadersCount() {
        return headers.size();
    }



    private static class HeaderHolder extends RecyclerView.ViewHolder{

        private ViewGroup parentView;

        private HeaderHolder(@NonNull ViewGroup itemView) {
            super(itemView);
            this.parentView = itemView;
        }
    }


}
