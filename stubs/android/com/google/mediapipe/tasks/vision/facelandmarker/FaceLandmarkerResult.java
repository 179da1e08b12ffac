/*
 * Stand-in for MediaPipe tasks-vision (com.google.mediapipe:tasks-vision is not served here, and
 * its native inference could not run on the JVM): only the members that SegmentationProcessor and
 * FaceMeshBeautyProcessor call.
 */
package com.google.mediapipe.tasks.vision.facelandmarker;

import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;

import java.util.List;

public class FaceLandmarkerResult {
  private final List<List<NormalizedLandmark>> faceLandmarks;

  FaceLandmarkerResult(List<List<NormalizedLandmark>> faceLandmarks) {
    this.faceLandmarks = faceLandmarks;
  }

  /** The landmarks of each face found, none when there is no face. */
  public List<List<NormalizedLandmark>> faceLandmarks() {
    return faceLandmarks;
  }
}
