/*
 * Stand-in for MediaPipe tasks-vision (com.google.mediapipe:tasks-vision is not served here, and
 * its native inference could not run on the JVM): only the members that SegmentationProcessor and
 * FaceMeshBeautyProcessor call.
 */
package com.google.mediapipe.tasks.core;

/** Where a task runs; the stand-ins run on the CPU either way. */
public enum Delegate {
  CPU,
  GPU
}
