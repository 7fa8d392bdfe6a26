package com.dornenor.novel.adapter;

import widget.BaseViewHolder;

import android.view.View;

/**
 * Adds nothing to BaseViewHolder; it only passes the item view up.
 */
public final class ItemViewHolder extends BaseViewHolder {

    public ItemViewHolder(View itemView) {
        super(itemView);
    }
}
