package com.syvivel.common.base.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter with one item layout and an optional footer row after the data. The footer shows
 * even when there is no data, so it can carry the empty state.
 */
public abstract class XRecyclerAdapter<T> extends RecyclerView.Adapter<XBaseRecViewHolder> {

    private static final int TYPE_ITEM = 0;

    private static final int TYPE_FOOTER = 1;

    private Activity activity;

    private List<T> dataSource = new ArrayList<>();

    private int footerLayoutId = 0;

    private Object footerData;

    public XRecyclerAdapter(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public abstract int getItemLayoutId();

    public abstract void showItemView(XBaseRecViewHolder holder, T item, int position);

    /**
     * Binds the footer row; the default shows the layout as it is.
     */
    public void showFooterView(XBaseRecViewHolder holder, int position, Object data) {

    }

    /**
     * Adds a footer row after the data; data is handed to showFooterView.
     */
    public void addFooterView(int layoutId, Object data) {
        this.footerLayoutId = layoutId;
        this.footerData = data;
        notifyDataSetChanged();
    }

    /**
     * Shows this list (kept, not copied) and refreshes.
     */
    public void setData(List<T> list) {
        this.dataSource = list;
        notifyDataSetChanged();
    }

    /**
     * Appends to the current list and refreshes.
     */
    public void addData(List<T> list) {
        dataSource.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Number of data rows, without the footer.
     */
    public int getDataSize() {
        return dataSource == null ? 0 : dataSource.size();
    }

    public List<T> getDataSource() {
        return dataSource;
    }

    /**
     * Removes the data row at position and refreshes.
     */
    public void removeElement(int position) {
        dataSource.remove(position);
        notifyDataSetChanged();
    }

    private boolean hasFooter() {
        return footerLayoutId != 0;
    }

    @Override
    public int getItemCount() {
        return getDataSize() + (hasFooter() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return position < getDataSize() ? TYPE_ITEM : TYPE_FOOTER;
    }

    @Override
    public XBaseRecViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutId = viewType == TYPE_FOOTER ? footerLayoutId : getItemLayoutId();
        View view = LayoutInflater.from(activity).inflate(layoutId, parent, false);
        return new XBaseRecViewHolder(view);
    }

    @Override
    public void onBindViewHolder(XBaseRecViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_FOOTER) {
            showFooterView(holder, position, footerData);
        } else {
            showItemView(holder, dataSource.get(position), position);
        }
    }
}
