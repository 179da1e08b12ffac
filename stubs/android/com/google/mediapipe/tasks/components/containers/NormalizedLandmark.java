/*
 * Stand-in for MediaPipe tasks-vision (com.google.mediapipe:tasks-vision is not served here, and
 * its native inference could not run on the JVM): only the members that SegmentationProcessor and
 * FaceMeshBeautyProcessor call.
 */
package com.google.mediapipe.tasks.components.containers;

/** A point with x and y as shares (0..1) of the picture's width and height. */
public class NormalizedLandmark {
  private final float x;
  private final float y;
  private final float z;

  public NormalizedLandmark(float x, float y, float z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  public float x() {
    return x;
  }

  public float y() {
    return y;
  }

  public float z() {
    return z;
  }
}
