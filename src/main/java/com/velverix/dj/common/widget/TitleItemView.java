/*
 * Wraps an inflated title_iteam_layout so callers can set its icon or text and its click handler,
 * then add getView() to their own layout. The constructor inflates the layout and looks up the
 * views once, so every setter works right after construction.
 */
package com.velverix.dj.common.widget;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velverix.dj.R;
import com.syvivel.common.utils.ViewUtil;

public class TitleItemView {



    private Context context;

    private View view;

    private ImageView icView;

    private RelativeLayout bgLayout;

    public TitleItemView(Context context) {
        this.context = context;
        initTitleView();
    }

    private void initTitleView() {
        view = ViewUtil.getView(context, R.layout.title_iteam_layout);
        icView = view.findViewById(R.id.ic_view);
        bgLayout = view.findViewById(R.id.bg_rly);
    }

    public  void setIc(int icRes) {
        icView.setImageResource(icRes);
    }

    /**
     * Shows text (the layout's tv_view) in place of the icon.
     */
    public void setText(String text) {
        TextView textView = view.findViewById(R.id.tv_view);
        icView.setVisibility(View.GONE);
        textView.setVisibility(View.VISIBLE);
        textView.setText(text);
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        // A null listener is ignored rather than clearing an existing one, and clicks are attached
        // to the bg_rly container, not to the icon.
        if (onClickListener != null) {
            bgLayout.setOnClickListener(onClickListener);
        }
    }

    public View getView() {
        return view;
    }
}
