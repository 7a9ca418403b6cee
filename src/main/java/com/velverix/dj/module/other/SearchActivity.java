/*
 * Runs a meeting search in which every edit, the keyboard search key and the search icon all call
 * toSearch. toSearch cleans the text and hands it to MeetingSearchAdapter as the keyword. The list
 * asks the adapter for more pages when scrolling nears its end. The adapter exists only after
 * initList runs in onCreateActivity, so a search before that only cleans the text.
 */
package com.velverix.dj.module.other;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velverix.dj.R;
import com.velverix.dj.common.base.BaseAppActivity;
import com.velverix.dj.module.home.adapter.MeetingSearchAdapter;
import com.syvivel.common.utils.ALog;

public class SearchActivity extends BaseAppActivity {

    RecyclerView rvList;
    EditText etInput;

    MeetingSearchAdapter adapter;
    LinearLayoutManager layoutManager;

    @Override
    protected void initView() {
        rvList = findView(R.id.rv_list);
        etInput = findView(R.id.et_input);
        etInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        etInput.setSingleLine(true);
        findView(R.id.iv_search,v -> {
            toSearch();
        });
        findView(R.id.tv_cancel,v -> {
            finish();
        });
        etInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Searches on every edit, so results follow typing without a submit.
                toSearch();
            }
        });
        // Returning true for the search action marks the key as handled; other actions return
        // false and keep their default behaviour.
        etInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                toSearch();
                return true;
            }
            return false;
        });

    }

    @Override
    protected void onCreateActivity() {

        initList();

    }

    private void toSearch() {
        String text = etInput.getText().toString();
        String filtered = filterAndValidateInput(text);
        // Writing the cleaned text back fires afterTextChanged, which calls toSearch again. That
        // nested call finds nothing to change, so it stops there, and the adapter receives the
        // same keyword from both calls.
        if (!text.equals(filtered)) {
            etInput.setText(filtered);
            etInput.setSelection(filtered.length());
        }
        if(adapter != null){
            adapter.setKeyword(filtered);
            adapter.updateData();
        }
    }

    private void initList() {
        adapter = new MeetingSearchAdapter(getActivity());
        layoutManager = new LinearLayoutManager(this.getActivity());
        rvList.setLayoutManager(layoutManager);
        rvList.setAdapter(adapter);

        // 添加滚动监听，实现滚动到底部加载更多
        rvList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (adapter == null || layoutManager == null) return;

                int totalItemCount = layoutManager.getItemCount();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                ALog.e("滚动检查: dy=" + dy + ", lastVisible=" + lastVisibleItem +
                       ", total=" + totalItemCount + ", isLoading=" + adapter.isLoading() +
                       ", hasMore=" + adapter.hasMoreData());

                // 最后一个可见项进入最后两个时，触发加载更多
                if (!adapter.isLoading() && adapter.hasMoreData() && totalItemCount > 0) {
                    if (lastVisibleItem >= totalItemCount - 2) {
                        // 滚动到最后两个，触发加载更多
                        ALog.e("触发加载更多");
                        adapter.loadMoreData();
                    }
                }
            }
        });

    }

    @Override
    protected void initData() {}


    // 过滤和校验输入
    private String filterAndValidateInput(String input) {
        if (input == null) return "";
        // 去除换行符
        String filtered = input.replaceAll("[\r\n]+", "");
        // 限制最大长度20
        if (filtered.length() > 20) {
            filtered = filtered.substring(0, 20);
        }
        return filtered;
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_search;
    }

}
