/*
 * Checks FaceDetectionMLKit against faces drawn on a 400 x 300 frame. One face gives one Detection
 * whose width ratio, pixel box and yaw follow the drawing, and an empty frame gives none. Two
 * faces come back from detectFaceSorted smallest first. Every call goes through a single worker
 * thread.
 */
package com.example.ekycplugin.eykc.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.example.ekycplugin.Drawings;
import com.google.mlkit.vision.face.Face;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class FaceDetectionMLKitTest {
    private final FaceDetectionMLKit detector = new FaceDetectionMLKit();
    /**
     * get blocks the test thread until the call finishes, and rethrows a failure wrapped in
     * ExecutionException.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    // Tasks.await must not run on the main thread, as FaceDetectionMLKit says.
    private <T> T offMain(Callable<T> call) throws Exception {
        return worker.submit(call).get();
    }

    @Test
    public void detectFaceFrontGivesTheFaceBoxAndTurnOrNothing() throws Exception {
        for (float dx : new float[]{-0.1f, 0, 0.1f}) {
            // rx 60 gives a box from 140 to 260, 120 px wide, and 120 / 400 = 0.3. ry 80 gives top
            // 70 and height 160. dx 0.1 gives a yaw of 9.
            Bitmap frame = Drawings.face(Drawings.frame(400, 300), 200, 150, 60, 80, dx, 0);
            List<Detection> found = offMain(() -> detector.detectFaceFront(frame, 0, true, false, 1));
            assertEquals(1, found.size());
            assertEquals(0.3f, found.get(0).width, 0.005f);
            Rect box = found.get(0).getFace().getBoundingBox();
            assertEquals(140f, box.left, 1f);
            assertEquals(70f, box.top, 1f);
            assertEquals(160f, box.height(), 2f);
            assertEquals(90 * dx, found.get(0).getyAngle(), 1f);
        }
        // A frame with no skin ellipse yields an empty list, not null.
        assertTrue(offMain(() -> detector.detectFaceFront(Drawings.frame(400, 300), 0, true, false, 1)).isEmpty());
    }

    @Test
    public void detectFaceSortedPutsTheSmallerFaceFirst() throws Exception {
        Bitmap frame = Drawings.face(Drawings.face(Drawings.frame(400, 300), 100, 100, 60, 80, 0, 0), 300, 200, 40, 50, 0, 0);
        List<Face> faces = offMain(() -> detector.detectFaceSorted(frame, 0));
        assertEquals(2, faces.size());
        // Radius 40 draws 80 px and radius 60 draws 120 px, and the list is sorted by ascending
        // width.
        assertEquals(80f, faces.get(0).getBoundingBox().width(), 1f);
        assertEquals(120f, faces.get(1).getBoundingBox().width(), 1f);
    }
}
