/*
 * A popup for entering or changing a nickname. The static init builds it, stores the listener,
 * fills in the given text and shows it. Tapping the agree view checks the text and, if it passes,
 * hands it to the listener and closes the popup. The close icon and the backdrop view close it
 * with the alpha dismissal. The rly_bg view gets an empty handler, so taps on it do nothing.
 */
package com.velverix.dj.module.popup;

import android.app.Activity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.velverix.dj.R;
import com.syvivel.common.base.popup.BasePopup;
import com.syvivel.common.impl.OnStringListener;
import com.syvivel.common.utils.ToastUtils;

public class EditorNicknamePopup extends BasePopup {

    EditText etInput;
    OnStringListener listener;

    public OnStringListener getListener() {
        return listener;
    }

    public void setListener(OnStringListener listener) {
        this.listener = listener;
    }

    public EditorNicknamePopup(Activity activity){
        super(activity);
    }

    @Override
    protected void initView(){
        // setNickname uses etInput, so this assignment must already have run by the time init
        // calls setNickname.
        etInput = findView(R.id.et_input);
        etInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Only this view commits the text; the two views below it that close the popup discard the
        // edit without calling the listener.
        findView(R.id.tv_agree,v -> saveNickname());
        findView(R.id.rly_bg,v ->{ });
        findView(R.id.iv_close,v -> dismissForAlpha());
        findView(R.id.tv_bg,v -> dismissForAlpha());
    }

    @Override
    public void onClick(View v) {

    }

    private String filterInput(String input) {
        if (TextUtils.isEmpty(input)) {
            return "";
        }
        return input;
    }

    /**
     * Empty text is rejected first, then text longer than 16 chars: 16 passes and 17 shows the
     * limit toast. On both failures the popup stays open. On success the popup closes even if no
     * listener is set.
     */
    private void saveNickname(){
        String nickname = etInput.getText().toString();
        if(TextUtils.isEmpty(nickname)){
            ToastUtils.showToast(getActivity(),"请输入昵称");
            return;
        }
        if(nickname.length()>16){
            ToastUtils.showToast(getActivity(),"昵称不能超过16个字符");
            return;
        }
        if(listener != null){
            listener.callback(nickname);
        }
        dismiss();
    }

    /**
     * setListener and setNickname run before show, so the text and the callback are in place when
     * the popup appears.
     */
    public static void init(Activity activity,String nickname, OnStringListener listener){
        EditorNicknamePopup popup = new EditorNicknamePopup(activity);
        popup.setListener(listener);
        popup.setNickname(nickname);
        popup.show();
    }

    /**
     * A null nickname becomes empty text with the caret at 0; "abc" puts the caret at 3, after the
     * last char.
     */
    private void setNickname(String nickname){
        etInput.setText(nickname != null ? nickname : "");
        etInput.setSelection(nickname != null ? nickname.length() : 0);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.popup_editor_nickname;
    }

    @Override
    public boolean isAdjustResize() {
        return true;
    }

}
