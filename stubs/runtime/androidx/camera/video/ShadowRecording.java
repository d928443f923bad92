package androidx.camera.video;

import android.net.Uri;
import android.os.SystemClock;

import androidx.core.util.Consumer;

import com.example.ekycplugin.camera.FrameSource;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.Executor;

/**
 * Stands in for CameraX's video encoder and muxer behind a Recording (Robolectric shadow): while
 * it runs, each camera frame's JPEG bytes are appended to the FileOutputOptions' file; stop closes
 * the file, then sends Finalize with Uri.fromFile of it.
 */
@Implements(value = Recording.class, isInAndroidSdk = false)
public class ShadowRecording {
    @RealObject
    Recording realRecording;
    private Executor executor;
    private Consumer<VideoRecordEvent> listener;
    private FileOutputStream out;
    private long startNanos;
    private long bytes;

    void start(Executor executor, Consumer<VideoRecordEvent> listener) {
        this.executor = executor;
        this.listener = listener;
        startNanos = SystemClock.elapsedRealtimeNanos();
        try {
            out = new FileOutputStream(file());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        FrameSource.recordings.add(this);
        send(VideoRecordEvent.start(realRecording.getOutputOptions(), stats()));
    }

    /** Appends one frame. */
    public void write(byte[] frame) {
        try {
            out.write(frame);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        bytes += frame.length;
    }

    @Implementation
    protected void stop() {
        if (!FrameSource.recordings.remove(this)) {
            return;
        }
        try {
            out.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        send(VideoRecordEvent.finalize(realRecording.getOutputOptions(), stats(), OutputResults.of(Uri.fromFile(file()))));
    }

    private File file() {
        return ((FileOutputOptions) realRecording.getOutputOptions()).getFile();
    }

    private RecordingStats stats() {
        return RecordingStats.of(SystemClock.elapsedRealtimeNanos() - startNanos, bytes,
                AudioStats.of(AudioStats.AUDIO_STATE_DISABLED, null, AudioStats.AUDIO_AMPLITUDE_NONE, 0));
    }

    private void send(VideoRecordEvent event) {
        executor.execute(() -> listener.accept(event));
    }
}
