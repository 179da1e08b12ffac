/*
 * Stand-in for MediaPipe tasks-vision (com.google.mediapipe:tasks-vision is not served here, and
 * its native inference could not run on the JVM): only the members that SegmentationProcessor and
 * FaceMeshBeautyProcessor call.
 */
package com.google.mediapipe.framework.image;

import java.nio.ByteBuffer;

public final class ByteBufferExtractor {
  private ByteBufferExtractor() {}

  /** The float values of a mask, read from the start. */
  public static ByteBuffer extract(MPImage image) {
    if (image.floats == null) {
      throw new IllegalArgumentException("not a float image");
    }
    return image.floats.duplicate().order(image.floats.order()).rewind();
  }
}
