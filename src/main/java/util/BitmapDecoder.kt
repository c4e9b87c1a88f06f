/*
 * Thin wrappers over BitmapFactory that give null when the bytes or resource cannot be decoded as
 * an image.
 */
package util

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory

object BitmapDecoder {
    fun decodeBytes(bytes: ByteArray): Bitmap? = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

    fun decodeResource(resources: Resources, resId: Int): Bitmap? = BitmapFactory.decodeResource(resources, resId)
}
