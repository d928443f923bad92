package androidx.camera.video;

import androidx.core.util.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.util.concurrent.Executor;

/**
 * Stands in for CameraX's Recorder starting a recording (Robolectric shadow): start sends a Start
 * event, and the recording then writes each camera frame to its file (see ShadowRecording).
 */
@Implements(value = PendingRecording.class, isInAndroidSdk = false)
public class ShadowPendingRecording {
    @RealObject
    PendingRecording realPendingRecording;

    @Implementation
    protected Recording start(Executor listenerExecutor, Consumer<VideoRecordEvent> listener) {
        Recording recording = Recording.from(realPendingRecording, 0);
        ((ShadowRecording) Shadow.extract(recording)).start(listenerExecutor, listener);
        return recording;
    }
}
