/*
 * A Coil Transformation that draws the source bitmap once, through a color filter, onto a new
 * ARGB_8888 bitmap of the same size and returns that copy. On Android Q and later the filter is
 * built from the stored color with BlendMode.COLOR, while earlier versions use a low-saturation
 * color matrix.
 */
package com.mivabex;

import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Build;

import coil.size.Size;
import coil.transform.Transformation;

import com.facebook.react.uimanager.B_2;
import com.facebook.react.uimanager.y_2;

import kotlin.coroutines.Continuation;

public final class ColorFilterTransformation implements Transformation {

  private final int color;
  private final String cacheKey;

  public ColorFilterTransformation(int color) {
    this.color = color;
    // The color is part of the key, so each color caches separately; opaque red 0xFFFF0000 is the
    // signed int -65536, giving "com.mivabex.ColorFilterTransformation--65536".
    this.cacheKey = ColorFilterTransformation.class.getName() + "-" + color;
  }

  @Override
  public Object transform(
      Bitmap bitmap,
      Size size,
      Continuation<? super Bitmap> continuation) {
    // The output size follows the source bitmap, and the size argument is not used.
    Bitmap output =
        Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(output);
    Paint paint = new Paint();
    paint.setAntiAlias(true);
    // BlendMode exists only from API 29, hence this version check.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      B_2.a();
      paint.setColorFilter(y_2.a(color, BlendMode.COLOR));
    } else {
      ColorMatrix colorMatrix = new ColorMatrix();
      // Saturation 0.1 keeps a tenth of the color: 0 would give grayscale and 1 the unchanged
      // image.
      colorMatrix.setSaturation(0.1F);
      paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
    }
    canvas.drawBitmap(bitmap, 0.0F, 0.0F, paint);
    return output;
  }

  @Override
  public String getCacheKey() {
    return cacheKey;
  }
}
