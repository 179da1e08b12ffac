/*
 * Stand-in for ML Kit's FaceLandmark (com.google.mlkit:face-detection is not served here): only
 * the members that FaceBeautyProcessor calls.
 */
package com.google.mlkit.vision.face;

import android.graphics.PointF;

public class FaceLandmark {
  public static final int LEFT_EYE = 1;
  public static final int RIGHT_EYE = 2;
  public static final int NOSE_BASE = 3;
  public static final int MOUTH_LEFT = 4;
  public static final int MOUTH_RIGHT = 5;

  private final int type;
  private final PointF position;

  FaceLandmark(int type, PointF position) {
    this.type = type;
    this.position = position;
  }

  public int getLandmarkType() {
    return type;
  }

  public PointF getPosition() {
    return position;
  }
}
