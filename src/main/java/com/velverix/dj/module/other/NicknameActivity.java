/*
 * Lets the user set a nickname, cleaning the input on every keystroke to CJK characters, ASCII
 * letters and digits, at most 16 of them. Submit sends the cleaned value; on success the new-user
 * status is cleared and the screen closes. Back presses are ignored, so in this class a successful
 * submit is the only exit.
 */
package com.velverix.dj.module.other;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import com.velverix.dj.R;
import com.velverix.dj.common.base.BaseAppActivity;
import com.velverix.dj.core.cache.UserNewCache;
import com.velverix.dj.core.http.UserHttp;
import com.syvivel.common.utils.ToastUtils;

public class NicknameActivity extends BaseAppActivity {

    EditText etInput;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_nickname;
    }

    @Override
    protected void initView() {
        etInput = findView(R.id.et_input);

        etInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // setText fires this listener again, but the second pass sees already filtered
                // text and does nothing, so the recursion stops after one round. Typing "ab c!"
                // becomes "abc", with the cursor moved to its end.
                String filtered = filterInput(s.toString());
                if(!s.toString().equals(filtered)){
                    etInput.setText(filtered);
                    etInput.setSelection(filtered.length());
                    ToastUtils.showToast(getActivity(),"不允许输入特殊字符、空格或换行符");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        findView(R.id.tv_submit, v -> {
            validateAndSubmit();
        });

    }

    @Override
    protected void onCreateActivity() {


    }

    @Override
    protected void initData() {

    }

    /**
     * 过滤输入，只保留中文、字母、数字，限制长度为16
     */
    private String filterInput(String input) {
        // Null or empty input returns an empty string, so callers never get null.
        if (TextUtils.isEmpty(input)) {
            return "";
        }
        // 保留中文、字母、数字（\u4e00-\u9fa5是中文范围）
        String regEx = "[^\\u4e00-\\u9fa5a-zA-Z0-9]";
        String filtered = input.replaceAll(regEx, "");
        // 限制长度为16
        if (filtered.length() > 16) {
            // Truncation runs after the removal step, so 20 letters separated by spaces keep their
            // first 16 letters.
            filtered = filtered.substring(0, 16);
        }
        return filtered;
    }

    /**
     * 验证并提交昵称
     */
    private void validateAndSubmit() {
        // Trimming is then filtered again, and an empty result shows a prompt toast and sends
        // nothing.
        String nickname = etInput.getText().toString().trim();
        nickname = filterInput(nickname); // 二次过滤

        if (TextUtils.isEmpty(nickname)) {
            ToastUtils.showToast(getActivity(),"请输入昵称");
            return;
        }
        if (nickname.length() > 16) {
            ToastUtils.showToast(getActivity(),"昵称不能超过16个字符");
            return;
        }
        submit(nickname);
    }


    private void submit(String nickname){

        if(nickname != null && !nickname.isEmpty()){
            // A false result keeps the screen open with a failure toast so the user can try again.
            new UserHttp().updateUserInfo(nickname,(res)->{
                if(!res){
                    ToastUtils.showToast(getActivity(),"昵称修改失败");
                }else{
                    UserNewCache.setStatus(UserNewCache.UserNewEnum.NOT);
                    finish();
                }
            });
        }

    }

    @Override
    public void onBackPressed() {
    }


}
