package prilatia.net.optixapp.utilities

import android.graphics.BitmapFactory
import android.graphics.drawable.PictureDrawable
import android.widget.ImageView
import com.caverock.androidsvg.SVG
import io.reactivex.Single
import java.net.URL
import prilatia.net.optixapp.utilities.rx.logErrors
import prilatia.net.optixapp.utilities.rx.withDefaultThreading

/**
 * Shows the image at the http(s) url, cropped to fill the view; with any other url the view is
 * left empty. A view rebound to another url before the download ends keeps only the newer image.
 */
fun ImageView.loadUrlCenterCrop(url: String?) {
    scaleType = ImageView.ScaleType.CENTER_CROP
    setImageDrawable(null)
    tag = url
    val address = url.asHttpUrl() ?: return
    Single.fromCallable { URL(address).openStream().use { BitmapFactory.decodeStream(it) } }
            .withDefaultThreading()
            .logErrors()
            .subscribe({ bitmap -> if (tag == url) setImageBitmap(bitmap) }, {})
}

fun loadCenterCrop(imageView: ImageView, url: String) = imageView.loadUrlCenterCrop(url)

/** Shows the SVG image at the http(s) url; with any other url the view is left empty. */
fun loadSVG(imageView: ImageView, url: String) {
    imageView.setImageDrawable(null)
    val address = url.asHttpUrl() ?: return
    Single.fromCallable { URL(address).openStream().use { SVG.getFromInputStream(it).renderToPicture() } }
            .withDefaultThreading()
            .logErrors()
            .subscribe({ imageView.setImageDrawable(PictureDrawable(it)) }, {})
}
