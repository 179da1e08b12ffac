/*
 * Stand-in for ML Kit's FaceDetectorOptions (com.google.mlkit:face-detection is not served here):
 * only the members that FaceBeautyProcessor calls. The stand-in detector reads the landmark mode.
 */
package com.google.mlkit.vision.face;

public class FaceDetectorOptions {
  /** The landmark mode is 0 (none) until the builder sets it. */
  public static final int PERFORMANCE_MODE_ACCURATE = 1;
  public static final int LANDMARK_MODE_ALL = 1;
  public static final int CLASSIFICATION_MODE_ALL = 1;

  final int landmarkMode;

  private FaceDetectorOptions(Builder b) {
    landmarkMode = b.landmarkMode;
  }

  public static class Builder {
    private int landmarkMode;

    public Builder setPerformanceMode(int mode) {
      return this;
    }

    public Builder setLandmarkMode(int mode) {
      landmarkMode = mode;
      return this;
    }

    public Builder setClassificationMode(int mode) {
      return this;
    }

    public FaceDetectorOptions build() {
      return new FaceDetectorOptions(this);
    }
  }
}
