/*
 * Checks that ColorFilterTransformation returns a new tinted bitmap of the same size, leaves its
 * source alone and builds its cache key from the colour.
 */
package com.elmevex

import android.graphics.Bitmap
import android.graphics.Color
import coil.size.Size
import com.mivabex.ColorFilterTransformation
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Job 25: the image loader's tint transformation, drawn with Android's real graphics. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ColorFilterTransformationTest {
  @Test
  fun colorFilterTintsANewBitmapAndKeysItsCacheByColour() {
    val source = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
    val blue = ColorFilterTransformation(Color.BLUE)
    val tinted = runBlocking { blue.transform(source, Size.ORIGINAL) }
    assertNotEquals(source, tinted)
    assertEquals(2, tinted.width)
    assertNotEquals(Color.RED, tinted.getPixel(0, 0))
    // The red source is unchanged, so the tint went into the returned copy.
    assertEquals(Color.RED, source.getPixel(0, 0))
    // Different colours give different keys; equal colours in separate instances give equal keys.
    assertNotEquals(blue.cacheKey, ColorFilterTransformation(Color.GREEN).cacheKey)
    assertEquals(blue.cacheKey, ColorFilterTransformation(Color.BLUE).cacheKey)
  }
}
