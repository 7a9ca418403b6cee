/*
 * Lets the user pick a destination for a set of recordings from two lists: the cached folders, and
 * a single uncategorized entry whose id is the empty string. After initView builds both lists,
 * loadData runs on a posted message. It reads the folder cache, fills both adapters, picks a
 * default selection, refreshes the rows and confirm button, and sizes the scroll area. Both
 * adapters share selectedFolderNo, where null means nothing chosen and "" means uncategorized.
 * Confirm only reports the chosen id through OnFolderSelectedListener; the caller performs the
 * move.
 */
package com.velverix.dj.module.popup;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velverix.dj.R;
import com.velverix.dj.common.impl.OnCallbackListener;
import com.velverix.dj.core.http.MeetingHttp;
import com.velverix.dj.core.http.cache.CloudFileCache;
import com.velverix.dj.module.home.HomeRecordListCache;
import com.syvivel.common.base.adapter.XBaseRecViewHolder;
import com.syvivel.common.base.adapter.XRecyclerAdapter;
import com.syvivel.common.base.popup.BasePopup;
import com.syvivel.common.utils.DensityUtils;
import com.syvivel.common.utils.StrUtils;
import com.syvivel.common.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 移动文件夹弹窗
 */
public class MoveFolderPopup extends BasePopup {
    private RecyclerView rvFolder;
    private RecyclerView rvUnCate;
    private TextView tvConfirm;
    private NestedScrollView nestedScrollView;

    private XRecyclerAdapter<CloudFileCache.Folder> folderAdapter;
    private XRecyclerAdapter<UncategorizedItem> unCateAdapter;

    /**
     * Null means no choice, and an empty string selects the uncategorized entry. Row taps, the
     * default logic and the confirm handler all read and write it.
     */
    private String selectedFolderNo = null;
    private OnCallbackListener onDeleteListener;
    private OnCallbackListener onEditorListener;

    /**
     * Maps a folder color string to its icon. The lookup matches the string exactly, so any value
     * not listed here, including a lowercase form like "#0076ff", falls back to ic_folder_1 when a
     * row is bound.
     */
    private static final Map<String, Integer> MAP_COLOR = new HashMap<>();
    
    // 当前选中的录音列表
    private List<MeetingHttp.Record> selectedRecords = new ArrayList<>();
    
    // 错误信息（用于在点击确定按钮时提示）
    private String errorMessage = null;
    
    // 原始文件夹ID（用于判断是否是当前位置）
    private String originalFolderNo = null;
    
    // 文件夹选中回调接口（通知外部文件夹被选中）
    private OnFolderSelectedListener onFolderSelectedListener;
    
    static {
        MAP_COLOR.put("#0076FF", R.drawable.ic_folder_2);
        MAP_COLOR.put("#FF9000", R.drawable.ic_folder_5);
        MAP_COLOR.put("#20B442", R.drawable.ic_folder_4);
        MAP_COLOR.put("#8450F8", R.drawable.ic_folder_6);
        MAP_COLOR.put("#000000", R.drawable.ic_folder_1);
        MAP_COLOR.put("#04D6E5", R.drawable.ic_folder_3);
        MAP_COLOR.put("#FF0000", R.drawable.ic_folder_7);
    }

    public MoveFolderPopup(Activity context) {
        super(context);
    }

    public OnCallbackListener getOnDeleteListener() {
        return onDeleteListener;
    }

    public OnCallbackListener getOnEditorListener() {
        return onEditorListener;
    }

