// Stand-in for CameraX's HdrImageCaptureExtender (androidx.camera.extensions, gone from the served
// camera-extensions 1.5.3), written from the app's callers: no vendor HDR extension here, so
// isExtensionAvailable answers false and enableExtension changes nothing.
package androidx.camera.extensions;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;

public class HdrImageCaptureExtender {

    private HdrImageCaptureExtender() {
    }

    public static HdrImageCaptureExtender create(ImageCapture.Builder builder) {
        return new HdrImageCaptureExtender();
    }

    public boolean isExtensionAvailable(CameraSelector cameraSelector) {
        return false;
    }

    public void enableExtension(CameraSelector cameraSelector) {
    }
}
