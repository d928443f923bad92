/*
 * Runs one full liveness session through the FaceDetectExample host and checks the four event
 * kinds it emits: the start-up hack callback, per-frame liveness steps, per-frame angles, and the
 * final eKYC event with its file paths.
 */
package org.ai.interlinklabs.interlinkId;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.example.ekycplugin.Drawings;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class FaceDetectViewTest {
    static Bitmap face(float dx, float dy) {
        return Drawings.face(Drawings.frame(360, 640), 180, 320, 112, 171, dx, dy);
    }

    @Test
    public void fiveStepsThroughThePackageEndInTheEKycEvent() {
        FaceDetectExample host = new FaceDetectExample();
        host.start(JavaOnlyMap.of("left", 0, "top", 0, "right", 1080, "bottom", 1920));
        assertEquals(1, host.events("RCTFaceAuthenticationView_CallBackHack").size());

        // A blank frame comes first, and the liveness events report it as 1 NO_FACE.
        host.feed(Drawings.frame(360, 640));
        for (int i = 0; i < 4; i++) host.feed(face(0, 0));
        host.feed(face(-0.1f, 0));
        host.feed(face(0.1f, 0));
        host.feed(face(0, -0.25f));
        host.feed(face(0, 0.1f));
        host.awaitEKyc(5000);
        host.drop();

        assertEquals("[1 NO_FACE, 1 NO_FACE_STRAIGHT, 1 VALID, 1 VALID, 2 NO_FACE_Right, 3 NO_FACE_LEFT, 4 NO_FACE_UP, 5 NO_FACE_DOWN, 6 VALID]",
                host.events("RCTFaceDetectView_faceLivenessCallBack").stream()
                        .map(e -> e.getInt("step") + " " + e.getString("resultName")).collect(Collectors.toList()).toString());
        // leftAndRightPercent is 90 × dx and upDown is −90 × dy, rounded, so dy = −0.25 gives
        // 22.5, which becomes 23. The four straight frames yield only three angle events.
        assertEquals("[0 0, 0 0, 0 0, -9 0, 9 0, 0 23, 0 -9]",
                host.events("RCTFaceDetectView_faceDetectCallBack").stream()
                        .map(e -> Math.round(e.getDouble("leftAndRightPercent")) + " " + Math.round(e.getDouble("upDown")))
                        .collect(Collectors.toList()).toString());
        List<ReadableMap> eKyc = host.events("RCTFaceDetectView_faceEKycCallBack");
        assertEquals(1, eKyc.size());
        // The recorded video has content and the straight-face image exists, both at paths carried
        // by the event.
        assertTrue(new File(eKyc.get(0).getString("pathVideoRecorded")).length() > 0);
        assertTrue(new File(eKyc.get(0).getString("pathStraightFace")).exists());
    }
}
