/*
 * Drives a paged search list of meeting records. A caller sets the keyword, then updateData()
 * resets paging and fetches page 1, and loadMoreData() fetches the page after the last reply. Each
 * reply goes from getListData's listener into updateData(data), which replaces the list for page 1
 * or appends to it, then recomputes hasMoreData from the loaded count against the server total.
 * showFooterView reads the same isLoading, hasMoreData and keyword fields to choose the footer
 * text, and the requestNo counter lets only the newest request change that state.
 */
package com.velverix.dj.module.home.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.velverix.dj.R;
import com.velverix.dj.core.http.MeetingHttp;
import com.syvivel.common.base.adapter.XBaseRecViewHolder;
import com.syvivel.common.base.adapter.XRecyclerAdapter;
import com.syvivel.common.utils.ALog;
import com.syvivel.common.utils.StrUtils;
import com.syvivel.common.utils.ToastUtils;
import com.syvivel.xyhttp.impl.OnXyTListener;

import java.util.ArrayList;

/**
 * 会议数据适配器
 *
 */
public class MeetingSearchAdapter extends XRecyclerAdapter<MeetingHttp.Record> {
    
    /**
     * Last page reply kept; loadMoreData takes the next page number from it, and null means no
     * page has arrived yet, which blocks paging.
     */
    private MeetingHttp.MeetingData meetingData = null;
    /**
     * True while a request is pending: getListData refuses to start another, and the footer shows
     * the loading text.
     */
    private boolean isLoading = false;
    private boolean hasMoreData = true;
    private String keyword; // 搜索关键词
    // Numbers each search request; a reply to any but the latest is dropped.
    private int requestNo = 0;


    /**
     * Only stored here; the keyword is read when getListData sends a request, so call updateData()
     * afterwards to search with it.
     */
    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public MeetingSearchAdapter(Activity activity) {
        super(activity);
        // The footer row is added once here, and showFooterView fills it on every redraw.
        addFooterView(R.layout.item_meeting_header, null);
    }

    /**
     * Clears the in-flight flag before fetching page 1, so a new search is always sent, even while
     * an older page request is still pending; that request's reply is then dropped.
     */
    public void updateData() {
        this.isLoading = false;
        this.hasMoreData = true;
        this.meetingData = null;
        ALog.e("重置搜索状态，开始搜索第1页");
        getListData(1);
    }

    /**
     * Example with total=25: page 1 with 10 records replaces the list and 10<25 keeps paging; page
     * 3 with 5 records appends to reach 25, and 25<25 is false, so paging stops. A null reply
     * empties the list and stops paging.
     */
    public void updateData(MeetingHttp.MeetingData data) {
        this.isLoading = false;
        this.meetingData = data;

        if (data == null) {
            setData(new ArrayList<>());
            this.hasMoreData = false;
            return;
        }

        int total = data.getTotal();
        int current = data.getCurrent();

        // Any current of 1 or less, 0 included, replaces the list instead of appending to it.
        if (current <= 1) {
            if (data.getRecords() != null) {
                setData(data.getRecords());
            } else {
                setData(new ArrayList<>());
            }
        } else {
            ALog.e("添加数据了");
            if (data.getRecords() != null) {
                addData(data.getRecords());
            }
        }

        // 根据实际获取的数据数量和总数判断是否还有更多数据
        int actualDataSize = getDataSize();
        this.hasMoreData = actualDataSize < total;
        ALog.e("数据更新完成: dataSize=" + actualDataSize + ", total=" + total + ", hasMore=" + hasMoreData);
        this.notifyDataSetChanged();
    }


