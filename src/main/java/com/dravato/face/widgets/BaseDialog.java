package com.dravato.face.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dravato.face.R;

/**
 * Base of the app's small dialogs: one layout on a rounded panel, no title bar, a transparent
 * window. A light dialog takes 80% of the screen width; a dark one (message box, spinner) is as
 * wide as its content and does not dim the screen. Its ok (dlg_ok) and cancel (dlg_cancel) buttons
 * close it until a click is set.
 */
public abstract class BaseDialog extends Dialog {
    private static final float WIDTH_SHARE = 0.8f;
    /** The parts of the shared layouts (dialog_message, dialog_confirm) whose texts a dialog sets. */
    private static final int[] PARTS = {R.id.dlg_title, R.id.dlg_content, R.id.dlg_ok, R.id.dlg_cancel};
    protected final View root;

    protected BaseDialog(Context context, int layoutId, boolean dark) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        root = LayoutInflater.from(getContext()).inflate(layoutId, null);
        setContentView(root);
        root.setBackground(panel(getContext(), dark));

        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        int width = dark ? WindowManager.LayoutParams.WRAP_CONTENT
                : (int) (getContext().getResources().getDisplayMetrics().widthPixels * WIDTH_SHARE);
        window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        if (dark) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        for (int id : new int[] {R.id.dlg_ok, R.id.dlg_cancel}) {
            if (root.findViewById(id) != null) {
                bind(id, null);
            }
        }
    }

    /** The rounded panel under a dialog's layout (also under LoadingView's spinner). */
    static GradientDrawable panel(Context context, boolean dark) {
        GradientDrawable panel = new GradientDrawable();
        panel.setColor(ContextCompat.getColor(context, dark ? R.color.dlg_panel_dark : R.color.dlg_panel));
        panel.setCornerRadius(12 * context.getResources().getDisplayMetrics().density);
        return panel;
    }

    /** A scrolling text part (id dlg_scroll) takes at most half the screen height. */
    @Override
    protected void onStart() {
        super.onStart();
        View scroll = root.findViewById(R.id.dlg_scroll);
        if (scroll != null) {
            int width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * WIDTH_SHARE);
            int max = getContext().getResources().getDisplayMetrics().heightPixels / 2;
            scroll.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            scroll.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            if (scroll.getMeasuredHeight() > max) {
                scroll.getLayoutParams().height = max;
            }
            scroll.requestLayout();
        }
    }

    /** A light dialog; {@code texts} are the strings of its title, content, ok and cancel (0 = none). */
    protected BaseDialog(Context context, int layoutId, int... texts) {
        this(context, layoutId, false);
        for (int i = 0; i < texts.length; i++) {
            if (texts[i] != 0) {
                text(PARTS[i]).setText(texts[i]);
            }
        }
    }

    protected TextView text(int id) {
        return root.findViewById(id);
    }

    /** Makes the view close the dialog and then run the listener (which may be null). */
    protected void bind(int id, View.OnClickListener listener) {
        root.findViewById(id).setOnClickListener(v -> {
            dismissDialog();
            if (listener != null) {
                listener.onClick(v);
            }
        });
    }

    /** Closes the dialog if it is showing. */
    public void dismissDialog() {
        if (!isShowing()) {
            return;
        }
        dismiss();
    }

    /** True while the dialog is on screen. */
    public boolean isShown() {
        return isShowing();
    }
}
