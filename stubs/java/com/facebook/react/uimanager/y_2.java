package com.facebook.react.uimanager;

import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.ColorFilter;

/**
 * Stand-in for a shrunk app's API 29 helper (no registry serves it): builds the blend-mode colour
 * filter that ColorFilterTransformation paints with.
 */
public final class y_2 {
  private y_2() {
  }

  public static ColorFilter a(int color, BlendMode mode) {
    return new BlendModeColorFilter(color, mode);
  }
}
