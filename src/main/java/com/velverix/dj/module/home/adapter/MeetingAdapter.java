/*
 * Feeds a paged, filtered list of meeting records into a recycler view that has one footer row.
 * getListData sends one request at a time, and its reply goes through updateData(MeetingData),
 * which replaces the rows for page 1 and appends them for later pages. showFooterView then reports
 * loading, end of list or an empty list from the same shared state. updateData() restarts from
 * page 1, and loadMoreData asks for the page after the last one received. The filter fields and
 * keyword are read when a request is sent, so a setter only takes effect with the next request.
 * Item rows are drawn by MeetingViewUtils.
 */
package com.velverix.dj.module.home.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.velverix.dj.R;
import com.velverix.dj.core.http.MeetingHttp;
import com.velverix.dj.core.http.MeetingHttp.MeetingData;
import com.velverix.dj.core.http.MeetingHttp.Record;
import com.syvivel.common.base.adapter.XBaseRecViewHolder;
import com.syvivel.common.base.adapter.XRecyclerAdapter;
import com.syvivel.common.utils.ALog;
import com.syvivel.common.utils.ToastUtils;
import com.syvivel.xyhttp.impl.OnXyTListener;

import java.util.ArrayList;

/**
 * 会议列表适配器（正常模式）
 */
public class MeetingAdapter extends XRecyclerAdapter<Record> {
    // 数据相关
    private MeetingData meetingData = null;
    // 上拉加载标志【防止请求中重复请求】
    private boolean isLoading = false;
    /**
     * Becomes false once the loaded row count reaches the server total, or after a failed request.
     * loadMoreData sends nothing while it is false, and only updateData() sets it back to true.
     */
    private boolean hasMoreData = true;
    // Numbers each list request; a reply to any but the latest is dropped.
    private int requestNo = 0;
    //其他数据
    String conLabel;
    /**
     * folderName is only stored and returned. Unlike conLabel, folderNo, isRecycle and
     * isUncategorized, it is not passed to the list request.
     */
    String folderName;
    String folderNo;
    boolean isRecycle;
    boolean isUncategorized;
    /**
     * Sent with each list request and may be null. A change shows only after the next request,
     * such as the one updateData() sends.
     */
    private String keyword;

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public MeetingAdapter(Activity activity) {
        super(activity);
        // Registers the footer row whose tv_no_data and tv_msg views showFooterView fills on each
        // bind.
        this.addFooterView(R.layout.item_meeting_header, null);
    }

    // Getter和Setter方法
    public void setConLabel(String conLabel) { this.conLabel = conLabel; }
    public void setFolderName(String folderName) { this.folderName = folderName; }
    public void setFolderNo(String folderNo) { this.folderNo = folderNo; }

    public String getConLabel() { return conLabel; }
    public String getFolderName() { return folderName; }
    public String getFolderNo() { return folderNo; }

    public void setRecycle(boolean recycle) { this.isRecycle = recycle; }
    public void setUncategorized(boolean uncategorized) { this.isUncategorized = uncategorized; }

    public boolean isRecycle() { return isRecycle; }
    public boolean isUncategorized() { return isUncategorized; }

    /**
     * 更新数据，重置状态并重新请求
     */
    public void updateData() {
        // Clearing the in-flight flag first lets a refresh always send a page-1 request, even
        // while another page is still loading, whose reply is then dropped. Dropping meetingData
        // makes paging count again from page 0.
        isLoading = false;
        hasMoreData = true;
        meetingData = null;
        ALog.e("重置状态，开始加载第1页");
        getListData(1);
    }

    /**
     * 设置返回的数据
     */
    public void updateData(MeetingData meetingData) {
        // The in-flight flag is cleared before anything else, so after a null reply or a direct
        // call loadMoreData is again free to send a request.
        isLoading = false;
        this.meetingData = meetingData;
        
        // A null reply empties the list and stops paging. This path returns without calling
        // notifyDataSetChanged itself.
        if (meetingData == null) {
            setData(new ArrayList<>());
            hasMoreData = false;
            return;
        }

        int total = meetingData.getTotal();
        int currentPage = meetingData.getCurrent();
        
        // 如果是第一页，直接设置数据（重置）
        if (currentPage <= 1) {
            // A reported page of 0 or 1 both replace the rows, and null records leave an empty
            // list.
            if (meetingData.getRecords() != null) {
                setData(meetingData.getRecords());
            } else {
                setData(new ArrayList<>());
            }
        } else {
            // 加载更多数据，追加到现有数据
            ALog.e("添加数据了");
            // A later page with null records appends nothing, and hasMoreData is still recomputed
            // below from the rows already held.
            if (meetingData.getRecords() != null) {
                addData(meetingData.getRecords());
            }
        }
        
        // 更新是否有更多数据的标志
        hasMoreData = getDataSize() < total;
        
        // Example: with total 25 and 10 rows per page, 10 < 25 keeps paging after page 1, and 25 <
        // 25 is false after page 3, which stops loadMoreData.
        ALog.e("数据更新完成: dataSize=" + getDataSize() + ", total=" + total + ", hasMore=" + hasMoreData);
        
        // Also redraws the footer, since isLoading and hasMoreData have changed.
        notifyDataSetChanged();
    }

