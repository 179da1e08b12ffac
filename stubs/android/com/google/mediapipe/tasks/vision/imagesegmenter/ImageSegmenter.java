/*
 * Stand-in for MediaPipe tasks-vision (com.google.mediapipe:tasks-vision is not served here, and
 * its native inference could not run on the JVM): only the members that SegmentationProcessor and
 * FaceMeshBeautyProcessor call.
 */
package com.google.mediapipe.tasks.vision.imagesegmenter;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;

import java.io.Closeable;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Optional;

/**
 * Not a segmenter: the foreground confidence of a pixel grows with its colour distance from the
 * picture's border colour (the per-channel median of the border pixels, so shoulders running off
 * the bottom edge do not shift it), so a figure on a plain background comes out as the foreground.
 */
public class ImageSegmenter implements Closeable {
  /** Colour distance (RGB, 0..441) from which a pixel counts as fully foreground. */
  private static final float FULL_DISTANCE = 60f;

  private final ImageSegmenterOptions options;

  private ImageSegmenter(ImageSegmenterOptions options) {
    this.options = options;
  }

  public static ImageSegmenter createFromOptions(Context context, ImageSegmenterOptions options) {
    return new ImageSegmenter(options);
  }

  public ImageSegmenterResult segment(MPImage image) {
    if (!options.outputConfidenceMasks) {
      return new ImageSegmenterResult(Optional.empty());
    }
    Bitmap bmp = image.bitmap();
    int w = bmp.getWidth(), h = bmp.getHeight();
    int[] px = new int[w * h];
    bmp.getPixels(px, 0, w, 0, 0, w, h);
    int[][] border = new int[3][2 * (w + h)];
    int n = 0;
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        if (x == 0 || y == 0 || x == w - 1 || y == h - 1) {
          int c = px[y * w + x];
          border[0][n] = (c >> 16) & 0xFF;
          border[1][n] = (c >> 8) & 0xFF;
          border[2][n] = c & 0xFF;
          n++;
        }
      }
    }
    for (int[] channel : border) {
      Arrays.sort(channel, 0, n);
    }
    float br = border[0][n / 2], bg = border[1][n / 2], bb = border[2][n / 2];
    ByteBuffer mask = ByteBuffer.allocate(w * h * 4);
    for (int c : px) {
      float dr = ((c >> 16) & 0xFF) - br, dg = ((c >> 8) & 0xFF) - bg, db = (c & 0xFF) - bb;
      float d = (float) Math.sqrt(dr * dr + dg * dg + db * db);
      mask.putFloat(Math.min(1f, d / FULL_DISTANCE));
    }
    mask.rewind();
    return new ImageSegmenterResult(
        Optional.of(Collections.singletonList(new MPImage(mask, w, h))));
  }

  @Override
  public void close() {}

  /** The stand-in reads only whether confidence masks are asked for. */
  public static class ImageSegmenterOptions {
    final boolean outputConfidenceMasks;

    private ImageSegmenterOptions(Builder b) {
      outputConfidenceMasks = b.outputConfidenceMasks;
    }

    public static Builder builder() {
      return new Builder();
    }

    public static class Builder {
      private boolean outputConfidenceMasks;

      public Builder setBaseOptions(BaseOptions o) {
        return this;
      }

      public Builder setRunningMode(RunningMode m) {
        return this;
      }

      public Builder setOutputConfidenceMasks(boolean on) {
        outputConfidenceMasks = on;
        return this;
      }

      public ImageSegmenterOptions build() {
        return new ImageSegmenterOptions(this);
      }
    }
  }
}
