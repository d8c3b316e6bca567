/*
 * Tints one image file with ColorFilterTransformation under Robolectric's native graphics and
 * writes the result as a PNG. It prints the values needed to compare the output by hand. A missing
 * property stops the run through error() with a message naming it, before any file is read.
 */
package com.elmevex

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import coil.size.Size
import com.mivabex.ColorFilterTransformation
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Plays the image loader's part for ColorFilterTransformation with real graphics: reads -Dimage=FILE
 * (PNG or JPEG), tints it with -Dcolor=#RRGGBB and writes the result as PNG to -Dout=FILE, printing
 * the cache key, the size and the centre pixel before and after.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ColorFilterTransformationExample {
  @Test
  fun run() {
    val image = File(System.getProperty("image") ?: error("-Dimage=FILE names the PNG or JPEG to tint"))
    val color = Color.parseColor(System.getProperty("color") ?: error("-Dcolor=#RRGGBB names the colour"))
    val out = File(System.getProperty("out") ?: error("-Dout=FILE names the PNG to write"))
    val bytes = image.readBytes()
    // decodeByteArray answers null for bytes it cannot decode, which ends the run here.
    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: error("$image can't be read as a PNG or JPEG")
    val transformation = ColorFilterTransformation(color)
    // Size.ORIGINAL asks for no target size; transform is suspend, so runBlocking waits for it.
    val tinted = runBlocking { transformation.transform(bitmap, Size.ORIGINAL) }
    out.outputStream().use { tinted.compress(Bitmap.CompressFormat.PNG, 100, it) }
    // Both pixels are read at the same centre point; a 1×1 image gives (0, 0).
    val x = bitmap.width / 2
    val y = bitmap.height / 2
    println("tint: key ${transformation.cacheKey}")
    println("tint: size ${tinted.width}x${tinted.height}")
    println("tint: centre pixel ${hex(bitmap.getPixel(x, y))} -> ${hex(tinted.getPixel(x, y))}")
    println("tint: wrote $out")
  }

  /**
   * Eight hex digits with alpha first: opaque red prints #FFFF0000.
   */
  private fun hex(pixel: Int) = String.format("#%08X", pixel)
}
