/*
 * Builds a title bar in code as a RelativeLayout holding a centred single-line title and two
 * LinearLayout slots pinned to the start and end edges. The constructor creates and places all
 * three children, so the setters only change their content. getView returns the root for the
 * caller to add to its own layout. Top padding equal to the status bar height pushes the 48 dp row
 * below it.
 */
package com.syvivel.common.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvivel.common.utils.DensityUtils;
import com.syvivel.common.utils.SystemUtils;

/**
 * Title bar built in code: a centred title, one view on the left and one on the right. It sits
 * below the status bar, since BaseActivity lays content out under it.
 */
public class TitleView {

    private static final int BAR_HEIGHT_DP = 48;

    private RelativeLayout view;

    private TextView tvTitle;

    private LinearLayout leftLly;

    private LinearLayout rightLly;

    public TitleView(Context context) {
        view = new RelativeLayout(context);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The padding goes on the root, so its wrap-content height is the status bar height plus
        // the 48 dp bar.
        view.setPadding(0, SystemUtils.getStatusBarHeight(), 0, 0);
        int barHeight = DensityUtils.dip2px(BAR_HEIGHT_DP);

        tvTitle = new TextView(context);
        tvTitle.setTextColor(Color.BLACK);
        tvTitle.setTextSize(17);
        tvTitle.setGravity(Gravity.CENTER);
        tvTitle.setSingleLine(true);
        tvTitle.setEllipsize(TextUtils.TruncateAt.END);
        RelativeLayout.LayoutParams titleLp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, barHeight);
        titleLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Keeps a long title clear of the side views.
        int sideMargin = DensityUtils.dip2px(BAR_HEIGHT_DP + 16);
        // Equal margins on both sides keep the centred title centred; text that would run past
        // them is cut with an ellipsis at the end.
        titleLp.leftMargin = sideMargin;
        titleLp.rightMargin = sideMargin;
        view.addView(tvTitle, titleLp);

        leftLly = new LinearLayout(context);
        leftLly.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams leftLp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, barHeight);
        leftLp.addRule(RelativeLayout.ALIGN_PARENT_START);
        view.addView(leftLly, leftLp);

        rightLly = new LinearLayout(context);
        rightLly.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams rightLp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, barHeight);
        rightLp.addRule(RelativeLayout.ALIGN_PARENT_END);
        view.addView(rightLly, rightLp);
    }

    public void setTitleName(String name) {
        tvTitle.setText(name);
    }

    public View getView() {
        return view;
    }

    /**
     * Replaces the view on the left.
     */
    public void setLeftView(View leftView) {
        // Clearing first keeps the slot to one child; passing a view that already has a parent
        // makes addView throw.
        leftLly.removeAllViews();
        leftLly.addView(leftView);
    }

    /**
     * Replaces the view on the right.
     */
    public void setRightView(View rightView) {
        // Same replace-in-place rule as the left slot.
        rightLly.removeAllViews();
        rightLly.addView(rightView);
    }
}
