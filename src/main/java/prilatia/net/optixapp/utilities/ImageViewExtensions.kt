package prilatia.net.optixapp.utilities

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.net.Uri
import android.widget.ImageView
import android.graphics.drawable.PictureDrawable
import androidx.core.content.ContextCompat
import com.caverock.androidsvg.SVG
import io.reactivex.Single
import java.net.URL
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.dataModels.User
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

/**
 * A square avatar of sizePx: the image at url, or, without an http(s) url, the initials of the name
 * on the app's colour. The id is the avatar's owner (a team or a user).
 */
fun ImageView.loadSquareAvatar(url: String?, sizePx: Int, id: Int, firstname: String?, lastname: String?, email: String = "") {
    loadUrlCenterCrop(url)
    if (url.asHttpUrl() != null || sizePx <= 0) return
    val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(ContextCompat.getColor(context, R.color.colorPrimary))
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.white)
        textSize = sizePx / 2.5f
        textAlign = Paint.Align.CENTER
    }
    canvas.drawText(User.getInitial(firstname, lastname, email), sizePx / 2f, sizePx / 2f - (paint.descent() + paint.ascent()) / 2, paint)
    setImageBitmap(bitmap)
}

@JvmName("loadCenterCropOf")
fun ImageView.loadCenterCrop(url: String?) = loadUrlCenterCrop(url)

/** Shows the SVG image at the http(s) url; with any other url the view is left empty. */
fun loadSVG(imageView: ImageView, url: String) {
    imageView.setImageDrawable(null)
    val address = url.asHttpUrl() ?: return
    Single.fromCallable { URL(address).openStream().use { SVG.getFromInputStream(it).renderToPicture() } }
            .withDefaultThreading()
            .logErrors()
            .subscribe({ imageView.setImageDrawable(PictureDrawable(it)) }, {})
}

/** The view keeps the given size while the image at url loads, cropped to fill it. */
fun ImageView.loadCenterCrop(url: String, width: Int, height: Int) {
    minimumWidth = width
    minimumHeight = height
    loadUrlCenterCrop(url)
}

/** Shows the placeholder until the image at url has loaded. */
fun ImageView.loadImage(url: String, placeholderRes: Int) {
    setImageResource(placeholderRes)
    tag = url
    Single.fromCallable { PrilatiaApplication.instance(context).imageLoader.getImage(url) }
            .withDefaultThreading()
            .logErrors()
            .subscribe({ bitmap -> if (tag == url) setImageBitmap(bitmap) }, {})
}

/** The image url asking for the image at that width (w) and height (h), in pixels. */
fun String.setWidthToImageUrl(width: Int): String =
    Uri.parse(this).buildUpon().appendQueryParameter("w", width.toString()).build().toString()

fun String.setWidthAndHeightToImageUrl(width: Int, height: Int): String =
    Uri.parse(setWidthToImageUrl(width)).buildUpon().appendQueryParameter("h", height.toString()).build().toString()
