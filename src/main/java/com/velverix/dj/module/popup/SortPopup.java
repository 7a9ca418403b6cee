/*
 * Lets the user pick one of six sort modes, made of three fields each in ascending or descending
 * order, and keeps the choice in shared preferences through the nested Cache. initView binds the
 * six options and marks the saved one as selected. onClick then replaces the selection, saves the
 * field and order, notifies the listener, fades the popup out and, 400 ms later, re-applies
 * HomeRecordListCache's entity. showForViewDown sizes a spacer from an anchor view's screen
 * position before fading in, so the menu sits relative to that anchor.
 */
package com.velverix.dj.module.popup;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velverix.dj.R;
import com.velverix.dj.module.home.HomeRecordListCache;
import com.syvivel.common.base.db.BaseSharedPreferences;
import com.syvivel.common.base.popup.BasePopup;
import com.syvivel.common.utils.DensityUtils;
import com.syvivel.common.utils.SystemUtils;

/**
 * 排序方式选择弹框
 */
public class SortPopup extends BasePopup implements View.OnClickListener {

    /**
     * Each pair maps to a stored field: Create to con_date, Input to create_time and Edit to
     * update_time.
     */
    TextView tvAscCreate, tvDescCreate,    // 创建时间正序/倒序
            tvAscInput, tvDescInput,      // 导入时间正序/倒序
            tvAscEdit, tvDescEdit;       // 更新时间正序/倒序


    private Context mContext;
    private OnSortChangeListener onSortChangeListener;

    public SortPopup(Activity mContext) {
        super(mContext);
        this.mContext = mContext;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.popup_sort1;
    }

    @Override
    protected void initView() {

        // 初始化控件
        tvAscCreate = findView(R.id.tv_asc_create);
        tvDescCreate = findView(R.id.tv_desc_create);

        tvAscInput = findView(R.id.tv_asc_input);
        tvDescInput = findView(R.id.tv_desc_input);

        tvAscEdit = findView(R.id.tv_asc_edit);
        tvDescEdit = findView(R.id.tv_desc_edit);

        // 设置点击事件
        tvAscCreate.setOnClickListener(this);
        tvDescCreate.setOnClickListener(this);
        tvAscInput.setOnClickListener(this);
        tvDescInput.setOnClickListener(this);
        tvAscEdit.setOnClickListener(this);
        tvDescEdit.setOnClickListener(this);

        // 初始化当前排序状态
        loadCurrentSortType();

        // 点击背景关闭菜单
        findView(R.id.tv_bg, v -> dismissForAlpha());

    }

    public void showForViewDown(View view) {


        // The spacer above the menu also closes the popup when tapped.
        View vSpace =findView(R.id.v_space);

        vSpace.setOnClickListener(v->dismissForAlpha());

        int[] location = new int[2];
        view.getLocationOnScreen(location); // 获取view在屏幕中的绝对位置

        ViewGroup.LayoutParams layoutParams = vSpace.getLayoutParams();
        // The height is the anchor's top edge y on screen plus 10dp in pixels. For example, an
        // anchor at y 300 on a 3x density screen gives 300 + 30 = 330 px.
        layoutParams.height = location[1] + DensityUtils.dip2px(10);

        // The changed params must be set back for the new height to take effect in layout.
        vSpace.setLayoutParams(layoutParams);

        showForAlpha();
    }

    /**
     * 加载当前保存的排序类型
     */
    private void loadCurrentSortType() {
        // With nothing saved, the defaults create_time and desc apply, so tvDescInput is selected.
        String sortBy = Cache.getSortBy();
        String sortOrder = Cache.getSortOrder();

        clearAllSelectedState();

        // Any order other than asc is treated as descending. An unknown field leaves all six
        // options unselected.
        if ("con_date".equals(sortBy)) {
            if ("asc".equals(sortOrder)) {
                setSelectedState(tvAscCreate);
            } else {
                setSelectedState(tvDescCreate);
            }
        } else if ("create_time".equals(sortBy)) {
            if ("asc".equals(sortOrder)) {
                setSelectedState(tvAscInput);
            } else {
                setSelectedState(tvDescInput);
            }
        } else if ("update_time".equals(sortBy)) {
            if ("asc".equals(sortOrder)) {
                setSelectedState(tvAscEdit);
            } else {
                setSelectedState(tvDescEdit);
            }
        }
    }

