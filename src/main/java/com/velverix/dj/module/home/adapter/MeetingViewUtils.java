/*
 * Binds one meeting record into a list row and is shared by list adapters such as
 * MeetingSearchAdapter. showItemView fills the title, time, duration, address and folder views,
 * then sets the card's click handler in layers: a base handler chosen by state, replaced for
 * states 2 and 6 inside setStatusDisplay, and replaced again when a MeetingAdapter reports
 * isRecycle(). Because each setOnClickListener replaces the previous handler, the order of these
 * calls decides what a tap does. setLongClickListener opens a popup whose delete and rename
 * actions call MeetingHttp and then update the adapter's data. RedPointCache holds the per-record
 * dot flag that is read and cleared here.
 */
package com.velverix.dj.module.home.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.velverix.dj.R;
import com.velverix.dj.core.cache.RedPointCache;
import com.velverix.dj.core.http.MeetingHttp;
import com.velverix.dj.module.h5.H5Utils;
import com.velverix.dj.module.popup.EditTitlePopup;
import com.velverix.dj.module.popup.MeetingLongPopup;
import com.velverix.dj.module.popup.ConfirmPopup;
import com.syvivel.common.base.adapter.XBaseRecViewHolder;
import com.syvivel.common.base.adapter.XRecyclerAdapter;
import com.syvivel.common.utils.ColorUtils;
import com.syvivel.common.utils.StrUtils;
import com.syvivel.common.utils.SystemUtils;
import com.syvivel.common.utils.ToastUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 会议数据列表显示（HOME-纪要、共享、回收站可共用）
 *
 */
public class MeetingViewUtils {

    /**
     * 文件夹颜色图片展示
     */
    private static final Map<String, Integer>  MAP_COLOR = new HashMap<>();
    static {
        // Keys are matched as exact strings, so a lower-case "#0076ff" misses and falls back to
        // the default icon.
        MAP_COLOR.put("#0076FF", R.drawable.ic_folder_21);
        MAP_COLOR.put("#FF9000", R.drawable.ic_folder_51);
        MAP_COLOR.put("#20B442", R.drawable.ic_folder_41);
        MAP_COLOR.put("#8450F8", R.drawable.ic_folder_61);
        MAP_COLOR.put("#000000", R.drawable.ic_folder_11);
        MAP_COLOR.put("#04D6E5", R.drawable.ic_folder_31);
        MAP_COLOR.put("#FF0000", R.drawable.ic_folder_71);
    }

    /**
     * 获取文件夹图片 R ID
     *
     * @param color
     * @return
     */
    private static Integer getFolderDrawableByColor(String color) {
        Integer resId = MAP_COLOR.get(color);
        // Any color without an entry, including a null one, gets ic_folder_1.
        if (resId == null) {
            resId = R.drawable.ic_folder_1;
        }
        return resId;
    }

