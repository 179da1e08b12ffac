/*
 * Stand-in for ML Kit's FaceDetector (com.google.mlkit:face-detection is not served here; its
 * native model could not run on the JVM). Not a face detector: the face is the box around the
 * picture's skin-toned pixels (standin.SkinFaceFinder), and the landmarks are placed in it where
 * a face's eyes, nose and mouth lie. A picture without enough skin tone gives no face.
 */
package com.google.mlkit.vision.face;

import android.graphics.PointF;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.SkinFaceFinder;

public class FaceDetector implements Closeable {
  private final FaceDetectorOptions options;

  FaceDetector(FaceDetectorOptions options) {
    this.options = options;
  }

  public Task<List<Face>> process(InputImage image) {
    Rect box = SkinFaceFinder.find(image.getBitmapInternal());
    if (box == null) {
      return Tasks.forResult(Collections.<Face>emptyList());
    }
    List<FaceLandmark> landmarks = new ArrayList<>();
    if (options.landmarkMode == FaceDetectorOptions.LANDMARK_MODE_ALL) {
      landmarks.add(at(FaceLandmark.LEFT_EYE, box, 0.32f, 0.40f));
      landmarks.add(at(FaceLandmark.RIGHT_EYE, box, 0.68f, 0.40f));
      landmarks.add(at(FaceLandmark.NOSE_BASE, box, 0.50f, 0.62f));
      landmarks.add(at(FaceLandmark.MOUTH_LEFT, box, 0.36f, 0.78f));
      landmarks.add(at(FaceLandmark.MOUTH_RIGHT, box, 0.64f, 0.78f));
    }
    List<Face> faces = new ArrayList<>();
    faces.add(new Face(box, landmarks));
    return Tasks.forResult(faces);
  }

  private static FaceLandmark at(int type, Rect box, float fx, float fy) {
    return new FaceLandmark(type, new PointF(box.left + fx * box.width(), box.top + fy * box.height()));
  }

  @Override
  public void close() {}
}
