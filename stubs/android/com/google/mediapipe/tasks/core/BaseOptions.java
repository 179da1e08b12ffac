/*
 * Stand-in for MediaPipe tasks-vision (com.google.mediapipe:tasks-vision is not served here, and
 * its native inference could not run on the JVM): only the members that SegmentationProcessor and
 * FaceMeshBeautyProcessor call.
 */
package com.google.mediapipe.tasks.core;

/** The model and the delegate of a task. The stand-in tasks load no model. */
public class BaseOptions {
  public final String modelAssetPath;
  public final Delegate delegate;

  private BaseOptions(Builder b) {
    modelAssetPath = b.modelAssetPath;
    delegate = b.delegate;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {
    private String modelAssetPath;
    private Delegate delegate = Delegate.CPU;

    public Builder setModelAssetPath(String path) {
      modelAssetPath = path;
      return this;
    }

    public Builder setDelegate(Delegate d) {
      delegate = d;
      return this;
    }

    public BaseOptions build() {
      return new BaseOptions(this);
    }
  }
}