    /**
     * 展示item数据
     *
     * @param holder
     * @param item
     * @param position
     * @param adapter
     */
    public static void showItemView(XBaseRecViewHolder holder, MeetingHttp.Record item, int position, XRecyclerAdapter<MeetingHttp.Record> adapter) {
        TextView tvTitle = holder.findView(R.id.tv_title, null);
        TextView tvTime = holder.findView(R.id.tv_time, null);
        TextView tvDuration = holder.findView(R.id.tv_duration, null);
        TextView tvAddress = holder.findView(R.id.tv_addr, null);
        TextView tvType = holder.findView(R.id.tv_type, null);
        TextView tvStatus = holder.findView(R.id.tv_status, null);
        TextView tvFolder = holder.findView(R.id.tv_folder, null);
        // Null fields get fixed placeholder text, so a reused row never keeps the previous
        // record's text.
        tvTitle.setText(item.getTitle() != null ? item.getTitle() : "无标题");
        ImageView ivPoint = holder.findView(R.id.iv_point);
        // Rows are recycled, so the dot is hidden on every bind; only setStatusDisplay shows it
        // again, for states 2 and 6.
        ivPoint.setVisibility(View.GONE);
        tvType.setText(item.getConLabel() != null ? item.getConLabel() : "未知类型");
        CardView cvBg = holder.findView(R.id.cv_bg);
        // Drops the previous record's handler before the state branches below attach a new one.
        cvBg.setOnClickListener(null);
        tvTime.setText(item.getConDate() != null ? item.getConDate() : "无时间");
        if (item.getConDuration() != null) {
            tvDuration.setVisibility(View.VISIBLE);
            tvDuration.setText(item.getConDuration());
        } else {
            tvDuration.setVisibility(View.GONE);
        }
        /**
         * 地址
         */
        if (StrUtils.isNotEmpty(item.getAddress()) && StrUtils.isNotEmpty(item.getAddress().replace(" ", ""))) {
            tvAddress.setText(item.getAddress());
            tvAddress.setVisibility(View.VISIBLE);
        } else {
            tvAddress.setVisibility(View.GONE);
        }
        tvStatus.setVisibility(View.VISIBLE);
        /**
         * 文件夹名称和颜色
         */
        tvFolder.setVisibility(View.GONE);
        if (StrUtils.isNotEmpty(item.getFolderName()) && StrUtils.isNotEmpty(item.getFolderColor())) {
            tvFolder.setText(item.getFolderName());
            tvFolder.setVisibility(View.VISIBLE);

            String color = item.getFolderColor();
            if (color == null) {
                color = "#8450F8";
            }
            // Color.parseColor throws IllegalArgumentException on a string it cannot read, which
            // falls back to black text; the icon lookup uses the same string, so such a color also
            // gets the default folder icon.
            try {
                tvFolder.setTextColor(Color.parseColor(color));
            } catch (IllegalArgumentException e) {
                tvFolder.setTextColor(Color.BLACK);
            }

            Integer resId = getFolderDrawableByColor(color);
            tvFolder.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
        }
        /**
         * 可进入详情的状态，其余状态点击提示错误信息
         */
        if (item.getState() == 5 || item.getState() == 2 || item.getState() == 3
                || item.getState() == 21 || item.getState() == 31 || item.getState() == 51
                || item.getState() == 93 || item.getState() == 41 || item.getState() == 42) {
            setBgClick(cvBg, item, adapter.getActivity());
        } else {
            cvBg.setOnClickListener(v -> {
                if (StrUtils.isNotEmpty(item.getErrorInfo())) {
                    ToastUtils.showToast(adapter.getActivity(), item.getErrorInfo());

                }
            });
        }

        /**
         * 不同状态下处理逻辑，如点击跳转到不同的页面
         */
        setStatusDisplay(tvStatus, ivPoint, cvBg, item, adapter.getActivity());

        /**
         * 长按事件
         */
        setLongClickListener(cvBg, tvTitle, item, position, adapter);

        /**
         *
         * 关闭回收站点击事件
         */
        if (adapter instanceof MeetingAdapter && ((MeetingAdapter) adapter).isRecycle()) {
            cvBg.setOnClickListener(v -> {
                ToastUtils.showToast(SystemUtils.context, "回收站中无法查看纪要详情，请先恢复纪要数据。");
            });
        }
    }

    private static void setBgClick(CardView cvBg, MeetingHttp.Record item, Activity act) {
        cvBg.setOnClickListener(v -> {
            H5Utils.startDetailActivity(act, item.getId(), item.getConNo());
        });
    }

    /**
     * 根据状态不同，效果以及跳转的 Activity 都不同
     *
     * @param tvStatus
     * @param cvBg
     * @param item
     */
    private static void setStatusDisplay(TextView tvStatus, ImageView ivPoint, CardView cvBg, MeetingHttp.Record item, Activity act) {
        // Only cases 2 and 6 replace the click handler; a state with no case gets empty status
        // text.
        switch (item.getState()) {
            case 0:
                tvStatus.setText("待录制");
                tvStatus.setTextColor(ColorUtils.getColor(R.color.app_title_color));
                break;

            case 1:
                tvStatus.setText("正在录音");
                tvStatus.setTextColor(ColorUtils.getColor(R.color.red_5f4e));
                break;

            case 42:
                tvStatus.setText("已检查");
                tvStatus.setTextColor(ColorUtils.getColor(R.color.black_50));
                break;
            case 43:
                tvStatus.setText("翻译中");
                tvStatus.setTextColor(ColorUtils.getColor(R.color.black_50));
                break;

            case 2:
                tvStatus.setText("待生成纪要");
                // RedPointCache decides from id, state and date whether to show the dot; a tap
                // hides it in the view and in the cache before opening the detail page.
                if (RedPointCache.isPointShow(item.getId(), item.getState(),item.getConDate())) {
                    ivPoint.setVisibility(View.VISIBLE);
                }
                tvStatus.setTextColor(ColorUtils.getColor(R.color.app_title_color));
                cvBg.setOnClickListener(v -> {
                    ivPoint.setVisibility(View.GONE);
                    RedPointCache.setNotShowPoint(item.getId(), item.getState());
                    H5Utils.startDetailActivity(act, item.getId(), item.getConNo());
                });
                break;
            case 93:
                tvStatus.setText("生成纪要出错");
                tvStatus.setTextColor(ColorUtils.getColor(R.color.red_5f4e));
                break;
            case 3:
            case 21:
            case 31:
                tvStatus.setText("转写中");
                tvStatus.setTextColor(ColorUtils.getColor(R.color.app_title_color));
                break;

            case 5:
            case 51:
                tvStatus.setText("生成纪要中");
                tvStatus.setTextColor(ColorUtils.getColor(R.color.app_title_color));
                break;

            case 4:
                tvStatus.setText("转写完成待生成纪要");
                tvStatus.setTextColor(ColorUtils.getColor(R.color.black_50));
                break;

            case 6:
                // For state 6 the status text shows only together with the dot; once the dot is
                // cleared, later binds hide the text.
                tvStatus.setVisibility(View.GONE);
                if (RedPointCache.isPointShow(item.getId(), item.getState(),item.getConDate())) {
                    ivPoint.setVisibility(View.VISIBLE);
                    tvStatus.setVisibility(View.VISIBLE);
                }
                tvStatus.setText("纪要已生成");
                tvStatus.setTextColor(ColorUtils.getColor(R.color.app_title_color));
                cvBg.setOnClickListener(v -> {
                    ivPoint.setVisibility(View.GONE);
                    RedPointCache.setNotShowPoint(item.getId(), item.getState());
                    // State 6 opens the points page instead of the detail page.
                    H5Utils.startPointsActivity(act, item.getId(), item.getConNo());
                });
                break;

            case 41:
                tvStatus.setText("待检查");
                tvStatus.setTextColor(ColorUtils.getColor(R.color.black_50));
                break;
            case 99:
            tvStatus.setText("时长不足");
            tvStatus.setTextColor(ColorUtils.getColor(R.color.red_5f4e));
            break;
            case 92:
                tvStatus.setText("转写出错");
                tvStatus.setTextColor(ColorUtils.getColor(R.color.red_5f4e));
                break;

            case 91:
                tvStatus.setText("录音出错");
                tvStatus.setTextColor(ColorUtils.getColor(R.color.red_5f4e));
                break;
            default:
                tvStatus.setText("");
        }
    }