    @Override
    protected void initView() {
        // 点击背景、关闭按钮时关闭弹窗
        findView(R.id.tv_bg, (v) -> dismiss());
        findView(R.id.ic_close, (v) -> dismiss());

        rvFolder = findView(R.id.rv_folder);
        rvUnCate = findView(R.id.rv_un_cate);
        tvConfirm = findView(R.id.tv_confirm);
        nestedScrollView = findView(R.id.nested_scroll_view);

        // 确定按钮点击事件
        tvConfirm.setOnClickListener((v) -> {
            // 如果有错误信息，提示错误
            if (errorMessage != null) {
                // Checks run in order and stop at the first hit: error message, then no selection,
                // then same location. Only after all three does the listener get called.
                ToastUtils.showToast(getActivity(), errorMessage);
                return;
            }
            
            // 如果没有选中项，提示错误
            if (selectedFolderNo == null) {
                ToastUtils.showToast(getActivity(), "请先选择文件夹或分类");
                return;
            }
            
            // 如果选中的位置是当前位置，提示无需移动
            if (isSameFolder(selectedFolderNo, originalFolderNo) && !selectedRecords.isEmpty()) {
                ToastUtils.showToast(getActivity(), "文件已在当前位置，无需移动");
                return;
            }
            
            // 调用移动逻辑（通过回调通知外部处理）
            if (onFolderSelectedListener != null) {
                // The id is passed as it is, with "" for uncategorized. The popup then fades out
                // whether or not a listener was set.
                onFolderSelectedListener.onFolderSelected(selectedFolderNo);
            }
            
            dismissForAlpha();
        });

        // 初始化 RecyclerView
        initRecyclerViews();

        // 在布局完成后再加载数据，确保视图已完全绑定
        getView().post(() -> loadData());
    }

    /**
     * 初始化 RecyclerView
     */
    private void initRecyclerViews() {
        // 初始化文件夹列表
        rvFolder.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Binds one row per cached folder. The title shows the name, or "未命名" when it is null,
        // followed by the file count in parentheses.
        folderAdapter = new XRecyclerAdapter<CloudFileCache.Folder>(getActivity()) {
            @Override
            public void showItemView(XBaseRecViewHolder holder, CloudFileCache.Folder folder, int position) {
                TextView tvTitle = holder.findView(R.id.tv_title);
                ImageView ivImg = holder.findView(R.id.iv_img);
                ImageView ivStatus = holder.findView(R.id.iv_status);
                LinearLayout llyBg = holder.findView(R.id.lly_bg);

                // 设置文件夹名称和文件数量
                tvTitle.setText(StrUtils.format("{}({})",
                        folder.getName() != null ? folder.getName() : "未命名",
                        folder.getFileNum()
                ));

                // 设置文件夹图标颜色
                Integer iRes = MAP_COLOR.get(folder.getColor());
                ivImg.setImageResource(iRes == null ? R.drawable.ic_folder_1 : iRes);
                
                // 设置选中状态
                ivStatus.setSelected(folder.getFolderNo().equals(selectedFolderNo));
                
                // 重置背景透明度（确保没有禁用状态）
                llyBg.setAlpha(1.0f);
                // A tap only changes the shared selection. Every row is then rebound so the old
                // mark clears, and the button is recomputed for the new target.
                llyBg.setOnClickListener((v) -> {
                    selectedFolderNo = folder.getFolderNo();
                    refreshSelectionState();
                    updateConfirmButtonState();
                });
            }

            @Override
            public int getItemLayoutId() {
                return R.layout.item_move_folder;
            }
        };
        rvFolder.setAdapter(folderAdapter);

        // 初始化未分类列表
        rvUnCate.setLayoutManager(new LinearLayoutManager(getActivity()));
        // This list holds only the single item built in loadData. Its id "" matches
        // selectedFolderNo when uncategorized is chosen.
        unCateAdapter = new XRecyclerAdapter<UncategorizedItem>(getActivity()) {
            @Override
            public void showItemView(XBaseRecViewHolder holder, UncategorizedItem item, int position) {
                TextView tvTitle = holder.findView(R.id.tv_title);
                ImageView ivImg = holder.findView(R.id.iv_img);
                ImageView ivStatus = holder.findView(R.id.iv_status);
                LinearLayout llyBg = holder.findView(R.id.lly_bg);

                // 设置未分类标题和文件数量
                tvTitle.setText(item.getName());
                ivImg.setImageResource(R.drawable.ic_folder_not);
                
                // 设置选中状态
                ivStatus.setSelected(item.getFolderNo().equals(selectedFolderNo));
                
                // 重置背景透明度（确保没有禁用状态）
                llyBg.setAlpha(1.0f);
                llyBg.setOnClickListener((v) -> {
                    selectedFolderNo = item.getFolderNo();
                    refreshSelectionState();
                    updateConfirmButtonState();
                });
            }

            @Override
            public int getItemLayoutId() {
                return R.layout.item_move_folder;
            }
        };
        rvUnCate.setAdapter(unCateAdapter);
    }

