/*
 * Stand-in for MediaPipe tasks-vision (com.google.mediapipe:tasks-vision is not served here, and
 * its native inference could not run on the JVM): only the members that SegmentationProcessor and
 * FaceMeshBeautyProcessor call.
 */
package com.google.mediapipe.tasks.core;

/** The model and the delegate of a task. The stand-in tasks load no model and keep neither. */
public class BaseOptions {
  private BaseOptions() {}

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {
    public Builder setModelAssetPath(String path) {
      return this;
    }

    public Builder setDelegate(Delegate d) {
      return this;
    }

    public BaseOptions build() {
      return new BaseOptions();
    }
  }
}