    /**
     * 显示Footer视图
     */
    @Override
    public void showFooterView(XBaseRecViewHolder holder, int position, Object object) {
        if (holder == null) {
            return;
        }
        TextView tvNoData = holder.findView(R.id.tv_no_data);
        TextView tvMsg = holder.findView(R.id.tv_msg);
        
        if (tvNoData == null || tvMsg == null) {
            return;
        }
        
        tvNoData.setText("空空如也\n期待您录制您的第一条录音纪要");
        
        if (getDataSize() > 0) {
            // 有数据显示，隐藏空数据提示，显示加载状态
            tvNoData.setVisibility(View.GONE);
            tvMsg.setVisibility(View.VISIBLE);
            
            // The loading text is checked first, so it shows while a request runs even if
            // hasMoreData is already false.
            if (isLoading) {
                tvMsg.setText("正在加载数据");
                ALog.e("Footer显示: 正在加载数据");
            } else if (!hasMoreData) {
                tvMsg.setText("暂无更多数据");
                ALog.e("Footer显示: 暂无更多数据");
            } else {
                tvMsg.setText("");
                ALog.e("Footer显示: 空文字(有更多数据)");
            }
        } else {
            // 无数据显示，显示主要提示
            tvNoData.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps tv_msg's space in the layout.
            tvMsg.setVisibility(View.INVISIBLE);
            ALog.e("Footer显示: 显示无数据提示");
        }
    }

    /**
     * 请求会议数据
     */
    public void getListData(int currentPage) {
        // 防止重复请求
        if (isLoading) {
            return;
        }
        
        // The flag and redraw come before the request, so the footer shows the loading text and a
        // second call returns early. The number captured here ties both callbacks to this request.
        isLoading = true;
        notifyDataSetChanged(); // 更新Footer显示加载状态
        final int request = ++requestNo;

        new MeetingHttp().getFilteredList(currentPage, keyword,conLabel, folderNo, isRecycle, isUncategorized, new OnXyTListener<MeetingData>(MeetingData.class) {
            @Override
            protected void onSuccess(MeetingData data) {
                // A reply to a request that a refresh has since replaced is dropped.
                if (request != requestNo) {
                    return;
                }
                if (data == null) {
                    // An empty reply is handled as a failure. It carries the same request number,
                    // so it passes the check in onError, which stops paging and shows the toast.
                    onError("", null);
                    return;
                }
                updateData(data);
            }

            @Override
            protected void onError(String ex, Exception e) {
                if (request != requestNo) {
                    return;
                }
                isLoading = false;
                // After a failure loadMoreData sends nothing more until updateData() resets
                // paging.
                hasMoreData = false; // 网络错误时停止加载更多
                notifyDataSetChanged(); // 更新Footer显示错误状态
                ToastUtils.showToast(getActivity(), "网络或未知错误，拉取数据失败");
            }
        });
    }

    /**
     * 加载更多数据
     */
    public void loadMoreData() {
        ALog.e("loadMoreData被调用: meetingData=" + (meetingData != null) + ", hasMoreData=" + hasMoreData + ", isLoading=" + isLoading + ", currentPage=" + (meetingData != null ? meetingData.getCurrent() : "null") + ", dataSize=" + getDataSize());
        if (hasMoreData && !isLoading) {
            // With no page received yet this asks for page 1. Otherwise it asks for the page after
            // the server-reported current one, so a reply for page 2 leads to a request for page
            // 3.
            int nextPage = (meetingData != null ? meetingData.getCurrent() : 0) + 1;
            ALog.e("开始加载第" + nextPage + "页数据");
            getListData(nextPage);
        } else {
            ALog.e("loadMoreData条件不满足: hasMoreData=" + hasMoreData + ", isLoading=" + isLoading);
        }
    }

    /**
     * 获取是否正在加载状态
     */
    public boolean isLoading() {
        return isLoading;
    }

    /**
     * 获取是否有更多数据的状态
     */
    public boolean hasMoreData() {
        return hasMoreData;
    }
    
    /**
     * 获取当前页码
     */
    public int getCurrentPage() {
        // Returns 0 before the first reply arrives and again right after updateData() drops
        // meetingData.
        return meetingData != null ? meetingData.getCurrent() : 0;
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.item_home_meeting;
    }

    @Override
    public void showItemView(XBaseRecViewHolder holder, Record item, int position) {
        // 委托给共用方法
        MeetingViewUtils.showItemView(holder, item, position, this);
    }
}
