/*
 * Stand-in for MediaPipe tasks-vision (com.google.mediapipe:tasks-vision is not served here, and
 * its native inference could not run on the JVM): only the members that SegmentationProcessor and
 * FaceMeshBeautyProcessor call.
 */
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

public class BitmapImageBuilder {
  private final Bitmap bitmap;

  public BitmapImageBuilder(Bitmap bitmap) {
    this.bitmap = bitmap;
  }

  public MPImage build() {
    return new MPImage(bitmap);
  }
}
