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
 * Points 10 to 338 go once round the ellipse inside that box, in index order (the face oval, as
 * FaceMeshBeautyProcessor reads it), the others sit at its centre, and the points that it reads by
 * index (eyes, nose tip, mouth, chin, cheeks) sit where a face has them. A picture without enough skin tone gives no face.
 */
public class FaceLandmarker implements Closeable {
  private static final int POINTS = 468;
  private static final int OVAL_FIRST = 10;
  private static final int OVAL_LAST = 338;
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
      float x = cx, y = cy;
      if (i >= OVAL_FIRST && i <= OVAL_LAST) {
        double a = 2 * Math.PI * (i - OVAL_FIRST) / (OVAL_LAST - OVAL_FIRST + 1);
        x += (float) Math.cos(a) * box.width() / 2f;
        y += (float) Math.sin(a) * box.height() / 2f;
      }
      points.add(new NormalizedLandmark(x / w, y / h, 0f));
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
