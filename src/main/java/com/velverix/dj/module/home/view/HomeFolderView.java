/*
 * Drives the home screen's left-side drawer, which shows file counts, folders and labels. Once the
 * view is created, a posted task sizes the panel to 80% of the screen width, moves it off-screen,
 * and loads data through CloudFileCache, whose callback fills the three fixed entries and both
 * lists. openFolderView and closeFolderView share currentState and currentAnimatorSet, so a new
 * animation cancels the running one and starts from the panel's current offset. Each entry click
 * first closes the drawer and then, 300 ms later, passes the chosen title, count and key to
 * HomeRecordListCache.
 */
package com.velverix.dj.module.home.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velverix.dj.R;
import com.velverix.dj.common.base.BaseAppView;
import com.velverix.dj.core.http.FileHttp;
import com.velverix.dj.core.http.cache.CloudFileCache;
import com.velverix.dj.module.home.HomeRecordListCache;
import com.velverix.dj.module.popup.AddFolderPopup;
import com.velverix.dj.module.popup.BottomMenuPopup;
import com.velverix.dj.module.popup.ConfirmPopup;
import com.syvivel.common.base.adapter.XBaseRecViewHolder;
import com.syvivel.common.base.adapter.XRecyclerAdapter;
import com.syvivel.common.utils.ColorUtils;
import com.syvivel.common.utils.StrUtils;
import com.syvivel.common.utils.ToastUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 首页侧边展开视图
 */
public class HomeFolderView extends BaseAppView {

    /**
     * Folder and label lists; each gets a fresh layout manager and adapter whenever the
     * CloudFileCache callback runs.
     */
    RecyclerView rvFolder;
    RecyclerView rvLabel;

    /**
     * Fixed entries for all files, uncategorized files and the recycle bin; their text and click
     * handlers are rebound from each entity the callback delivers.
     */
    TextView tv_folder_all;
    TextView tv_folder_not;
    TextView tv_folder_del;

    /**
     * lly_view_0 is the dimming overlay whose background colour and visibility are animated;
     * rly_view_0 is the panel inside it that slides on translationX. A click on either one closes
     * the drawer.
     */
    LinearLayout lly_view_0;
    RelativeLayout rly_view_0;

    /**
     * State of the side drawer. The drawer starts CLOSED, and only openFolderView and closeFolderView change
     * it.
     */
    private static final int STATE_CLOSED = 0;          // 已关闭
    private static final int STATE_OPENING = 1;         // 正在打开
    private static final int STATE_OPENED = 2;          // 已打开
    private static final int STATE_CLOSING = 3;         // 正在关闭

    /**
     * Length in ms of both the open and the close animation; the 300 ms delays before list updates
     * rely on it staying shorter.
     */
    private int OPEN_FOLDER_VIEW_DURATION_TIME = 250;
    private int currentState = STATE_CLOSED;             // 当前状态
    /**
     * The set running now, or null; both listeners clear it when their set ends or is cancelled,
     * so a non-null value means an animation may still be in flight.
     */
    private AnimatorSet currentAnimatorSet;              // 当前动画集合

    public HomeFolderView(Activity activity, View view) {
        super(activity, view);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_home;
    }

