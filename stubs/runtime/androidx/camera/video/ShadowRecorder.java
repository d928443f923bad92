package androidx.camera.video;

import android.net.Uri;
import android.os.SystemClock;

import androidx.core.util.Consumer;

import com.example.ekycplugin.camera.FrameSource;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Stands in for the encoder and muxer of CameraX's Recorder (Robolectric shadow), under the real
 * PendingRecording.start and Recording.stop: start sends a Start event, each camera frame's JPEG
 * bytes are then appended to the FileOutputOptions' file, and stop closes the file, then sends
 * Finalize with Uri.fromFile of it.
 */
@Implements(value = Recorder.class, isInAndroidSdk = false)
public class ShadowRecorder {
    private PendingRecording pending;
    private FileOutputStream out;
    private long startNanos;
    private long bytes;

    @Implementation
    protected Recording start(PendingRecording pendingRecording) {
        pending = pendingRecording;
        startNanos = SystemClock.elapsedRealtimeNanos();
        bytes = 0;
        try {
            out = new FileOutputStream(file());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        FrameSource.recorders.add(this);
        send(VideoRecordEvent.start(pending.getOutputOptions(), stats()));
        return Recording.from(pendingRecording, 0);
    }

    /** Appends one frame, unless the recording stopped meanwhile (stop may come from another thread). */
    public synchronized void write(byte[] frame) {
        if (out == null) {
            return;
        }
        try {
            // Appends JPEG bytes back to back, so the file is not the MP4 that CameraX's Recorder
            // encodes and muxes.
            out.write(frame);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        bytes += frame.length;
    }

    @Implementation
    protected synchronized void stop(Recording recording, int error, Throwable cause) {
        if (!FrameSource.recorders.remove(this)) {
            return;
        }
        try {
            out.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        out = null;
        send(VideoRecordEvent.finalize(pending.getOutputOptions(), stats(), OutputResults.of(Uri.fromFile(file()))));
    }

    private File file() {
        return ((FileOutputOptions) pending.getOutputOptions()).getFile();
    }

    private RecordingStats stats() {
        // Audio is always reported as disabled, even for a recording started with audio enabled.
        return RecordingStats.of(SystemClock.elapsedRealtimeNanos() - startNanos, bytes,
                AudioStats.of(AudioStats.AUDIO_STATE_DISABLED, null, AudioStats.AUDIO_AMPLITUDE_NONE, 0));
    }

    private void send(VideoRecordEvent event) {
        Consumer<VideoRecordEvent> listener = pending.getEventListener();
        pending.getListenerExecutor().execute(() -> listener.accept(event));
    }
}