    /**
     * 底部数据展示提示
     *
     * @param holder
     * @param position
     * @param data
     */
    @Override
    public void showFooterView(XBaseRecViewHolder holder,final int position, Object data) {
        if (holder == null) return;
        TextView tvNoData = holder.findView(R.id.tv_no_data);
        TextView tvMsg = holder.findView(R.id.tv_msg);
        if (tvNoData == null || tvMsg == null) {
            return;
        }

        tvNoData.setText("没有搜索到纪要");

        ALog.e("showFooterView: dataSize=" + getDataSize() + ", isLoading=" + isLoading + ", hasMoreData=" + hasMoreData + ", keyword=" + keyword);

        // With rows loaded, the footer is a paging status; with none, it is the empty-result
        // notice, shown only when a keyword was searched.
        if (getDataSize() > 0) {
            // 显示加载状态
            tvNoData.setVisibility(View.GONE);
            tvMsg.setVisibility(View.VISIBLE);
            if (isLoading) {
                tvMsg.setText("正在加载数据");
                ALog.e("Footer显示: 正在加载数据");
            } else {
                if (!hasMoreData) {
                    tvMsg.setText("暂无更多数据");
                    ALog.e("Footer显示: 暂无更多数据");
                } else {
                    tvMsg.setText("");
                    ALog.e("Footer显示: 空文字(有更多数据)");
                }
            }
        } else {
            // 没有数据，根据搜索关键词判断显示逻辑
            if (StrUtils.isEmpty(keyword)) {
                // 无关键词搜索，隐藏无数据提示
                tvNoData.setVisibility(View.GONE);
                ALog.e("Footer显示: 隐藏无数据提示(无关键词)");
            } else {
                // 有关键词搜索，显示无数据提示
                tvNoData.setVisibility(View.VISIBLE);
                ALog.e("Footer显示: 显示无数据提示");
            }
            tvMsg.setVisibility(View.GONE);
        }
    }


    public void getListData(int current) {
        // Keeps two requests from overlapping; updateData() clears the flag first so that a new
        // search still goes out.
        if (isLoading) return;
        isLoading = true;
        // Redraws so the footer switches to the loading text before the reply arrives.
        notifyDataSetChanged();
        // Both callbacks compare this captured number with the field, so an older request's reply
        // changes nothing.
        final int request = ++requestNo;
        new MeetingHttp().getList(current, keyword, new OnXyTListener<MeetingHttp.MeetingData>(MeetingHttp.MeetingData.class) {
            @Override
            protected void onSuccess(MeetingHttp.MeetingData data) {
                // A reply for a keyword or page that a new search has since replaced is dropped.
                if (request != MeetingSearchAdapter.this.requestNo) {
                    return;
                }
                if (data == null) {
                    // A null body goes down the error path: the flags are reset and a toast is
                    // shown.
                    onError("", null);
                    return;
                }
                MeetingSearchAdapter.this.updateData(data);
            }

            @Override
            protected void onError(String msg, Exception e) {
                if (request != MeetingSearchAdapter.this.requestNo) {
                    return;
                }
                MeetingSearchAdapter.this.isLoading = false;
                // After a failure, loadMoreData stops until updateData() sets hasMoreData again.
                MeetingSearchAdapter.this.hasMoreData = false;
                MeetingSearchAdapter.this.notifyDataSetChanged();
                ToastUtils.showToast(MeetingSearchAdapter.this.getActivity(), "网络或未知错误，拉取数据失败");
            }
        });
    }

    public void loadMoreData() {
        ALog.e("loadMoreData被调用: meetingData=" + (meetingData != null) + ", hasMoreData=" + hasMoreData + ", isLoading=" + isLoading + ", keyword=" + keyword);

        if (meetingData == null || !hasMoreData || isLoading) {
            ALog.e("loadMoreData条件不满足，退出");
            return;
        }

        // 额外的安全检查：如果keyword为null，不发送请求
        if (keyword == null) {
            ALog.e("关键词为null，退出");
            return;
        }

        // The next page is the last reply's current plus one; for example, current 2 requests page
        // 3.
        int currentPage = meetingData.getCurrent();
        ALog.e("开始加载第" + (currentPage + 1) + "页数据");
        getListData(currentPage + 1);
    }

    public boolean isLoading() {
        return isLoading;
    }

    public boolean hasMoreData() {
        return hasMoreData;
    }


    @Override
    public void showItemView(XBaseRecViewHolder holder, MeetingHttp.Record item, int position) {
        MeetingViewUtils.showItemView(holder, item, position, this);
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.item_home_meeting;
    }

}
