/*
 * Part of the stand-ins for ML Kit face detection and MediaPipe's FaceLandmarker, which the
 * registry here does not serve and whose native models could not run on the JVM. Not a face
 * detector: it takes the box around the skin-toned pixels of a picture as the face.
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.Rect;

public final class SkinFaceFinder {
  private SkinFaceFinder() {}

  /** Below this share of skin-toned pixels a picture holds no face. */
  private static final float MIN_SKIN_SHARE = 0.02f;

  /** The box around the skin-toned pixels, or null when there are too few of them. */
  public static Rect find(Bitmap bitmap) {
    int w = bitmap.getWidth();
    int h = bitmap.getHeight();
    int[] px = new int[w * h];
    bitmap.getPixels(px, 0, w, 0, 0, w, h);
    int left = w, top = h, right = -1, bottom = -1, count = 0;
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        if (isSkin(px[y * w + x])) {
          count++;
          left = Math.min(left, x);
          right = Math.max(right, x);
          top = Math.min(top, y);
          bottom = Math.max(bottom, y);
        }
      }
    }
    if (count < MIN_SKIN_SHARE * w * h || right - left < 8 || bottom - top < 8) {
      return null;
    }
    return new Rect(left, top, right + 1, bottom + 1);
  }

  /** The usual RGB skin rule: reddish, not grey, not too dark. */
  static boolean isSkin(int c) {
    int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
    int max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
    return r > 95 && g > 40 && b > 20 && max - min > 15 && Math.abs(r - g) > 15 && r > g && r > b;
  }
}
