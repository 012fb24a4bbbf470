package com.dravato.face.widgets;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dravato.face.R;

/**
 * A short message box that closes itself after the given time.
 */
public class TipsDialog extends BaseDialog {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable closer = this::dismissDialog;

    public TipsDialog(Context context) {
        super(context, R.layout.dialog_tips, true);
    }

    public void setContent(String content) {
        text(R.id.dlg_content).setText(content);
    }

    /** Shows the message for {@code millis} ms. */
    public void show(int millis) {
        handler.removeCallbacks(closer);
        show();
        handler.postDelayed(closer, millis);
    }

    @Override
    public void onDetachedFromWindow() {
        handler.removeCallbacks(closer);
        super.onDetachedFromWindow();
    }
}