    /**
     * 设置长按事件弹窗
     *
     * @param cvBg
     * @param tvTitle
     * @param data
     * @param position
     * @param adapter
     */
    private static void setLongClickListener(CardView cvBg, TextView tvTitle, MeetingHttp.Record data, int position, XRecyclerAdapter<MeetingHttp.Record> adapter) {
        /**
         * 关闭回收站弹窗点击事件（非共享）
         */
        if (adapter instanceof MeetingAdapter && ((MeetingAdapter) adapter).isRecycle()) {
            // In recycle mode there is no popup, and returning false leaves the long press
            // unconsumed.
            cvBg.setOnLongClickListener(v -> false);
            return;
        }else{
            cvBg.setOnLongClickListener(v -> {
                // The first callback is the delete action and the second is the rename action;
                // delete picks notNormalDel or normalDel by the same isRecycle() check.
                MeetingLongPopup.init(adapter.getActivity(), data.getTitle(), () -> {
                    /**
                     * 真实删除
                     */
                    if (adapter instanceof MeetingAdapter && ((MeetingAdapter) adapter).isRecycle()) {
                        notNormalDel(data, position, adapter);
                    } else {
                        normalDel(data, position, adapter);
                    }
                }, () -> {
                    /**
                     * 标题修改弹窗
                     */
                    String title = tvTitle.getText().toString();
                    EditTitlePopup.init(adapter.getActivity(), title, newTitle -> {
                        // Only the title is sent, keyed by conNo; the third argument is passed as
                        // null.
                        new MeetingHttp().updateInfo(data.getConNo(), newTitle, null, success -> {
                            ToastUtils.showToast(adapter.getActivity(), success ? "修改成功" : "修改失败");
                            if (success) {
                                // The record keeps the new title, and the rows are redrawn from
                                // the records: this row's view may show another record by now.
                                data.setTitle(newTitle);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    });

                });
                // Consumes the long press, so lifting the finger does not also open the record.
                return true;
            });
        }
    }

    /**
     * 恢复箱删除数据
     *
     * @param item
     * @param position
     * @param adapter
     */
    private static void normalDel(MeetingHttp.Record item, int position, XRecyclerAdapter<MeetingHttp.Record> adapter) {
        // Asks for confirmation, deletes by conNo, and only on success removes the row at the
        // position captured when this row was bound.
        ConfirmPopup.showByDelete(adapter.getActivity(), item.getTitle(), "确定要删除吗?", "确定", v -> new MeetingHttp().delete(item.getConNo(), success -> {
            ToastUtils.showToast(adapter.getActivity(), success ? "删除成功" : "删除失败");
            /**
             * 操作成功，移除集合数组中的数据，refresh
             */
            if (success) {
                adapter.removeElement(position);
            }
        }));
    }


    /**
     * 真实删除数据（批量删除，入参含有纪要 ID，即 No）
     *
     * @param item
     * @param position
     * @param adapter
     */
    private static void notNormalDel(MeetingHttp.Record item, int position, XRecyclerAdapter<MeetingHttp.Record> adapter) {
        ConfirmPopup.showByDelete(adapter.getActivity(), "彻底删除文件", "彻底删除文件将不可回复\n您确定要彻底删除吗?", "确定", v -> {
            // batchDestroy takes a list, so the single conNo is wrapped in a one-element list.
            new MeetingHttp().batchDestroy(Collections.singletonList(item.getConNo()), success -> {
                ToastUtils.showToast(adapter.getActivity(), success ? "删除成功" : "删除失败");
                if (success) {
                    adapter.removeElement(position);
                }
            });
        });
    }
}
