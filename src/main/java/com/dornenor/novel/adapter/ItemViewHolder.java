package com.dornenor.novel.adapter;

import androidx.recyclerview.widget.RecyclerView;

import android.view.View;

/**
 * Adds nothing to RecyclerView.ViewHolder; it only passes the item view up.
 */
public final class ItemViewHolder extends RecyclerView.ViewHolder {

    public ItemViewHolder(View itemView) {
        super(itemView);
    }
}