    /**
     * 加载数据
     */
    private void loadData() {
        // A fresh CloudFileCache reads the stored folder data. When it returns null, nothing is
        // loaded, both lists stay empty and no default selection is made.
        CloudFileCache.Entity entity = new CloudFileCache().getData();
        if (entity != null) {
            // 获取文件夹标题 TextView
            TextView tvFolderTitle = findView(R.id.tv_folder_title);
            
            // 添加未分类项
            List<UncategorizedItem> uncategorizedList = new ArrayList<>();
            UncategorizedItem uncategorizedItem = new UncategorizedItem();
            // The empty id is how the rest of the popup, and the listener, recognise the
            // uncategorized entry.
            uncategorizedItem.setFolderNo("");
            uncategorizedItem.setName(StrUtils.format("未分类({})", entity.getUncategorizedNum()));
            uncategorizedList.add(uncategorizedItem);
            unCateAdapter.setData(uncategorizedList);

            // 设置文件夹列表
            if (entity.getFolderList() != null && !entity.getFolderList().isEmpty()) {
                // With no folders the adapter receives no data and the section title is hidden.
                folderAdapter.setData(entity.getFolderList());
                // 有列表，显示标题
                if (tvFolderTitle != null) {
                    tvFolderTitle.setVisibility(View.VISIBLE);
                }
            } else {
                // 没有列表，隐藏标题
                if (tvFolderTitle != null) {
                    tvFolderTitle.setVisibility(View.GONE);
                }
            }

            // 分析选中的录音，设置默认选中状态
            analyzeSelectedRecordsAndSetDefault();
            // 更新UI选中状态
            refreshSelectionState();
            // 更新确定按钮状态
            updateConfirmButtonState();

            // 动态设置 NestedScrollView 的高度
            updateNestedScrollViewHeight(entity);
        }
    }

