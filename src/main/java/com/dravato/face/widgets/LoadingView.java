package com.dravato.face.widgets;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dravato.face.R;

/**
 * The loading spinner as a plain view (not a dialog), centred in its bounds; used over pages the
 * app does not own, such as the one-tap login page.
 */
public class LoadingView extends FrameLayout {
    private final TextView title;

    public LoadingView(Context context) {
        super(context);
        View box = LayoutInflater.from(context).inflate(R.layout.dialog_loading, this, false);
        box.setBackground(BaseDialog.panel(context, true));
        addView(box, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        title = box.findViewById(R.id.dlg_title);
        // swallow touches so the page under it cannot be used while logging in
        setClickable(true);
    }

    public void setTitle(String text) {
        title.setText(text);
    }
}
