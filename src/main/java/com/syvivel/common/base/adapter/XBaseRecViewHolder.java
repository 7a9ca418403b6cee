package com.syvivel.common.base.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Row holder for XRecyclerAdapter.
 */
public class XBaseRecViewHolder extends RecyclerView.ViewHolder {

    public XBaseRecViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * The view with this id in the row, or null.
     */
    public <E extends View> E findView(int id) {
        return itemView.findViewById(id);
    }

    /**
     * A null listener sets nothing, so the row's own click handling stays in place.
     */
    public <E extends View> E findView(int id, View.OnClickListener onClickListener) {
        E v = findView(id);
        if (onClickListener != null) {
            v.setOnClickListener(onClickListener);
        }
        return v;
    }
}
