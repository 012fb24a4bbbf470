package com.dravato.face.widgets;

import android.content.Context;
import android.view.View;

import com.dravato.face.R;

/**
 * Lets the user pick where a face photo comes from: the camera or the album. The callers close it
 * themselves (dismissDialog) in both clicks; "cancel" just closes it.
 */
public class FaceHintDialog extends BaseDialog {

    public FaceHintDialog(Context context) {
        super(context, R.layout.dialog_face_hint);
    }

    public void setCameraClick(View.OnClickListener listener) {
        root.findViewById(R.id.dlg_camera).setOnClickListener(listener);
    }

    public void setPhotoClick(View.OnClickListener listener) {
        root.findViewById(R.id.dlg_photo).setOnClickListener(listener);
    }
}
