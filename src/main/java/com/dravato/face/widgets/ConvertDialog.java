package com.dravato.face.widgets;

import android.content.Context;

import com.dravato.face.R;

/**
 * Blocking "processing" spinner shown while a photo is uploaded and converted.
 */
public class ConvertDialog extends BaseDialog {

    public ConvertDialog(Context context) {
        super(context, R.layout.dialog_loading, true);
        text(R.id.dlg_title).setText(R.string.dlg_converting);
    }
}
