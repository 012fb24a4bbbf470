/*
 * A horizontal row holding a small spinner and a line of text, built in code with sizes scaled by
 * display density. The refresh library calls the IFooterCallBack methods, and each one maps to
 * state(), which shows or hides the spinner and sets the text. It starts idle, with the "ready"
 * text.
 */
package com.dravato.face.widgets;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.andview.refreshview.callback.IFooterCallBack;
import com.dravato.face.R;

/**
 * Footer of the cover grid: "loading more" with a spinner while a page loads, "no more" at the end.
 */
public class FooterLoadView extends LinearLayout implements IFooterCallBack {
    private final ProgressBar progressBar;
    private final TextView textView;

    public FooterLoadView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // 14dp of vertical padding; at density 2 that is 28 px.
        int pad = Math.round(14 * context.getResources().getDisplayMetrics().density);
        setPadding(0, pad, 0, pad);
        int size = Math.round(18 * context.getResources().getDisplayMetrics().density);
        progressBar = new ProgressBar(context);
        LayoutParams barParams = new LayoutParams(size, size);
        // The gap between spinner and text is half the spinner size, that is 9dp.
        barParams.rightMargin = size / 2;
        addView(progressBar, barParams);
        textView = new TextView(context);
        textView.setTextSize(13);
        textView.setTextColor(ContextCompat.getColor(context, R.color.dlg_text_sub));
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        state(false, R.string.dlg_load_ready);
    }

    private void state(boolean spinning, int text) {
        progressBar.setVisibility(spinning ? VISIBLE : GONE);
        textView.setText(text);
    }

    @Override
    public void onStateRefreshing() {
        state(true, R.string.dlg_load_more);
    }

    @Override
    public void onStateFinish(boolean hideFooter) {
        state(false, R.string.dlg_load_ready);
        // This hides the whole footer, not just the spinner; only a later show(true) makes it
        // visible again.
        if (hideFooter) {
            show(false);
        }
    }

    @Override
    public void onStateComplete() {
        // The end state, with no spinner and the "no more" text; it stays until the next
        // refreshing state.
        state(false, R.string.dlg_load_end);
    }

    /** Hidden while the list has no items. */
    @Override
    public void show(boolean show) {
        setVisibility(show ? VISIBLE : GONE);
    }
}
