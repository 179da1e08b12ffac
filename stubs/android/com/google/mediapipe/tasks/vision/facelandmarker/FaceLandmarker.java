/*
 * Stand-in for MediaPipe tasks-vision (com.google.mediapipe:tasks-vision is not served here, and
 * its native inference could not run on the JVM): only the members that SegmentationProcessor and
 * FaceMeshBeautyProcessor call.
 */
package com.google.mediapipe.tasks.vision.facelandmarker;

import android.content.Context;
import android.graphics.Rect;

import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.SkinFaceFinder;

/**
 * Not a landmark model: the face is the box around the skin-toned pixels (standin.SkinFaceFinder).
 * The 36 face-oval points go once round the ellipse inside that box in MediaPipe's contour order
 * (10 at the top, then clockwise on screen, 152 at the bottom), the others sit at its centre, and
 * the points that FaceMeshBeautyProcessor reads by index (eyes, nose tip, mouth, chin, cheeks) sit
 * where a face has them. A picture without enough skin tone gives no face.
 */
public class FaceLandmarker implements Closeable {
  private static final int POINTS = 468;
  /** MediaPipe's face-oval contour, from the forehead top */
  private static final int[] OVAL = {
    10, 338, 297, 332, 284, 251, 389, 356, 454, 323, 361, 288, 397, 365, 379, 378, 400, 377,
    152, 148, 176, 149, 150, 136, 172, 58, 132, 93, 234, 127, 162, 21, 54, 103, 67, 109,
  };
  /** index, then x and y as shares of the face box */
  private static final float[][] FEATURES = {
    {1, 0.50f, 0.60f}, {13, 0.50f, 0.78f}, {33, 0.32f, 0.40f}, {263, 0.68f, 0.40f},
    {152, 0.50f, 0.98f}, {123, 0.18f, 0.60f}, {352, 0.82f, 0.60f},
  };

  private final FaceLandmarkerOptions options;

  private FaceLandmarker(FaceLandmarkerOptions options) {
    this.options = options;
  }

  public static FaceLandmarker createFromOptions(Context context, FaceLandmarkerOptions options) {
    return new FaceLandmarker(options);
  }

  public FaceLandmarkerResult detect(MPImage image) {
    Rect box = SkinFaceFinder.find(image.bitmap());
    if (box == null || options.numFaces < 1) {
      return new FaceLandmarkerResult(Collections.<List<NormalizedLandmark>>emptyList());
    }
    float w = image.getWidth(), h = image.getHeight();
    float cx = box.exactCenterX(), cy = box.exactCenterY();
    List<NormalizedLandmark> points = new ArrayList<>(POINTS);
    for (int i = 0; i < POINTS; i++) {
      points.add(new NormalizedLandmark(cx / w, cy / h, 0f));
    }
    for (int k = 0; k < OVAL.length; k++) {
      double a = 2 * Math.PI * k / OVAL.length;
      points.set(OVAL[k], new NormalizedLandmark((cx + (float) Math.sin(a) * box.width() / 2f) / w,
          (cy - (float) Math.cos(a) * box.height() / 2f) / h, 0f));
    }
    for (float[] f : FEATURES) {
      points.set((int) f[0], new NormalizedLandmark(
          (box.left + f[1] * box.width()) / w, (box.top + f[2] * box.height()) / h, 0f));
    }
    return new FaceLandmarkerResult(Collections.singletonList(points));
  }

  @Override
  public void close() {}

  /** The stand-in reads only the number of faces (it finds one at most). */
  public static class FaceLandmarkerOptions {
    final int numFaces;

    private FaceLandmarkerOptions(Builder b) {
      numFaces = b.numFaces;
    }

    public static Builder builder() {
      return new Builder();
    }

    public static class Builder {
      private int numFaces = 1;

      public Builder setBaseOptions(BaseOptions o) {
        return this;
      }

      public Builder setRunningMode(RunningMode m) {
        return this;
      }

      public Builder setNumFaces(int n) {
        numFaces = n;
        return this;
      }

      public Builder setMinFaceDetectionConfidence(float c) {
        return this;
      }

      public Builder setMinTrackingConfidence(float c) {
        return this;
      }

      public FaceLandmarkerOptions build() {
        return new FaceLandmarkerOptions(this);
      }
    }
  }
}
