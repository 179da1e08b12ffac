/*
 * Stand-in for MediaPipe tasks-vision (com.google.mediapipe:tasks-vision is not served here, and
 * its native inference could not run on the JVM): only the members that SegmentationProcessor and
 * FaceMeshBeautyProcessor call.
 */
package com.google.mediapipe.tasks.vision.imagesegmenter;

import com.google.mediapipe.framework.image.MPImage;

import java.util.List;
import java.util.Optional;

public class ImageSegmenterResult {
  private final Optional<List<MPImage>> confidenceMasks;

  ImageSegmenterResult(Optional<List<MPImage>> confidenceMasks) {
    this.confidenceMasks = confidenceMasks;
  }

  /** One mask per category, each value in 0..1; empty when the options asked for none. */
  public Optional<List<MPImage>> confidenceMasks() {
    return confidenceMasks;
  }
}
