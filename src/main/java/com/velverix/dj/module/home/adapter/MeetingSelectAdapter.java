/*
 * Shows the same paged, filtered meeting list as MeetingAdapter, but as a multi-select list.
 * Paging, footer and request handling follow the same flow: getListData sends one request at a
 * time, and updateData(MeetingData) replaces or appends rows. Each row is drawn by
 * showBasicItemInfo and setStatusDisplay, and a tap flips the row's conNo in selectedItems and
 * repaints only that row. Selection is kept by conNo string, not by position, so it survives
 * refreshes and appended pages. getSelectedItems and getSelectedRecords copy it out, and the
 * listener hears the new count after each tap or clearSelection.
 */
package com.velverix.dj.module.home.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velverix.dj.R;
import com.velverix.dj.core.http.MeetingHttp;
import com.syvivel.common.base.adapter.XBaseRecViewHolder;
import com.syvivel.common.base.adapter.XRecyclerAdapter;
import com.syvivel.common.utils.ALog;
import com.syvivel.common.utils.ColorUtils;
import com.syvivel.common.utils.StrUtils;
import com.syvivel.common.utils.ToastUtils;
import com.syvivel.xyhttp.impl.OnXyTListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 会议列表多选适配器
 */
public class MeetingSelectAdapter extends XRecyclerAdapter<MeetingHttp.Record> {
    // 数据相关
    private MeetingHttp.MeetingData meetingData = null;
    // 上拉加载标志【防止请求中重复请求】
    private boolean isLoading = false;
    /**
     * Turns false when the loaded rows reach the server total or a request fails. While it is
     * false, loadMoreData does nothing until updateData() restores it.
     */
    private boolean hasMoreData = true;
    // Numbers each list request; a reply to any but the latest is dropped.
    private int requestNo = 0;
    
    // 选择相关
    private Set<String> selectedItems = new HashSet<>();
    
    // 其他数据
    String conLabel;
    /**
     * Kept for callers only; folderName is not part of the request that getListData builds, while
     * the other filter fields here are.
     */
    String folderName;
    String folderNo;
    boolean isRecycle;
    boolean isUncategorized;
    private String keyword;

    /**
     * Read only when getListData sends a request, so a new keyword changes the list only after the
     * next request, such as the one updateData() triggers.
     */
    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public MeetingSelectAdapter(Activity activity) {
        super(activity);
        // Adds the footer row that showFooterView fills with the empty-list hint or the paging
        // text.
        this.addFooterView(R.layout.item_meeting_header, null);
    }

