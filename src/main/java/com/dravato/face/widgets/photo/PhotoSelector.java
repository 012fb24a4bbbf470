package com.dravato.face.widgets.photo;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens the device image picker ({@link PhotoSelectActivity}). The chosen file path comes back to
 * onActivityResult in a one-item ArrayList&lt;String&gt; under {@link #SELECT_RESULT}.
 */
public class PhotoSelector {

    public static final String SELECT_RESULT = "select_result";

    public static Builder builder() {
        return new Builder();
    }

    /** Picker options: one image, returned as picked, with a camera tile unless told otherwise. */
    public static class Builder {
        private boolean showCamera = true;

        /** The picker never crops; every caller passes false. */
        public Builder setCrop(boolean crop) {
            return this;
        }

        /** The picker returns one image; every caller passes true. */
        public Builder setSingle(boolean single) {
            return this;
        }

        /** Whether the first tile takes a new photo with the camera. */
        public Builder setShowCamera(boolean showCamera) {
            this.showCamera = showCamera;
            return this;
        }

        public void start(Activity activity, int requestCode) {
            Intent intent = new Intent(activity, PhotoSelectActivity.class);
            intent.putExtra(PhotoSelectActivity.EXTRA_SHOW_CAMERA, showCamera);
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
