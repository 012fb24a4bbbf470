package com.dravato.face.widgets;

import android.content.Context;
import android.widget.ProgressBar;

import com.dravato.face.R;

/**
 * Progress of a file being saved (a percentage from the download listener).
 */
public class DownloadDialog2 extends BaseDialog {
    private final ProgressBar progressBar;

    public DownloadDialog2(Context context) {
        super(context, R.layout.dialog_download);
        progressBar = root.findViewById(R.id.dlg_progress);
        setProgress(0);
    }

    /** Shows the percentage. */
    public void setProgress(int percent) {
        progressBar.setProgress(percent);
        text(R.id.dlg_percent).setText(percent + "%");
    }
}
