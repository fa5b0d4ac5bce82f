/*
 * Reads two values from resources: a flag for whether the grid adapts its column count to the
 * width, and the pixel width that the grid's base number of columns should fill.
 */
package com.daldavan.betrandpeto;

import android.content.Context;

/**
 * Screen settings that the grid reads from resources.
 */
final class ScreenUtils {

  private ScreenUtils() {
  }

  static boolean useAdaptiveColumns(Context context) {
    return context.getResources().getBoolean(R.bool.use_adaptive_columns);
  }

  /**
   * The width in pixels that the grid's base number of columns would fill.
   */
  static int getTargetGridWidth(Context context) {
    return context.getResources().getDimensionPixelSize(R.dimen.target_grid_width);
  }
}
