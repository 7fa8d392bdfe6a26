/*
 * RecyclerView view holder that looks up an item's layout, action button, index circle and footer
 * views once, when the holder is created, so binding can reuse them.
 */
package com.dornenor.novel;

import androidx.recyclerview.widget.RecyclerView;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dornenor.novel.utils.CircleTextView;

public final class ItemViewHolder extends RecyclerView.ViewHolder {
    public final LinearLayout itemLayout;
    public final Button actionButton;
    public final CircleTextView indexCircle;
    public final LinearLayout footerLayout;
    public final Button footerButton;

    public ItemViewHolder(final View view) {
        super(view);
        // findViewById returns null for any id missing from the inflated layout, so a layout
        // without a footer leaves those fields null.
        itemLayout = view.findViewById(R.id.item_layout);
        actionButton = view.findViewById(R.id.action_button);
        indexCircle = view.findViewById(R.id.index_circle);
        footerLayout = view.findViewById(R.id.footer_layout);
        footerButton = view.findViewById(R.id.footer_button);
    }
}
