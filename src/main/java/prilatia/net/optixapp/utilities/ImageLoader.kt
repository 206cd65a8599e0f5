package prilatia.net.optixapp.utilities

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.IOException
import java.net.URL

/** Downloads images; getImage blocks, so it runs off the main thread. */
class ImageLoader {
    fun getImage(url: String): Bitmap =
        URL(url).openStream().use { BitmapFactory.decodeStream(it) } ?: throw IOException("Not an image: $url")
}
