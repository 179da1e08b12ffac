/*
 * Stand-in for ML Kit's Face (com.google.mlkit:face-detection is not served here): only the
 * members that FaceBeautyProcessor calls.
 */
package com.google.mlkit.vision.face;

import android.graphics.Rect;

import java.util.List;

public class Face {
  private final Rect boundingBox;
  private final List<FaceLandmark> landmarks;

  Face(Rect boundingBox, List<FaceLandmark> landmarks) {
    this.boundingBox = boundingBox;
    this.landmarks = landmarks;
  }

  public Rect getBoundingBox() {
    return boundingBox;
  }

  /** The landmark of this type, or null when it was not found. */
  public FaceLandmark getLandmark(int type) {
    for (FaceLandmark l : landmarks) {
      if (l.getLandmarkType() == type) {
        return l;
      }
    }
    return null;
  }
}