    /**
     * 清除所有选中状态
     */
    private void clearAllSelectedState() {
        // Resets each option so that the next setSelectedState call leaves a single highlighted
        // choice.
        tvAscCreate.setSelected(false);
        tvDescCreate.setSelected(false);
        tvAscInput.setSelected(false);
        tvDescInput.setSelected(false);
        tvAscEdit.setSelected(false);
        tvDescEdit.setSelected(false);
    }

    /**
     * 设置选中状态
     *
     * @param textView 要设置选中的TextView
     */
    private void setSelectedState(TextView textView) {
        textView.setSelected(true);
    }

    @Override
    public void onClick(View v) {
        // Clearing first keeps at most one option selected. An id not matched below leaves none
        // selected and saves nothing, but the listener is still notified and the popup still
        // closes.
        clearAllSelectedState();

        switch (v.getId()) {
            case R.id.tv_asc_create: // 文件创建时间正序
                setSelectedState(tvAscCreate);
                // The values are saved before the listener runs, so onSortChanged can read the new
                // values through Cache.
                Cache.saveSortType("con_date", "asc");
                break;

            case R.id.tv_desc_create: // 文件创建时间倒序
                setSelectedState(tvDescCreate);
                Cache.saveSortType("con_date", "desc");
                break;

            case R.id.tv_asc_input: // 文件导入时间正序
                setSelectedState(tvAscInput);
                Cache.saveSortType("create_time", "asc");
                break;

            case R.id.tv_desc_input: // 文件导入时间倒序
                setSelectedState(tvDescInput);
                Cache.saveSortType("create_time", "desc");
                break;

            case R.id.tv_asc_edit: // 文件更改时间正序
                setSelectedState(tvAscEdit);
                Cache.saveSortType("update_time", "asc");
                break;

            case R.id.tv_desc_edit: // 文件更改时间倒序
                setSelectedState(tvDescEdit);
                Cache.saveSortType("update_time", "desc");
                break;
        }

        // 通知排序变化
        if (onSortChangeListener != null) {
            // Called for every click on the six options, even when the option chosen is the one
            // already saved.
            onSortChangeListener.onSortChanged();
        }

        // 关闭菜单
        dismissForAlpha();


        // 400 ms after the click, this re-applies the cached entity to HomeRecordListCache, after
        // dismissForAlpha has started.
        getView().postDelayed(() -> HomeRecordListCache.updateEntity(HomeRecordListCache.getEntity()), 400);
    }

    /**
     * 设置排序变化监听
     */
    public void setOnSortChangeListener(OnSortChangeListener listener) {
        this.onSortChangeListener = listener;
    }

    /**
     * 排序变化接口
     */
    public interface OnSortChangeListener {
        /**
         * 排序发生变化时调用
         */
        void onSortChanged();
    }


    /**
     * 保存排序方式缓存
     */
    public static class Cache extends BaseSharedPreferences {

        /**
         * Preference keys. getSortBy and getSortOrder fall back to create_time and desc when a key
         * is missing.
         */
        public static final String SORT_BY = "sort_by";
        public static final String SORT_ORDER = "sort_order";

        /**
         * 保存排序设置
         *
         * @param sortBy    排序字段
         * @param sortOrder 排序方向
         */
        public static void saveSortType(String sortBy, String sortOrder) {
            // Both values are written through SystemUtils.context, so Cache does not need the
            // popup's activity. The two values are stored by separate setString calls.
            setString(SystemUtils.context, SORT_BY, sortBy);
            setString(SystemUtils.context, SORT_ORDER, sortOrder);
        }

        /**
         * 获取排序字段
         *
         * @return 默认导入时间
         */
        public static String getSortBy() {
            return getString(SystemUtils.context, SORT_BY, "create_time");
        }

        /**
         * 获取排序方向
         *
         * @return 默认倒序
         */
        public static String getSortOrder() {
            return getString(SystemUtils.context, SORT_ORDER, "desc");
        }
    }
}