    /**
     * 动态设置 NestedScrollView 的高度
     * 如果列表小于等于6个，高度自适应；如果大于6个，高度固定为约7个item的高度
     */
    private void updateNestedScrollViewHeight(CloudFileCache.Entity entity) {
        // Returns early when the layout has no nested_scroll_view.
        if (nestedScrollView == null) {
            return;
        }

        // 计算文件夹列表的数量
        int folderListSize = entity.getFolderList() != null ? entity.getFolderList().size() : 0;

        // 固定参数
        int headerHeight = DensityUtils.dip2px(108); // 顶部区域高度
        // Only the folder count decides the height. Six folders keep WRAP_CONTENT, while seven or
        // more switch to the fixed height.
        int itemHeight = DensityUtils.dip2px(40); // 每个 item 约 40dp

        // 计算高度
        if (folderListSize > 6) {
            // 如果超过6个item，固定高度为约7个item的高度
            // 计算：头部高度108dp + 7个item * 40dp = 388dp
            int fixedHeight = headerHeight + (itemHeight * 7);

            // 设置固定高度
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) nestedScrollView.getLayoutParams();
            // The cast requires the scroll view's parent to be a LinearLayout; any other parent
            // type would throw ClassCastException here.
            layoutParams.height = fixedHeight;
            nestedScrollView.setLayoutParams(layoutParams);

            // 当有列表时，允许滚动
            nestedScrollView.setNestedScrollingEnabled(true);
        } else {
            // 如果小于等于6个item，设置高度为 WRAP_CONTENT
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) nestedScrollView.getLayoutParams();
            layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            nestedScrollView.setLayoutParams(layoutParams);
        }
    }
    
    /**
     * 分析选中的录音，设置默认选中状态，并判断是否能移动
     */
    private void analyzeSelectedRecordsAndSetDefault() {
        // 如果没有选中的录音，设置默认选中项
        if (selectedRecords.isEmpty()) {
            // With no records there is no original location, so the default comes from the home
            // cache or the folder list instead.
            setDefaultSelection();
            return;
        }
        
        // 收集所有文件的 folderNo
        Set<String> folderNoSet = new HashSet<>();
        // Null folder ids become "" so that records with no folder and uncategorized ones share
        // one set entry. For example, ids {null, ""} give one entry, while {"A", "B"} give two.
        for (MeetingHttp.Record record : selectedRecords) {
            String currentFolderNo = record.getFolderNo() != null ? record.getFolderNo() : "";
            folderNoSet.add(currentFolderNo);
        }
        
        // 如果有多个不同的 folderNo，不设置默认选中
        if (folderNoSet.size() > 1) {
            // Records from different folders have no single origin, so nothing is preselected.
            // Confirm then shows the select prompt until the user picks a row.
            selectedFolderNo = null;
            return;
        }

        //清除之前的错误信息
        errorMessage = null;
        
        // 单个 folderNo，作为原始位置
        originalFolderNo = folderNoSet.iterator().next();
        
        // 优先使用HomeRecordListCache的folderNo作为默认选中
        String homeViewFolderNo = HomeRecordListCache.getEntity().getFolderNo();
        // Example: records all in "A". If the home view's folder is "B", then "B" is preselected
        // and confirm is enabled. If the home folder is empty, "A" is preselected and confirm is
        // disabled, since the target equals the origin.
        if (StrUtils.isNotEmpty(homeViewFolderNo)) {
            selectedFolderNo = homeViewFolderNo;
        } else {
            // 如果HomeRecordListCache的folderNo为空，使用文件原始位置
            selectedFolderNo = originalFolderNo;
        }
    }
    
    /**
     * 设置默认选中状态（优先使用HomeRecordListCache的folderNo），并检查是否能移动
     */
    private void setDefaultSelection() {
        // 清除之前的错误信息
        errorMessage = null;
        // No records means no origin. The same-location checks also require records, so they stay
        // inactive here.
        originalFolderNo = null;
        
        // 优先检查HomeRecordListCache的folderNo是否存在
        String homeViewFolderNo = HomeRecordListCache.getEntity().getFolderNo();
        if (StrUtils.isNotEmpty(homeViewFolderNo)) {
            // 如果存在，使用它作为默认选中
            selectedFolderNo = homeViewFolderNo;
            return;
        }
        
        // 如果HomeRecordListCache的folderNo为空，使用默认逻辑
        CloudFileCache.Entity entity = new CloudFileCache().getData();
        // Falls back to the first cached folder. The cache is read again here rather than reusing
        // loadData's entity.
        if (entity != null && entity.getFolderList() != null && !entity.getFolderList().isEmpty()) {
            // 有文件夹列表，默认选中第一个
            selectedFolderNo = entity.getFolderList().get(0).getFolderNo();
        } else {
            // 没有文件夹列表，检查是否能移动
            // 如果所有文件的 folderNo 都相同，可以移动
            Set<String> folderNoSet = new HashSet<>();
            // This method runs only from the empty-records branch, so the set stays empty and
            // uncategorized is chosen below.
            for (MeetingHttp.Record record : selectedRecords) {
                String currentFolderNo = record.getFolderNo() != null ? record.getFolderNo() : "";
                folderNoSet.add(currentFolderNo);
            }
            
            // 如果有多个不同的 folderNo，不能移动
            if (folderNoSet.size() > 1) {
                selectedFolderNo = null;
                return;
            }
            
            // 单个folderNo，默认选中未分类
            selectedFolderNo = "";
        }
    }
    
    /**
     * 更新确定按钮状态
     */
    private void updateConfirmButtonState() {
        // Null keeps the button enabled so a tap can explain what is missing.
        if (selectedFolderNo == null) {
            // 未选中任何项，保持可点击以便提示
            tvConfirm.setSelected(false);
            tvConfirm.setEnabled(true);
            tvConfirm.setAlpha(1.0f);
        } else if (isSameFolder(selectedFolderNo, originalFolderNo) && !selectedRecords.isEmpty()) {
            // 选中位置是当前位置，不可用（灰色）
            tvConfirm.setSelected(false);
            // A disabled view receives no clicks, so the confirm handler does not run while the
            // target equals the origin. The 0.5 alpha greys the button out.
            tvConfirm.setEnabled(false);
            tvConfirm.setAlpha(0.5f);
        } else {
            // 选中位置不是当前位置，可用
            tvConfirm.setSelected(true);
            tvConfirm.setEnabled(true);
            tvConfirm.setAlpha(1.0f);
        }
    }
    
    /**
     * 比较文件夹ID是否相同（处理空字符串和null的情况）
     */
    private boolean isSameFolder(String folderNo1, String folderNo2) {
        // Example: (null, "") and ("", "") both compare equal, while ("A", null) does not.
        folderNo1 = folderNo1 != null ? folderNo1 : "";
        folderNo2 = folderNo2 != null ? folderNo2 : "";
        return folderNo1.equals(folderNo2);
    }

    /**
     * 刷新选中状态
     */
    private void refreshSelectionState() {
        if (folderAdapter != null) {
            // Full rebinds are needed because each row's selected mark is computed from
            // selectedFolderNo during binding.
            folderAdapter.notifyDataSetChanged();
        }
        if (unCateAdapter != null) {
            unCateAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * 设置选中的录音列表
     *
     * @param records 选中的录音列表
     */
    public void setSelectedRecords(List<MeetingHttp.Record> records) {
        if (records != null) {
            // Copies the list, so later changes by the caller do not reach this popup; null keeps
            // the previous list. loadData reads the records, so set them before it runs for the
            // defaults and the same-location check to use them.
            this.selectedRecords = new ArrayList<>(records);
        }
    }
    
    /**
     * 设置文件夹选中回调监听器（通知外部文件夹被选中）
     *
     * @param listener 回调监听器
     */
    public void setOnFolderSelectedListener(OnFolderSelectedListener listener) {
        this.onFolderSelectedListener = listener;
    }

    /**
     * 初始化（静态方法）
     */
    public static void init(Activity activity, String title, OnCallbackListener onDeleteListener, OnCallbackListener onEditorListener) {
        // Builds and shows the popup with only the delete and edit listeners set. The records and
        // the folder listener stay unset.
        MoveFolderPopup popup = new MoveFolderPopup(activity);
        popup.onDeleteListener = onDeleteListener;
        popup.onEditorListener = onEditorListener;
        popup.showForAlpha();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.popup_move_folder;
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * 未分类项
     */
    public static class UncategorizedItem {
        /**
         * Holds the uncategorized row's id, always "" as built in loadData, and its display text
         * with the count.
         */
        private String folderNo;
        private String name;

        public String getFolderNo() {
            return folderNo;
        }

        public void setFolderNo(String folderNo) {
            this.folderNo = folderNo;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
    
    /**
     * 文件夹选中回调接口
     */
    public interface OnFolderSelectedListener {
        /**
         * 文件夹被选中时调用
         *
         * @param folderNo 选中的文件夹ID（空字符串表示"未分类"）
         */
        void onFolderSelected(String folderNo);
    }
}
