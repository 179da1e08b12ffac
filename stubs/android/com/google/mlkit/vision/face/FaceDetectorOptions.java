/*
 * Stand-in for ML Kit's FaceDetectorOptions (com.google.mlkit:face-detection is not served here):
 * only the members that FaceBeautyProcessor calls. The stand-in detector reads the landmark mode.
 */
package com.google.mlkit.vision.face;

public class FaceDetectorOptions {
  /** Each mode is off (0) until its builder call sets it. */
  public static final int PERFORMANCE_MODE_ACCURATE = 1;
  public static final int LANDMARK_MODE_ALL = 1;
  public static final int CLASSIFICATION_MODE_ALL = 1;

  final int performanceMode;
  final int landmarkMode;
  final int classificationMode;

  private FaceDetectorOptions(Builder b) {
    performanceMode = b.performanceMode;
    landmarkMode = b.landmarkMode;
    classificationMode = b.classificationMode;
  }

  public static class Builder {
    private int performanceMode;
    private int landmarkMode;
    private int classificationMode;

    public Builder setPerformanceMode(int mode) {
      performanceMode = mode;
      return this;
    }

    public Builder setLandmarkMode(int mode) {
      landmarkMode = mode;
      return this;
    }

    public Builder setClassificationMode(int mode) {
      classificationMode = mode;
      return this;
    }

    public FaceDetectorOptions build() {
      return new FaceDetectorOptions(this);
    }
  }
}
