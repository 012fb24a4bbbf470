package com.dravato.face.widgets.photo;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens the device image picker ({@link PhotoSelectActivity}). The chosen file paths come back to
 * onActivityResult as an ArrayList&lt;String&gt; under {@link #SELECT_RESULT}.
 */
public class PhotoSelector {

    public static final String SELECT_RESULT = "select_result";

    private PhotoSelector() {
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Picker options; single pick with a camera tile and no crop unless told otherwise. */
    public static class Builder {
        private boolean crop;
        private boolean single = true;
        private boolean showCamera = true;

        private Builder() {
        }

        /** Crop the picked image before returning it (single pick only). */
        public Builder setCrop(boolean crop) {
            this.crop = crop;
            return this;
        }

        /** One image (returned at once) or several (returned by the confirm button). */
        public Builder setSingle(boolean single) {
            this.single = single;
            return this;
        }

        /** Whether the first tile takes a new photo with the camera. */
        public Builder setShowCamera(boolean showCamera) {
            this.showCamera = showCamera;
            return this;
        }

        public void start(Activity activity, int requestCode) {
            Intent intent = new Intent(activity, PhotoSelectActivity.class);
            intent.putExtra(PhotoSelectActivity.EXTRA_CROP, crop);
            intent.putExtra(PhotoSelectActivity.EXTRA_SINGLE, single);
            intent.putExtra(PhotoSelectActivity.EXTRA_SHOW_CAMERA, showCamera);
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
