/*
 * Runs an ML Kit face detector (accurate mode, all landmarks, tracking on) synchronously on
 * bitmaps. detectFaceFront turns each found face into a Detection holding box coordinates as
 * fractions of the image size plus head angles. detectFaceSorted returns the raw faces ordered by
 * bounding-box area. Both methods share the one detector built in the constructor and block until
 * its task finishes. Any failure or interruption yields an empty list.
 */
package com.example.ekycplugin.eykc.core;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class FaceDetectionMLKit {
    private static final String TAG = "FaceDetectionMLKit";

    /**
     * Created once per instance and reused by both detection methods until close releases it.
     */
    private final FaceDetector detector;
    public FaceDetectionMLKit(){
        FaceDetectorOptions options =
                new FaceDetectorOptions.Builder()
                        .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                        .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                        .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
                        .enableTracking()
                        .build();

        detector = FaceDetection.getClient(options);
    }

    /**
     * An ML Kit Face has no confidence value, so every Detection gets score 1.0 and class 0. Boxes
     * are not clamped, so a face reaching past an edge gives ratios below 0 or above 1.
     */
    private List<Detection> convertFaceMLKitToDetection(List<Face> faces, int imageWidth, int imageHeight) {
        List<Detection> detections = new ArrayList<>();
        for (Face face : faces) {
            Rect bounds = face.getBoundingBox();

            int boxLeft = bounds.left;
            int boxTop = bounds.top;
            int boxWidth = bounds.width();
            int boxHeight = bounds.height();

            float modelScoreBbox = 1.0f;
            int classDetect = 0;
            float rotAxisX = face.getHeadEulerAngleX();
            float rotAxisY = face.getHeadEulerAngleY();

            // Pixel values become fractions of the image size, e.g. width 480 with left 120 and
            // right 360 gives 0.25 and 0.75, and box width 240 gives 0.5.
            float bboxLeftTopRatioX = (float) boxLeft / imageWidth;
            float bboxLeftTopRatioY = (float) boxTop / imageHeight;
            float bboxWidthRatio = (float) boxWidth / imageWidth;
            float bboxHeightRatio = (float) boxHeight / imageHeight;

            float bboxHorizonRightRatio = (float) bounds.right / imageWidth;
            float bboxVerticalBottomRatio = (float) bounds.bottom / imageHeight;

            Detection detection = new Detection(
                    /* modelScoreBbox */ modelScoreBbox,
                    /* class */ classDetect,
                    /* TopLeft X Ratio */ bboxLeftTopRatioX,
                    /* TopLeft Y Ratio */ bboxLeftTopRatioY,
                    /* Width Ratio */ bboxWidthRatio,
                    /* Height Ratio */ bboxHeightRatio,
                    /* BottomRight X Ratio */ bboxHorizonRightRatio,
                    /* BottomRight Y Ratio */ bboxVerticalBottomRatio,
                    /* head up/down angle */ rotAxisX,
                    /* turn head angle */ rotAxisY,
                    face
            );

            detections.add(detection);
        }
        return detections;
    }

    /**
     * Call only after the last detection, since both detection methods go through this same
     * detector.
     */
    public void close() {
        detector.close();
    }

    // Function to detect the face in the image using ML Kit
    public List<Detection> detectFaceFront(
            Bitmap bitmap,
            int rotDegree,
            boolean isCropped,
            boolean isEnlargeRec,
            float enlageScale
    ) {
        // Rotation in degrees is handed to ML Kit so faces are found in the upright image; the
        // other three parameters are not read here.
        InputImage image = InputImage.fromBitmap(bitmap, rotDegree);
        Task<List<Face>> task = detector.process(image);

        try {
            // Tasks.await blocks the calling thread and throws if called on the main thread, so
            // callers must run this on a background thread.
            List<Face> faces = Tasks.await(task);
            return convertFaceMLKitToDetection(faces, image.getWidth(), image.getHeight());
        } catch (ExecutionException | InterruptedException e) {
            // A failed or interrupted detection looks the same to callers as an image with no
            // faces.
            return new ArrayList<>();
        }
    }

    public List<Face> detectFaceSorted(Bitmap bitmap, int rotDegree) {
        InputImage image = InputImage.fromBitmap(bitmap, rotDegree);

        Task<List<Face>> task = detector.process(image);
        try {
            List<Face> faces = Tasks.await(task);
            // One face needs no ordering. An empty result falls through the loops below and
            // returns a new empty list.
            if (faces.size() == 1) {
                return faces;
            }

            List<Integer> faceSquareArea = new ArrayList<>(faces.size());
            for (Face face : faces) {
                faceSquareArea.add(face.getBoundingBox().width() * face.getBoundingBox().height());
            }

            // Indices are sorted instead of faces so each area is computed once. For areas [900,
            // 400, 2500] the order becomes [1, 0, 2], so the largest face ends up last. The stable
            // sort keeps faces with equal areas in detector order.
            List<Integer> sortIndex = new ArrayList<>();
            for (int i = 0; i < faceSquareArea.size(); i++) {
                sortIndex.add(i);
            }

            // Sort the corresponding index based on area
            Collections.sort(sortIndex, new Comparator<Integer>() {
                @Override
                public int compare(Integer lhs, Integer rhs) {
                    return Integer.compare(faceSquareArea.get(lhs), faceSquareArea.get(rhs));
                }
            });

            List<Face> sortedFaces = new ArrayList<>(faces.size());
            for (int i = 0; i < sortIndex.size(); i++) {
                sortedFaces.add(faces.get(sortIndex.get(i)));
            }
            return sortedFaces;
        } catch (ExecutionException | InterruptedException e) {
            return new ArrayList<>();
        }
    }
}
