/*
 * Runs CardValidateView end to end: a 1080 × 1920 layout, the camera started, and frames fed
 * through FrameSource. A green card is read as a valid front, a blue card as the back, and a plain
 * grey frame as no card. Streamed results land in streamed and captures in taken; await drives the
 * main looper while classification finishes in the background. The mask's border colour and the
 * validate callback follow each streamed result. A picture stops the stream, so the tests call
 * restartStream before feeding again.
 */
package com.example.ekycplugin.eykc.utils;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.example.ekycplugin.Drawings;
import com.example.ekycplugin.camera.FrameSource;
import com.example.ekycplugin.eykc.utils.CardValidateView.OutputTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** CardValidateView as an app runs it: back camera frames classified by the placeholder card model. */
@RunWith(RobolectricTestRunner.class)
public class CardValidateViewTest {
    /**
     * Card colours: GREEN is read as the front and BLUE as the back.
     */
    static final int GREEN = Color.rgb(40, 160, 70), BLUE = Color.rgb(40, 70, 200);
    /**
     * The message a result carries when the card shows the expected side.
     */
    static final String READY = "Sẵn sàng chụp";

    /**
     * Results of streamed frames and of takePicture, each added once per frame or capture.
     */
    final List<OutputTask> streamed = new ArrayList<>();
    final List<OutputTask> taken = new ArrayList<>();
    /**
     * Every value passed to the validate callback, in order; the tests read its last entry.
     */
    final List<String> validated = new ArrayList<>();
    CardValidateView view;
    MaskView mask;

    @Before
    public void startCamera() {
        // The view's layout hack posts a frame callback on every frame: paused, frames come only as
        // the clock advances, so the looper can go idle.
        ShadowChoreographer.setPaused(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        view = new CardValidateView(activity);
        // A fixed layout size keeps the mask frame, and so the crop size, the same on every run.
        activity.setContentView(view, new ViewGroup.LayoutParams(1080, 1920));
        // Child 1 is the mask: its frame rect places the card, and its border colour shows the
        // last result.
        mask = (MaskView) view.getChildAt(1);
        view.setValidateCallback((valid, scan) -> validated.add(valid));
        view.startCamera();
        view.startStreamImage(streamed::add);
        // 50 ms of looper clock lets the camera bind and the stream start before the first frame.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** An upright phone frame: grey, with a card of the colour filling the mask's frame. */
    Bitmap card(int colour) {
        Bitmap b = Drawings.frame(1080, 1920);
        Paint p = new Paint();
        p.setColor(colour);
        // The card covers exactly the mask's frame rect, so a crop of that rect is card colour
        // edge to edge.
        new Canvas(b).drawRect(mask.getFrameRect(), p);
        return b;
    }

    /** Runs the main looper until the view's result for the frame (or capture) reaches results. */
    static OutputTask await(List<OutputTask> results) throws InterruptedException {
        // Polls at most 3000 times, each step adding 20 ms of looper clock and 10 ms of real sleep
        // for the background thread. The result must be exactly one new entry, which is returned.
        int n = results.size();
        for (int i = 0; i < 3000 && results.size() == n; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertEquals(n + 1, results.size());
        return results.get(n);
    }

    OutputTask feed(Bitmap frame) throws InterruptedException {
        FrameSource.feed(frame);
        return await(streamed);
    }

    void takePicture() {
        view.takePicture(new CardValidateView.OnTakePictureCallback() {
            // Errors are ignored here; a failed capture shows up as await timing out.
            @Override
            public void onError() {
            }

            @Override
            public void onDetect(OutputTask result) {
                taken.add(result);
            }
        });
    }

    @Test
    public void streamingResultsFollowTheCardInTheFrame() throws Exception {
        OutputTask front = feed(card(GREEN));
        assertTrue(front.isValidationResult());
        assertEquals(CardValidateView.CARD_FONT, front.getType());
        assertEquals(READY, front.getMessage());
        // A valid front turns the mask border green and reports CARD_VALID.
        assertEquals(Color.GREEN, mask.getBorderColor());
        assertEquals(CardValidateView.CARD_VALID, validated.get(validated.size() - 1));

        // A frame with no card gives the place-the-card message, a red border and CARD_INVALID.
        OutputTask none = feed(Drawings.frame(1080, 1920));
        assertFalse(none.isValidationResult());
        assertEquals("Vui lòng đặt CCCD/CMND nằm trong khung hình", none.getMessage());
        assertEquals(Color.RED, mask.getBorderColor());
        assertEquals(CardValidateView.CARD_INVALID, validated.get(validated.size() - 1));

        // The back of the card, while the view still expects the front, gives the wrong-side
        // message rather than the no-card one.
        OutputTask back = feed(card(BLUE));
        assertFalse(back.isValidationResult());
        assertEquals("Hãy sử dụng đúng mặt thẻ", back.getMessage());
    }

    @Test
    public void detachedViewStopsItsLayoutLoop() {
        assertEquals(0, CameraFaceViewTest.layoutsWhileDetached(view, view.getChildAt(0)));
    }

    @Test
    public void takePictureChecksTheCaptureOnceThenStreamingAndTheBackSide() throws Exception {
        feed(card(GREEN));
        takePicture();
        OutputTask shot = await(taken);
        assertTrue(shot.isValidationResult());
        Bitmap crop = shot.getCropBitmap();
        // The crop is 918 × 612, and both far corners are green, so it lies wholly inside the
        // card.
        assertEquals(918, crop.getWidth());
        assertEquals(612, crop.getHeight());
        assertEquals(GREEN, crop.getPixel(0, 0));
        assertEquals(GREEN, crop.getPixel(917, 611));

        // takePicture turned the stream off: the app turns it on again.
        view.restartStream();
        assertTrue(feed(card(GREEN)).isValidationResult());
        // A streamed frame after restartStream does not add to taken.
        assertEquals(1, taken.size());

        // A picture taken while a streamed frame is still being classified is classified too.
        CountDownLatch busy = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        FrameSource.feed(card(GREEN));
        shadowOf(getMainLooper()).idle();
        while (!ReflectionHelpers.<Boolean>getField(view, "progressDetect")) Thread.sleep(5);
        takePicture();
        shadowOf(getMainLooper()).idle();
        CountDownLatch handled = new CountDownLatch(1);
        // Once this task has run on the view's background thread, the picture request before it
        // has been handled there while the executor is still blocked.
        view.runInBackground(handled::countDown);
        assertTrue(handled.await(5, TimeUnit.SECONDS));
        // Releasing the executor lets the held work finish, and the capture must still arrive and
        // be valid.
        busy.countDown();
        assertTrue(await(taken).isValidationResult());
        view.restartStream();

        // After switching to the back side, the blue card is valid and gets the ready message.
        view.setType(CardValidateView.CARD_BACK);
        OutputTask back = feed(card(BLUE));
        assertTrue(back.isValidationResult());
        assertEquals(CardValidateView.CARD_BACK, back.getType());
        assertEquals(READY, back.getMessage());
    }
}
