package h3;

import android.graphics.Bitmap;

import f3.i_2;
import t9.e_2;

/**
 * Stand-in for the shrunk app's image-loader transformation type (no registry serves it), with
 * the two members ColorFilterTransformation implements: the transform and its cache key.
 */
public interface d_2 {
  Object a(Bitmap bitmap, i_2 size, e_2 continuation);

  String b();
}