    @Override
    protected void initView() {
        lly_view_0 = findView(R.id.lly_view_0);
        // Hidden at start to match STATE_CLOSED; openFolderView makes it visible and the end of
        // the close animation hides it again.
        lly_view_0.setVisibility(View.GONE);

        rly_view_0 = findView(R.id.rly_view_0);

        tv_folder_all = findView(R.id.tv_folder_all);
        tv_folder_not = findView(R.id.tv_folder_not);
        tv_folder_del = findView(R.id.tv_folder_del);

        rvFolder = findView(R.id.rv_folder);
        rvLabel = findView(R.id.rv_label);

        rly_view_0.setOnClickListener(v -> closeFolderView());
        lly_view_0.setOnClickListener(v -> closeFolderView());      // 点击空白区域关闭页面

        // 点击关闭文件夹视图
        findView(R.id.tv_close_view_0, v -> closeFolderView());

        // 添加文件夹按钮
        findView(R.id.tv_folder_add, v -> {
            // Opens the same popup that is used for renaming, here with no folder number, title or
            // colour set.
            new AddFolderPopup(getActivity()).showForAlpha();
        });

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onCreateView() {

        // 初始化文件夹和文件标签
        getView().post(() -> {
            initFolderViewLayout();
            initFolderNum();
        });

    }

    private void initFolderNum() {
        // The callback receives the cached counts and lists. Every handler below captures this
        // entity, so a click reports the numbers it held when it was bound, and a later callback
        // replaces the texts, listeners and adapters.
        new CloudFileCache(getActivity(), entity ->{

            // ---------------全部文件----->------------------------------
            tv_folder_all.setText(StrUtils.format("全部文件({})", entity.getTotalNum()));
            tv_folder_all.setOnClickListener(v ->{

                closeFolderView();
                // The 300 ms delay is longer than the 250 ms close animation, so the list behind
                // updates only after the drawer has slid away. Keep it above
                // OPEN_FOLDER_VIEW_DURATION_TIME.
                getView().postDelayed(() -> {
                    // A null folder number selects all files; the delete path makes the same call
                    // when it falls back.
                    HomeRecordListCache.updateFolder(StrUtils.format("全部文件({})", entity.getTotalNum())
                            , entity.getTotalNum(), null);

                }, 300);

            });


            // ---------------未分类文件----->------------------------------
            tv_folder_not.setText(StrUtils.format("未分类文件({})", entity.getUncategorizedNum()));
            tv_folder_not.setOnClickListener(v -> {
                closeFolderView();

                getView().postDelayed(() -> {
                    // The uncategorized and recycle-bin entries follow the same close-then-delay
                    // pattern, each with its own HomeRecordListCache call.
                    HomeRecordListCache.updateUncate(StrUtils.format("未分类文件({})", entity.getUncategorizedNum())
                            , entity.getUncategorizedNum());

                }, 300);

            });

            // ---------------回收站----->------------------------------
            tv_folder_del.setText(StrUtils.format("回收站({})", entity.getRecycleNum()));
            tv_folder_del.setOnClickListener(v -> {
                closeFolderView();

                getView().postDelayed(() -> {
                    HomeRecordListCache.updateDel(StrUtils.format("回收站({})", entity.getRecycleNum())
                            , entity.getRecycleNum());

                }, 300);

            });


            // ---------------文件夹数据---------------------
            initFolderList(entity.getFolderList());
            // ---------------标签数据---------------------
            initLabelList(entity.getConLabelList());

        });

    }

    /**
     * 初始化文件夹视图的宽度和初始位置
     */
    private void initFolderViewLayout() {
        // The cast requires rly_view_0's parent to be a LinearLayout; with any other parent type
        // it throws ClassCastException.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rly_view_0.getLayoutParams();
        int screenWidth = getActivity().getResources().getDisplayMetrics().widthPixels;

        // 设置为屏幕的 80%
        params.width = (int) (screenWidth * 0.8);
        rly_view_0.setLayoutParams(params);

        // On a screen 1080 px wide the panel is 864 px and starts at translationX -864, wholly
        // left of the screen.
        rly_view_0.setTranslationX(-params.width);          // 初始位置在屏幕左侧外部
        // Zero alpha matches the start colour of the open animation's background fade.
        lly_view_0.setBackgroundColor(Color.argb(0, 0, 0, 0));                // 初始透明

    }

    /**
     * 打开文件夹视图
     */
    public void openFolderView() {

        // 如果已经打开或正在打开，不重复执行
        if (currentState == STATE_OPENED || currentState == STATE_OPENING) {
            return;
        }

        // 取消之前的动画
        if (currentAnimatorSet != null && currentAnimatorSet.isRunning()) {
            // AnimatorSet.cancel reports onAnimationCancel and then onAnimationEnd to its
            // listeners, so a cancelled close still runs its end handler, which sets CLOSED and
            // hides the overlay. The state and visibility are therefore set only after this call.
            currentAnimatorSet.cancel();
        }

        currentState = STATE_OPENING;
        lly_view_0.setVisibility(View.VISIBLE);

        // 从左侧滑入动画
        ObjectAnimator translateAnimator = ObjectAnimator.ofFloat(rly_view_0, "translationX", rly_view_0.getTranslationX(), 0);
        // Starting from the current offset lets an interrupted close reverse smoothly: if it
        // stopped at -400 of -864, the panel slides from -400 to 0, still over the full 250 ms.
        translateAnimator.setDuration(OPEN_FOLDER_VIEW_DURATION_TIME);

        // 背景透明度动画
        ObjectAnimator alphaAnimator = ObjectAnimator.ofArgb(lly_view_0, "backgroundColor",
            Color.argb(0, 0, 0, 0), Color.argb(153, 0, 0, 0));
        // The fade goes from alpha 0 to 153, about 60% black (153/255), and always starts at 0
        // whatever colour the overlay currently shows.
        alphaAnimator.setDuration(OPEN_FOLDER_VIEW_DURATION_TIME);

        // 组合动画
        currentAnimatorSet = new AnimatorSet();
        currentAnimatorSet.playTogether(translateAnimator, alphaAnimator);

        // 添加动画监听器
        currentAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // This also runs right after onAnimationCancel when closeFolderView cancels the
                // set; closeFolderView then sets CLOSING, so the OPENED written here does not
                // last.
                currentState = STATE_OPENED;
                currentAnimatorSet = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // 动画被取消时，状态会由新的动画处理
                currentAnimatorSet = null;
            }
        });

        currentAnimatorSet.start();

    }

    /**
     * 关闭文件夹视图
     */
    public void closeFolderView() {

        // 如果已经关闭或正在关闭，不重复执行
        if (currentState == STATE_CLOSED || currentState == STATE_CLOSING) {
            return;
        }

        // 取消之前的动画
        if (currentAnimatorSet != null && currentAnimatorSet.isRunning()) {
            currentAnimatorSet.cancel();
        }

        // Set after the cancel above, because a cancelled open set still runs its onAnimationEnd
        // and writes OPENED.
        currentState = STATE_CLOSING;
        // This reads the width set in initFolderViewLayout, so that method must have run first. The target
        // offset is minus the full width, which is fully off-screen.
        int width = rly_view_0.getLayoutParams().width;

        // 向左滑出动画
        ObjectAnimator translateAnimator = ObjectAnimator.ofFloat(rly_view_0, "translationX", rly_view_0.getTranslationX(), -width);
        translateAnimator.setDuration(OPEN_FOLDER_VIEW_DURATION_TIME);

        // 背景透明度动画
        ObjectAnimator alphaAnimator = ObjectAnimator.ofArgb(lly_view_0, "backgroundColor",
                Color.argb(153, 0, 0, 0), Color.argb(0, 0, 0, 0));
        // The fade runs from alpha 153 to 0, the reverse of the open fade.
        alphaAnimator.setDuration(OPEN_FOLDER_VIEW_DURATION_TIME);

        // 组合动画
        currentAnimatorSet = new AnimatorSet();
        currentAnimatorSet.playTogether(translateAnimator, alphaAnimator);

        // 添加动画监听器
        currentAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The overlay is hidden only here, when the slide-out ends, so it stays visible
                // and clickable while the drawer closes.
                lly_view_0.setVisibility(View.GONE);
                currentState = STATE_CLOSED;
                currentAnimatorSet = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // 动画被取消时，状态会由新的动画处理
                currentAnimatorSet = null;
            }
        });

        currentAnimatorSet.start();

    }

    /**
     * 检查视图是否已打开
     */
    public boolean isFolderViewOpened() {
        // OPENING counts as open and CLOSING as closed, so the answer follows the direction of the
        // latest call rather than the panel's position.
        return currentState == STATE_OPENED || currentState == STATE_OPENING;
    }

    /**
     * 初始化文件夹数据
     */
    private void initFolderList(List<CloudFileCache.Folder> folderList){
        // Called from the CloudFileCache callback; each call builds a new adapter that replaces
        // any earlier one.
        rvFolder.setLayoutManager(new LinearLayoutManager(getActivity()));
        XRecyclerAdapter<CloudFileCache.Folder> adapter = new XRecyclerAdapter<CloudFileCache.Folder>(getActivity()) {
            @Override
            public int getItemLayoutId() {
                return R.layout.item_home_folder;
            }

            @Override
            public void showItemView(XBaseRecViewHolder holder, CloudFileCache.Folder folder, int position) {
                // Runs for each bound row; the listeners below capture this row's folder, so they
                // act on the item as it was bound.
                TextView tv_title = holder.findView(R.id.tv_title);
                ImageView iv_img = holder.findView(R.id.iv_img);
                // A null name shows as "未命名" here and in the title the click sets, but the menu
                // below passes the raw name.
                tv_title.setText(StrUtils.format("{}({})", folder.getName() == null ? "未命名" : folder.getName(), folder.getFileNum()));

                // 点击文件夹
                holder.findView(R.id.lly_bg, v -> {
                    // Same close-then-300 ms pattern as the fixed entries, here passing this
                    // folder's number as the key.
                    HomeFolderView.this.closeFolderView();
                    HomeFolderView.this.getView().postDelayed(() -> {
                        HomeRecordListCache.updateFolder(StrUtils.format("{}({})", folder.getName() == null ? "未命名" : folder.getName(), folder.getFileNum())
                                , folder.getFileNum(), folder.getFolderNo());

                    }, 300);
                });

                // 更多
                holder.findView(R.id.rv_more, v -> {
                    BottomMenuPopup menuPopup = new BottomMenuPopup(getActivity());
                    menuPopup.setTitle(StrUtils.format("当前文件夹:{}", folder.getName()));


                    // 重命名
                    menuPopup.add("重命名文件夹", R.drawable.ic_edit_1, ColorUtils.getColor(R.color.black),() ->{
                        // Reuses the add-folder popup, preloaded with this folder's number, name
                        // and colour.
                        AddFolderPopup addFolderPopup = new AddFolderPopup(getActivity());
                        addFolderPopup.setFolderNo(folder.getFolderNo());
                        addFolderPopup.setTitle(folder.getName());
                        addFolderPopup.setSelectedColor(folder.getColor());
                        addFolderPopup.showForAlpha();
                    });

                    // 删除
                    menuPopup.add("删除文件夹", R.drawable.ic_del_3, ColorUtils.getColor(R.color.red_4040),() ->{

                        ConfirmPopup toastPopup = new ConfirmPopup(getActivity());
                        toastPopup.setContent(StrUtils.format("删除文件夹：{}", folder.getName())
                                , "删除文件夹也会同时删除其中的所有文件。\n您确定要删除吗？");
                        toastPopup.setOnClickRightListenerDel("确定", v1 ->{
                            // The callback reports a single boolean. The toast shows either
                            // outcome, and the switch of the list below runs only on success.
                            new FileHttp().del(folder.getFolderNo(), success -> {
                                ToastUtils.showToast(getActivity(), success ? "删除成功" : "删除失败");

                                // Once the folder is deleted, and it is the one currently shown,
                                // the view falls back to all files; the counts are refreshed after.
                                String folderNo = HomeRecordListCache.getEntity().getFolderNo();
                                if(success && StrUtils.equals(folder.getFolderNo(), folderNo)){
                                    // The counts come from a new CloudFileCache's getData, not
                                    // from the entity that built this drawer.
                                    CloudFileCache.Entity entity = new CloudFileCache().getData();
                                    HomeRecordListCache.updateFolder(StrUtils.format("全部文件({})", entity.getTotalNum())
                                            , entity.getTotalNum(), null);
                                }
                            });

                        });
                        toastPopup.showForAlpha();

                    });


                    // Items appear in the order they were added: rename, then delete.
                    menuPopup.show();

                });


                // Keys are exact upper-case hex strings, so a colour in another case or format, or
                // null, finds no entry and falls back to ic_folder_1.
                Integer iconId = MAP_COLOR.get(folder.getColor());
                if(iconId == null) iconId = R.drawable.ic_folder_1;
                iv_img.setImageResource(iconId);


            }
        };

        rvFolder.setAdapter(adapter);
        adapter.setData(folderList);

    }

    /**
     * Maps a folder's colour string to its icon; it is filled once in the static block and only
     * read after that.
     */
    private static final Map<String, Integer> MAP_COLOR = new HashMap<>();
    static {
        MAP_COLOR.put("#0076FF", R.drawable.ic_folder_2);
        MAP_COLOR.put("#FF9000", R.drawable.ic_folder_5);
        MAP_COLOR.put("#20B442", R.drawable.ic_folder_4);
        MAP_COLOR.put("#8450F8", R.drawable.ic_folder_6);
        MAP_COLOR.put("#000000", R.drawable.ic_folder_1);
        MAP_COLOR.put("#04D6E5", R.drawable.ic_folder_3);
        MAP_COLOR.put("#FF0000", R.drawable.ic_folder_7);
    }

    /**
     * 初始化标签数据
     */
    private void initLabelList(List<CloudFileCache.ConLabel> labelList){
        // Built the same way as the folder list, with a row click but no menu.
        rvLabel.setLayoutManager(new LinearLayoutManager(getActivity()));
        XRecyclerAdapter<CloudFileCache.ConLabel> adapter = new XRecyclerAdapter<CloudFileCache.ConLabel>(getActivity()) {
            @Override
            public int getItemLayoutId() {
                return R.layout.item_home_label;
            }

            @Override
            public void showItemView(XBaseRecViewHolder holder, CloudFileCache.ConLabel label,  int position) {

                TextView tv_title = holder.findView(R.id.tv_title);
                // A null label shows as 未命名 here, while the click handler below formats and passes
                // the raw label.
                tv_title.setText(StrUtils.format("{}({})", label.getConLabel() == null ? "未命名" : label.getConLabel(), label.getFileNum()));

                holder.findView(R.id.lly_bg, v -> {
                    HomeFolderView.this.closeFolderView();

                    HomeFolderView.this.getView().postDelayed(() -> {
                        // The label text also serves as the key passed to HomeRecordListCache.
                        HomeRecordListCache.updateCon(StrUtils.format("{}({})", label.getConLabel(), label.getFileNum())
                                , label.getFileNum(), label.getConLabel());

                    }, 300);
                });

            }
        };
        rvLabel.setAdapter(adapter);
        // Rows are bound through showItemView above.
        adapter.setData(labelList);


    }

}
