/*
 * Finds faces from colour alone, with no model. process marks skin pixels, flood-fills each
 * region, keeps the large regions, and hands each box to face for the eye and angle measures. ML
 * Kit uses a trained detector instead, so a frame that passes or fails this rule need not do the
 * same there.
 */
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ML Kit's face detector (com.google.mlkit:face-detection, which no registry serves).
 * It reads the InputImage's bitmap, turned by its rotation, and applies this rule:
 * - A skin pixel has R > 95, G > 40, B > 20, R > G, R > B and R − min(G, B) > 15.
 * - Each 4-connected region of skin pixels that covers at least 1% of the image is a face, and its
 *   bounding box is getBoundingBox(). Faces are listed in the order their first pixel is met,
 *   scanning rows from the top.
 * - Eyes are looked for inside the box's upper 60%, among the pixels that are not skin and have luma
 *   (0.299R + 0.587G + 0.114B) below 80. The centroid of those left of the box's centre line is
 *   RIGHT_EYE's position, and that of those right of it is LEFT_EYE's: the subject's left eye shows
 *   on the image's right. A side with no such pixel has no landmark, so getLandmark returns null.
 *   NOSE_BASE is never found (null).
 * - Yaw, getHeadEulerAngleY(), is 90 × (eye midpoint x − box centre x) / box width.
 * - Pitch, getHeadEulerAngleX(), is 90 × (0.4 × box height − (eye midpoint y − box top)) / box height.
 * - Both angles are 0 when either eye is missing.
 */
public class FaceDetector {
    FaceDetector() {
    }

    public Task<List<Face>> process(InputImage image) {
        Bitmap src = image.getBitmapInternal();
        Matrix matrix = new Matrix();
        matrix.postRotate(image.getRotationDegrees());
        Bitmap bitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, false);
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        boolean[] skin = new boolean[w * h];
        for (int i = 0; i < px.length; i++) {
            int r = Color.red(px[i]), g = Color.green(px[i]), b = Color.blue(px[i]);
            skin[i] = r > 95 && g > 40 && b > 20 && r > g && r > b && r - Math.min(g, b) > 15;
        }
        // Iterative flood fill: each pixel is pushed at most once.
        boolean[] seen = new boolean[w * h];
        int[] stack = new int[w * h];
        List<Face> faces = new ArrayList<>();
        for (int start = 0; start < px.length; start++) {
            if (!skin[start] || seen[start]) continue;
            int top = 0, count = 0, left = w, upper = h, right = 0, bottom = 0;
            stack[top++] = start;
            seen[start] = true;
            while (top > 0) {
                int p = stack[--top], x = p % w, y = p / w;
                count++;
                left = Math.min(left, x);
                right = Math.max(right, x);
                upper = Math.min(upper, y);
                bottom = Math.max(bottom, y);
                int[] next = {x > 0 ? p - 1 : -1, x < w - 1 ? p + 1 : -1, y > 0 ? p - w : -1, y < h - 1 ? p + w : -1};
                for (int q : next) {
                    if (q >= 0 && skin[q] && !seen[q]) {
                        seen[q] = true;
                        stack[top++] = q;
                    }
                }
            }
            if (count * 100L >= (long) w * h) {
                faces.add(face(px, skin, w, new Rect(left, upper, right + 1, bottom + 1)));
            }
        }
        // This task is already complete, unlike ML Kit's, which finishes later after detection
        // runs on a background thread.
        return Tasks.forResult(faces);
    }

    // Eye centroids use pixel centres (x + 0.5, y + 0.5).
    private static Face face(int[] px, boolean[] skin, int w, Rect box) {
        float centre = box.exactCenterX();
        float[] sum = new float[6]; // right eye x, y, n; left eye x, y, n
        for (int y = box.top; y < box.top + box.height() * 0.6f; y++) {
            for (int x = box.left; x < box.right; x++) {
                int c = px[y * w + x];
                float cx = x + 0.5f;
                if (skin[y * w + x] || cx == centre
                        || 0.299f * Color.red(c) + 0.587f * Color.green(c) + 0.114f * Color.blue(c) >= 80) continue;
                int s = cx < centre ? 0 : 3;
                sum[s] += cx;
                sum[s + 1] += y + 0.5f;
                sum[s + 2]++;
            }
        }
        FaceLandmark rightEye = sum[2] == 0 ? null : new FaceLandmark(new PointF(sum[0] / sum[2], sum[1] / sum[2]));
        FaceLandmark leftEye = sum[5] == 0 ? null : new FaceLandmark(new PointF(sum[3] / sum[5], sum[4] / sum[5]));
        float yaw = 0, pitch = 0;
        if (rightEye != null && leftEye != null) {
            float midX = (rightEye.getPosition().x + leftEye.getPosition().x) / 2;
            float midY = (rightEye.getPosition().y + leftEye.getPosition().y) / 2;
            yaw = 90 * (midX - centre) / box.width();
            pitch = 90 * (0.4f * box.height() - (midY - box.top)) / box.height();
        }
        return new Face(box, pitch, yaw, leftEye, rightEye);
    }

    /**
     * Does nothing, unlike ML Kit's close, which releases the detector's resources.
     */
    public void close() {
    }
}
