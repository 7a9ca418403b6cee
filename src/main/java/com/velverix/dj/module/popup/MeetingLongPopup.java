/*
 * A popup of actions for a long-pressed item, offering edit title and delete. The static init sets
 * the title line, stores both callbacks and shows the popup with alpha. Each action first fades
 * the popup, then calls its callback if one is set. The backdrop and the close icon just dismiss.
 */
package com.velverix.dj.module.popup;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.velverix.dj.R;
import com.velverix.dj.common.impl.OnCallbackListener;
import com.syvivel.common.base.popup.BasePopup;

public class MeetingLongPopup extends BasePopup {

    private OnCallbackListener onDeleteListener;
    private OnCallbackListener onEditorListener;

    public OnCallbackListener getOnDeleteListener() {
        return onDeleteListener;
    }

    public OnCallbackListener getOnEditorListener() {
        return onEditorListener;
    }

    public MeetingLongPopup(Activity activity){
        super(activity);
    }

    /**
     * Puts a fixed label and spaces before the given title; init calls it right after
     * construction, so tv_title must already be in the popup's view.
     */
    private void setTitle(String title){
        ((TextView)findView(R.id.tv_title)).setText("操作    "+title);
    }

    @Override
    protected void initView(){

        findView(R.id.tv_bg,v -> dismiss());
        findView(R.id.ic_close,v -> dismiss());
        // The popup fades before the null check, so a tap closes it even when no callback is set.
        findView(R.id.tv_edit_title,v ->{
            dismissForAlpha();
            if (onEditorListener == null){
                return;
            }
            onEditorListener.callback();
        });
        findView(R.id.tv_delete,v ->{
            dismissForAlpha();
            if (onDeleteListener == null){
                return;
            }
            onDeleteListener.callback();
        });


    }

    /**
     * The callbacks are set straight on the fields, since the class has getters but no setters for
     * them.
     */
    public static void init(Activity activity,String title,OnCallbackListener onDeleteListener,OnCallbackListener onEditorListener){
        MeetingLongPopup popup = new MeetingLongPopup(activity);
        popup.setTitle(title);
        popup.onDeleteListener = onDeleteListener;
        popup.onEditorListener = onEditorListener;
        popup.showForAlpha();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.popup_meeting_long;
    }

    @Override
    public void onClick(View v) {

    }
}
