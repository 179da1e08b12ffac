/*
 * Stand-in for MediaPipe tasks-vision (com.google.mediapipe:tasks-vision is not served here, and
 * its native inference could not run on the JVM): only the members that SegmentationProcessor and
 * FaceMeshBeautyProcessor call.
 */
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

import java.io.Closeable;
import java.nio.ByteBuffer;

/** An image: a picture given to a task, or a mask of floats that a task returns. */
public class MPImage implements Closeable {
  final Bitmap bitmap;
  final ByteBuffer floats;
  private final int width;
  private final int height;

  MPImage(Bitmap bitmap) {
    this.bitmap = bitmap;
    this.floats = null;
    this.width = bitmap.getWidth();
    this.height = bitmap.getHeight();
  }

  /** A one-channel float image, row by row. */
  public MPImage(ByteBuffer floats, int width, int height) {
    this.bitmap = null;
    this.floats = floats;
    this.width = width;
    this.height = height;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  /** The picture this image was built from (the tasks' own use). */
  public Bitmap bitmap() {
    return bitmap;
  }

  @Override
  public void close() {}
}
