/*
 * A multi-select popup over meeting records. The list adapter takes its folder context from
 * HomeRecordListCache, loads more rows near the bottom of a scroll, and reports each change in the
 * number selected, which updates the title and the button alpha. In the recycle bin the menu shows
 * restore and permanent delete; in other folders it shows generate summary, move and delete. Each
 * action reads the selected ids from the adapter and calls a MeetingHttp batch method, with a
 * confirm step before both deletes. It then toasts the result and fades the popup on success.
 * Generate summary sends the selected records in states 2, 6 or 99 to an H5 page.
 */
package com.velverix.dj.module.popup;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velverix.dj.R;
import com.velverix.dj.core.http.MeetingHttp;
import com.velverix.dj.module.h5.H5Utils;
import com.velverix.dj.module.home.HomeRecordListCache;
import com.velverix.dj.module.home.adapter.MeetingSelectAdapter;
import com.syvivel.common.base.popup.BasePopup;
import com.syvivel.common.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeetingSelectPopup extends BasePopup {

    TextView tvTitle;
    RecyclerView rvList;
    RelativeLayout rlGenerateSummary;
    RelativeLayout rlMove;
    RelativeLayout rlDelete;
    RelativeLayout rlRestore;
    RelativeLayout rlPermanentDelete;
    MeetingSelectAdapter adapter;

    public MeetingSelectPopup(Activity activity){
        super(activity);
    }

    @Override
    protected void initView(){


        findView(R.id.tv_close,v ->{dismissForAlpha();});

        tvTitle = findView(R.id.tv_title);
        rvList = findView(R.id.rv_list);
        rlGenerateSummary = findView(R.id.rl_generate_summary);
        rlMove = findView(R.id.rl_move);
        rlDelete = findView(R.id.rl_delete);
        rlRestore = findView(R.id.rl_restore);
        rlPermanentDelete = findView(R.id.rl_permanent_delete);

        // The adapter must exist before updateButtonsAlpha, which checks it for summary records.
        // Visibility must be set first as well, because alpha is applied only to visible buttons.
        // Passing 0 dims move, delete, restore and permanent delete to 0.65.
        initRecyclerView();
        initMenuButtons();
        updateMenuVisibility();
        updateButtonsAlpha(0);

        // 初始化按钮透明度
        if(rlGenerateSummary.getVisibility() == View.VISIBLE) {
            rlGenerateSummary.setAlpha(0.65f);
            rlGenerateSummary.setEnabled(false);
        }
    }

    /**
     * Copies the folder context from HomeRecordListCache into the adapter before attaching it and
     * loading the first data.
     */
    private void initRecyclerView() {
        adapter = new MeetingSelectAdapter(getActivity());
        
        // 从 HomeRecordListCache 获取文件夹信息
        HomeRecordListCache.Entity entity = HomeRecordListCache.getEntity();
        adapter.setFolderName(entity.getFolderName());
        adapter.setFolderNo(entity.getFolderNo());
        adapter.setConLabel(entity.getConLabel());
        adapter.setRecycle(entity.isRecycle());
        adapter.setUncategorized(entity.isUncategorized());

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        rvList.setLayoutManager(linearLayoutManager);
        rvList.setAdapter(adapter);
        
        // Each change in the number selected updates the title and the button alpha together.
        adapter.setOnSelectionChangedListener(selectedCount -> {
            updateTitle(selectedCount);
            updateButtonsAlpha(selectedCount);
        });
        
        // 添加滚动监听，实现加载更多功能
        rvList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                
                // 只在向下滚动且滚动到底部时触发加载更多
                if (dy > 0) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    if (layoutManager != null) {
                        int visibleItemCount = layoutManager.getChildCount();
                        int totalItemCount = layoutManager.getItemCount();
                        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                        
                        // 当滚动到倒数第二个item时，开始加载下一页
                        if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount - 2) {
                            adapter.loadMoreData();
                        }
                    }
                }
            }
        });
        
        // 更新数据
        adapter.updateData();
    }
    
    /**
     * Only the summary button is ever disabled. Move, delete, restore and permanent delete are
     * just dimmed and stay clickable, so each of their handlers checks for an empty selection
     * itself.
     */
    private void initMenuButtons() {
        // 生成纪要
        rlGenerateSummary.setOnClickListener(v -> {
            // 校验是否有可生成纪要的记录
            if (!checkHasValidRecordForSummary()) {
                // The state check runs first, so with nothing selected this toast appears rather
                // than the one after it.
                ToastUtils.showToast(getActivity(), "请选择至少一条可生成纪要的记录");
                return;
            }
            if (adapter.getSelectedItems().isEmpty()) {
                ToastUtils.showToast(getActivity(), "请先选择文件");
                return;
            }

            // 获取选中的记录
            List<MeetingHttp.Record> selectedRecords = adapter.getSelectedRecords();

            // 构造参数Map
            Map<String, Object> params = new HashMap<>();
            
            // 只保留状态为2、6或99的记录
            List<ConnRecord> mediaList = new ArrayList<>();
            // Uses the same states as checkHasValidRecordForSummary. For example, selected records
            // in states 2, 3 and 6 give two entries, and the state is stored as a string.
            for (MeetingHttp.Record recordObj : selectedRecords) {
                int state = recordObj.getState();
                if(state != 2 && state != 6 && state != 99){
                    continue;
                }
                ConnRecord connRecord = new ConnRecord();
                connRecord.conNo = recordObj.getConNo();
                connRecord.title = recordObj.getTitle();
                connRecord.state = String.valueOf(recordObj.getState());
                connRecord.conDuration = recordObj.getConDuration();
                mediaList.add(connRecord);
            }
            // 将选中的文件列表传递给H5页面
            params.put("mediaList", mediaList);
             // The list of ConnRecord objects is passed under the mediaList key to the H5 page,
             // then the popup closes.
             H5Utils.startByPost(getActivity(), "subpages/index/file_operations", params);
            dismiss();
        });
        
        // 移动文件夹
        rlMove.setOnClickListener(v -> {
            // The ids are read now, so the move uses this selection even if the list changes while
            // the folder picker is open.
            List<String> selectedItems = adapter.getSelectedItems();
            if (selectedItems.isEmpty()) {
                ToastUtils.showToast(getActivity(), "请先选择文件");
                return;
            }
            // 获取选中的记录列表
            List<MeetingHttp.Record> selectedRecords = adapter.getSelectedRecords();
            MoveFolderPopup movePopup = new MoveFolderPopup(getActivity());
            movePopup.setSelectedRecords(selectedRecords);

            movePopup.setOnFolderSelectedListener(folderNo -> {
                // 调用批量移动文件夹接口
                MeetingHttp meetingHttp = new MeetingHttp();
                // On failure the popup stays open with the selection, so the action can be tried
                // again.
                meetingHttp.batchMove(folderNo, selectedItems, result -> {
                    if (result) {
                        ToastUtils.showToast(getActivity(), "移动成功");
                        dismissForAlpha();
                    } else {
                        ToastUtils.showToast(getActivity(), "移动失败");
                    }
                });
            });
            movePopup.showForAlpha();
        });
        
        // 删除
        rlDelete.setOnClickListener(v -> {
            List<String> selectedItems = adapter.getSelectedItems();
            if (selectedItems.isEmpty()) {
                ToastUtils.showToast(getActivity(), "请先选择文件");
                return;
            }
            // Nothing is deleted until the confirm popup's callback runs; the popup's Activity
            // comes from the adapter.
            ConfirmPopup.showByDelete(adapter.getActivity(), "删除文件", "您确定要删除吗?", "确定", (value) -> {
                // 调用批量删除接口
                MeetingHttp meetingHttp = new MeetingHttp();
                meetingHttp.batchDelete(selectedItems, result -> {
                    if (result) {
                        ToastUtils.showToast(getActivity(), "删除成功");
                        dismissForAlpha();
                    } else {
                        ToastUtils.showToast(getActivity(), "删除失败");
                    }
                });
            });
        });
        
        // 恢复
        rlRestore.setOnClickListener(v -> {
            List<String> selectedItems = adapter.getSelectedItems();
            if (selectedItems.isEmpty()) {
                ToastUtils.showToast(getActivity(), "请先选择文件");
                return;
            }

            MeetingHttp meetingHttp = new MeetingHttp();
            // Unlike the two deletes, restore calls the server at once, with no confirm step.
            meetingHttp.batchRestore(selectedItems, result -> {
                if (result) {
                    ToastUtils.showToast(getActivity(), "恢复成功");
                    dismissForAlpha();
                } else {
                    ToastUtils.showToast(getActivity(), "恢复失败");
                }
            });
        });
        
        // 彻底删除
        rlPermanentDelete.setOnClickListener(v -> {
            List<String> selectedItems = adapter.getSelectedItems();
            if (selectedItems.isEmpty()) {
                ToastUtils.showToast(getActivity(), "请先选择文件");
                return;
            }

            // Permanent delete also asks for confirmation before calling batchDestroy.
            ConfirmPopup.showByDelete(adapter.getActivity(), "彻底删除文件", "彻底删除文件将不可回复\n您确定要彻底删除吗?", "确定", (value) -> {
                // 调用批量彻底删除接口
                MeetingHttp meetingHttp = new MeetingHttp();
                meetingHttp.batchDestroy(selectedItems, result -> {
                    if (result) {
                        ToastUtils.showToast(getActivity(), "彻底删除成功");
                        dismissForAlpha();
                    } else {
                        ToastUtils.showToast(getActivity(), "彻底删除失败");
                    }
                });
            });
        });
    }
    
    /**
     * The buttons shown are chosen once from the cached isRecycle flag; later changes to the cache
     * don't update them.
     */
    private void updateMenuVisibility() {
        HomeRecordListCache.Entity entity = HomeRecordListCache.getEntity();
        boolean isRecycle = entity.isRecycle();
        
        if (isRecycle) {
            // 回收站特有
            rlGenerateSummary.setVisibility(View.GONE);
            rlMove.setVisibility(View.GONE);
            rlDelete.setVisibility(View.GONE);
            rlRestore.setVisibility(View.VISIBLE);
            rlPermanentDelete.setVisibility(View.VISIBLE);
        } else {
            // 其他文件夹
            rlGenerateSummary.setVisibility(View.VISIBLE);
            rlMove.setVisibility(View.VISIBLE);
            rlDelete.setVisibility(View.VISIBLE);
            rlRestore.setVisibility(View.GONE);
            rlPermanentDelete.setVisibility(View.GONE);
        }
    }

    /**
     * For example, 3 selected gives 已选择(3).
     */
    private void updateTitle(int selectedCount) {
        tvTitle.setText("已选择" + "(" + selectedCount + ")");
    }
    
    /**
     * Move, delete, restore and permanent delete follow the count: 1.0 when at least one is
     * selected and 0.65 at 0. Generate summary follows the record states instead and is also
     * enabled or disabled. Buttons hidden by updateMenuVisibility are left as they are.
     */
    private void updateButtonsAlpha(int selectedCount) {
        float enableAlpha = selectedCount > 0 ? 1.0f : 0.65f;
        
        // 更新生成纪要按钮（特殊逻辑）
        if (rlGenerateSummary.getVisibility() == View.VISIBLE) {
            boolean hasValidRecord = checkHasValidRecordForSummary();
            rlGenerateSummary.setAlpha(hasValidRecord ? 1.0f : 0.65f);
            rlGenerateSummary.setEnabled(hasValidRecord);
        }
        
        // 更新其他按钮
        if (rlMove.getVisibility() == View.VISIBLE) {
            rlMove.setAlpha(enableAlpha);
        }
        if (rlDelete.getVisibility() == View.VISIBLE) {
            rlDelete.setAlpha(enableAlpha);
        }
        if (rlRestore.getVisibility() == View.VISIBLE) {
            rlRestore.setAlpha(enableAlpha);
        }
        if (rlPermanentDelete.getVisibility() == View.VISIBLE) {
            rlPermanentDelete.setAlpha(enableAlpha);
        }
    }
    
    /**
     * 检查选中的记录中是否有状态为2、6或99的记录
     */
    private boolean checkHasValidRecordForSummary() {
        // Returns false when the adapter is not yet built, so this can run before
        // initRecyclerView.
        if (adapter == null){
            return false;
        }
        
        List<MeetingHttp.Record> selectedRecords = adapter.getSelectedRecords();

        if (selectedRecords == null || selectedRecords.isEmpty()) {
            return false;
        }
        
        // One match is enough: selected states [1, 6] give true, and [1, 3] give false.
        for (MeetingHttp.Record record : selectedRecords) {
            int state = record.getState();
            if (state == 6 || state == 2 || state == 99) {
                return true;
            }
        }
        
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.popup_meeting_select;
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * 选中的录音记录项，与H5页面交换的实体
     */
    public static class ConnRecord {
        /**
         * These fields are filled only by the summary handler, which, as code in the same
         * top-level class, can set them despite their private access; state holds the record's
         * state as a string.
         */
        private String conNo;
        private String title;
        private String state;
        private String conDuration;
    }
}