    // Getter和Setter方法 - 与MeetingAdapter保持一致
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
        // while another page is loading, whose reply is then dropped. Dropping meetingData makes
        // paging count again from page 0. The selection set is kept.
        isLoading = false;
        hasMoreData = true;
        meetingData = null;
        ALog.e("重置状态，开始加载第1页");
        getListData(1);
    }

    /**
     * 设置返回的数据
     */
    public void updateData(MeetingHttp.MeetingData meetingData) {
        // Clearing the flag first frees loadMoreData again, even when the reply is null.
        isLoading = false;
        this.meetingData = meetingData;
        
        // A null reply leaves an empty list with paging stopped. It returns before the
        // notifyDataSetChanged call at the end of this method.
        if (meetingData == null) {
            setData(new ArrayList<>());
            hasMoreData = false;
            return;
        }

        int total = meetingData.getTotal();
        int currentPage = meetingData.getCurrent();
        
        // 如果是第一页，直接设置数据（重置）
        if (currentPage <= 1) {
            // Pages 0 and 1 both replace the rows. The selection set is not touched, so a conNo
            // selected before the refresh shows as selected again when its row returns.
            if (meetingData.getRecords() != null) {
                setData(meetingData.getRecords());
            } else {
                setData(new ArrayList<>());
            }
        } else {
            // 加载更多数据，追加到现有数据
            ALog.e("添加数据了");
            // Null records on a later page add nothing, but hasMoreData is still recomputed from
            // the current row count.
            if (meetingData.getRecords() != null) {
                addData(meetingData.getRecords());
            }
        }
        
        // 更新是否有更多数据的标志
        hasMoreData = getDataSize() < total;
        
        // Example: total 12 and pages of 5 rows give 5 < 12, then 10 < 12, then 12 < 12, which is
        // false, so a fourth page is never requested.
        ALog.e("数据更新完成: dataSize=" + getDataSize() + ", total=" + total + ", hasMore=" + hasMoreData);
        
        // Repaints the rows and the footer, whose text depends on isLoading and hasMoreData.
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
            
            // Loading is tested before the end-of-list case, so a running request shows its text
            // even when hasMoreData is false.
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
            // INVISIBLE keeps the empty tv_msg taking up its space, unlike the GONE used for
            // tv_no_data above.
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
        
        // Setting the flag before sending makes any call made before the reply return early, and
        // the redraw shows the loading text at once. The request number is taken after the guard,
        // so only sent requests count.
        isLoading = true;
        notifyDataSetChanged(); // 更新Footer显示加载状态
        final int request = ++requestNo;

        new MeetingHttp().getFilteredList(currentPage, keyword, conLabel, folderNo, isRecycle, isUncategorized, new OnXyTListener<MeetingHttp.MeetingData>(MeetingHttp.MeetingData.class) {
            @Override
            protected void onSuccess(MeetingHttp.MeetingData data) {
                // A reply to a request that a refresh has since replaced is dropped.
                if (request != requestNo) {
                    return;
                }
                if (data == null) {
                    // A null body goes through onError with the same request number, so paging
                    // stops and the failure toast shows.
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
                // Once a request fails, loadMoreData stays idle until updateData() starts over
                // from page 1.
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
            // A null meetingData (before any reply, or after a refresh) gives page 1. Otherwise it
            // gives the server-reported page plus one, so after page 3 it asks for page 4.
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
        return meetingData != null ? meetingData.getCurrent() : 0;
    }

    @Override
    public int getItemLayoutId() {
        // showItemView uses rly_bg and iv_select from this layout without null checks, so the
        // layout must contain both ids.
        return R.layout.item_home_meeting_select;
    }

    @Override
    public void showItemView(XBaseRecViewHolder holder, MeetingHttp.Record item, int position) {
        // 显示基本信息
        showBasicItemInfo(holder, item);
        
        // 设置选中状态
        ImageView ivSelect = holder.findView(R.id.iv_select);
        // The selected state is looked up by conNo on every bind, so a recycled view takes the
        // state of the record it now shows, not of the one it showed before.
        RelativeLayout rly_bg = holder.findView(R.id.rly_bg);
        
        boolean isSelected = selectedItems.contains(item.getConNo());
        rly_bg.setSelected(isSelected);
        ivSelect.setSelected(isSelected);
        
        // 点击事件
        rly_bg.setOnClickListener(v -> {
            // The listener is replaced on each bind and captures this bind's item and views.
            // Toggling and then reading the set again repaints only this row, leaving other rows
            // and the footer untouched.
            toggleSelection(item.getConNo());
            // 重新更新视图状态而不是调用notifyDataSetChanged
            boolean newSelected = selectedItems.contains(item.getConNo());
            rly_bg.setSelected(newSelected);
            ivSelect.setSelected(newSelected);
        });
        
        // 移除长按事件，在选择模式下不需要
        rly_bg.setOnLongClickListener(null);
    }
    
    /**
     * 显示基本项目信息
     */
    private void showBasicItemInfo(XBaseRecViewHolder holder, MeetingHttp.Record item) {
        // 基本字段显示
        TextView tvTitle = holder.findView(R.id.tv_title);
        TextView tvTime = holder.findView(R.id.tv_time);
        TextView tvDuration = holder.findView(R.id.tv_duration);
        TextView tvAddr = holder.findView(R.id.tv_addr);
        TextView tvType = holder.findView(R.id.tv_type);
        TextView tvStatus = holder.findView(R.id.tv_status);
        TextView tvFolder = holder.findView(R.id.tv_folder);
        TextView tvRecording = holder.findView(R.id.tv_recording);
        TextView tvRecordPause = holder.findView(R.id.tv_record_pause);
        ImageView ivPoint = holder.findView(R.id.iv_point);
        
        // 设置标题
        if (tvTitle != null) {
            // Each text view below is null-checked, so a layout without one of these ids simply
            // skips that field.
            tvTitle.setText(item.getTitle() != null ? item.getTitle() : "无标题");
        }
        
        // 显示类型
        if (tvType != null) {
            String conLabel = item.getConLabel();
            tvType.setText(conLabel != null ? conLabel : "未知类型");
        }
        
        // 设置创建时间
        if (tvTime != null) {
            String conDate = item.getConDate();
            tvTime.setText(conDate != null ? conDate : "无时间");
        }
        
        // 设置时长
        if (tvDuration != null) {
            // Only a null duration hides the view; an empty string keeps it visible with no text.
            if (item.getConDuration() != null) {
                tvDuration.setVisibility(View.VISIBLE);
                tvDuration.setText(item.getConDuration());
            } else {
                tvDuration.setVisibility(View.GONE);
            }
        }
        
        // 设置会议地点
        if (tvAddr != null) {
            // An address made only of spaces is empty after replace, so the view is hidden. Other
            // whitespace, such as tabs, is not removed and still shows.
            if (StrUtils.isNotEmpty(item.getAddress()) && StrUtils.isNotEmpty(item.getAddress().replace(" ", ""))) {
                tvAddr.setText(item.getAddress());
                tvAddr.setVisibility(View.VISIBLE);
            } else {
                tvAddr.setVisibility(View.GONE);
            }
        }
        
        // 设置分类
        if (tvFolder != null) {
            // The folder label depends on folderNo, not on folderName. A record with a folderNo
            // but a null name shows the fallback text.
            if (StrUtils.isNotEmpty(item.getFolderNo())) {
                tvFolder.setText(item.getFolderName() != null ? item.getFolderName() : "无分类");
                tvFolder.setVisibility(View.VISIBLE);
                // 设置分类颜色
                String colStr = item.getFolderColor();
                // A null color uses the fixed default. A value Color.parseColor rejects, such as
                // "purple2", throws IllegalArgumentException and gives black text.
                if (colStr == null) {
                    colStr = "#8450F8";
                }
                try {
                    tvFolder.setTextColor(Color.parseColor(colStr));
                } catch (IllegalArgumentException e) {
                    tvFolder.setTextColor(Color.BLACK);
                }
            } else {
                tvFolder.setVisibility(View.GONE);
            }
        }
        
        // 在选择模式下不显示圆点标记
        if (ivPoint != null) {
            ivPoint.setVisibility(View.GONE);
        }
        
        // 显示状态文字
        if (tvStatus != null) {
            // Made visible on every bind, so a label hidden for state 6 on an earlier bind shows
            // again when the view is reused for another state.
            tvStatus.setVisibility(View.VISIBLE);
        }
        // 隐藏其他状态
        if (tvRecording != null) tvRecording.setVisibility(View.GONE);
        // The recording and pause labels from the shared layout stay hidden in this list whatever
        // the record's state.
        if (tvRecordPause != null) tvRecordPause.setVisibility(View.GONE);
        
        // 设置状态显示
        setStatusDisplay(tvStatus, item);
    }
    
    /**
     * 设置状态显示
     */
    private void setStatusDisplay(TextView tvStatus, MeetingHttp.Record item) {
        if (tvStatus == null)
            return;
        // States 3, 21 and 31 share one case. States 5 and 51 give the same text and color in
        // separate cases.
        int state = item.getState();
        switch (state) {
            case 0:
                // 待录制
                tvStatus.setText("待录制");
                tvStatus.setTextColor(ColorUtils.getColor(R.color.app_title_color));
                break;
            case 1:
                // 正在录音
                tvStatus.setText("正在录音");
                tvStatus.setTextColor(ColorUtils.getColor(R.color.red_5f4e));
                break;
            case 3:
            case 21:
                // 转写中
            case 31:
                // 转写中
                tvStatus.setText("转写中");
                tvStatus.setTextColor(ColorUtils.getColor(R.color.app_title_color));
                break;
            case 2:
                // 待生成纪要
                tvStatus.setText("待生成纪要");
                tvStatus.setTextColor(ColorUtils.getColor(R.color.app_title_color));
                break;
            case 4:
                // 转写完成待生成纪要
                tvStatus.setText("转写完成待生成纪要");
                tvStatus.setTextColor(ColorUtils.getColor(R.color.black_50));
                break;
            case 51:
                // 生成纪要中
                tvStatus.setText("生成纪要中");
                tvStatus.setTextColor(ColorUtils.getColor(R.color.app_title_color));
                break;
            case 5:
                // 生成纪要中
                tvStatus.setText("生成纪要中");
                tvStatus.setTextColor(ColorUtils.getColor(R.color.app_title_color));
                break;
            case 99:
                // 时长不足
                tvStatus.setText("时长不足");
                tvStatus.setTextColor(ColorUtils.getColor(R.color.red_5f4e));
                break;
            case 6:
                // 已生成
                tvStatus.setVisibility(View.GONE);
                tvStatus.setText("已生成");
                tvStatus.setTextColor(ColorUtils.getColor(R.color.app_title_color));
                break;
            case 41:
                // 待检查
                tvStatus.setText("待检查");
                tvStatus.setTextColor(ColorUtils.getColor(R.color.black_50));
                break;
            case 42:
                // 已检查
                tvStatus.setText("已检查");
                tvStatus.setTextColor(ColorUtils.getColor(R.color.black_50));
                break;
            case 43:
                // 翻译中
                tvStatus.setText("翻译中");
                tvStatus.setTextColor(ColorUtils.getColor(R.color.black_50));
                break;
            case 91:
                // 录音出错
                tvStatus.setText("录音出错");
                tvStatus.setTextColor(ColorUtils.getColor(R.color.red_5f4e));
                break;
            case 92:
                // 转写出错
                tvStatus.setText("转写出错");
                tvStatus.setTextColor(ColorUtils.getColor(R.color.red_5f4e));
                break;
            case 93:
                // 生成纪要出错
                tvStatus.setText("生成纪要出错");
                tvStatus.setTextColor(ColorUtils.getColor(R.color.red_5f4e));
                break;
            default:
                // A state not listed leaves the label visible with empty text, and its color from
                // the previous bind stays.
                tvStatus.setText("");
                break;
        }
    }
    
    /**
     * 切换选择状态
     */
    private void toggleSelection(String conNo) {
        // HashSet accepts null, so records with a null conNo are selected and deselected together
        // as one entry.
        if (selectedItems.contains(conNo)) {
            selectedItems.remove(conNo);
        } else {
            selectedItems.add(conNo);
        }
        // 通知界面更新
        if (selectionChangedListener != null) {
            // Reports the count after the change; the adapter itself is not refreshed here, since
            // the click handler repaints its own row.
            selectionChangedListener.onSelectionChanged(selectedItems.size());
        }
    }
    
    /**
     * 获取选中的项目
     */
    public List<String> getSelectedItems() {
        // Returns a copy, so callers cannot change the selection through it. HashSet gives no
        // defined order for the conNo values.
        return new ArrayList<>(selectedItems);
    }
    
    /**
     * 获取选中的记录
     */
    public List<MeetingHttp.Record> getSelectedRecords() {
        List<MeetingHttp.Record> selectedRecords = new ArrayList<>();
        // Walks only the rows currently loaded, in list order. A conNo selected before a refresh
        // or filter change that is not loaded now is counted by getSelectedCount but not returned
        // here. Two rows with the same conNo are both returned.
        List<MeetingHttp.Record> allData = getDataSource();
        if (allData != null) {
            for (MeetingHttp.Record record : allData) {
                if (selectedItems.contains(record.getConNo())) {
                    selectedRecords.add(record);
                }
            }
        }
        return selectedRecords;
    }
    
    /**
     * 获取选中数量
     */
    public int getSelectedCount() {
        return selectedItems.size();
    }
    
    /**
     * 清空选择
     */
    public void clearSelection() {
        // Unlike a single tap, clearing repaints every row, since any visible row may have been
        // selected. The listener is then told the count is 0.
        selectedItems.clear();
        notifyDataSetChanged();
        if (selectionChangedListener != null) {
            selectionChangedListener.onSelectionChanged(0);
        }
    }
    
    /**
     * 选择变化监听器
     */
    public interface OnSelectionChangedListener {
        void onSelectionChanged(int selectedCount);
    }
    
    /**
     * May stay null, and both notify points check for that. Setting it again replaces the previous
     * listener.
     */
    private OnSelectionChangedListener selectionChangedListener;
    
    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        this.selectionChangedListener = listener;
    }
}
