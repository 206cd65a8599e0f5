package prilatia.net.optixapp.utilities.rx

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import io.reactivex.Flowable
import org.reactivestreams.Publisher
import prilatia.net.optixapp.PrilatiaApplication
import java.io.File
import java.net.URL

/** Downloads images into the app's files, scaled to a width, for use without the network. */
open class ImageDownloader(private val app: PrilatiaApplication) {

    fun missingFile(fileName: String): Boolean = !File(app.filesDir, fileName).exists()

    /** Emits the saved file's Uri; fails when the image can't be had or decoded. */
    fun downloadFile(url: String, fileName: String, width: Int): Publisher<Uri> = Flowable.fromCallable {
        val image = URL(url).openStream().use { BitmapFactory.decodeStream(it) }
            ?: throw IllegalArgumentException("Not an image: $url")
        val scaled = if (image.width > width)
            Bitmap.createScaledBitmap(image, width, image.height * width / image.width, true) else image
        val file = File(app.filesDir, fileName)
        file.outputStream().use { scaled.compress(Bitmap.CompressFormat.PNG, 100, it) }
        Uri.fromFile(file)
    }
}
