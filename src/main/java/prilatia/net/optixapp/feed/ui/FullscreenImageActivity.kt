/*
 * Opens with start, which packs an image URL list, a start index and a fit flag into the intent.
 * onCreate reads them back and builds a ViewPager with one ImageView per URL. Each page is created
 * when the pager asks for it and removed from the container when destroyed.
 */
package prilatia.net.optixapp.feed.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import prilatia.net.optixapp.utilities.loadUrlCenterCrop

/** Images shown one at a time across the whole screen, swiped through, opened at a position. */
class FullscreenImageActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without the extra, the list is empty and the pager has no pages.
        val images = intent.getStringArrayListExtra(EXTRA_IMAGES) ?: arrayListOf()
        val fitWhole = intent.getBooleanExtra(EXTRA_FIT_WHOLE, false)
        val pager = ViewPager(this)
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = images.size

            // Each page's key object is its ImageView, so a view matches only itself.
            override fun isViewFromObject(view: View, obj: Any) = view == obj

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val imageView = ImageView(container.context)
                imageView.loadUrlCenterCrop(images[position])
                // Replaces the scale type after the load call, so the image is fitted whole
                // instead of cropped.
                if (fitWhole) imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                container.addView(imageView)
                return imageView
            }

            // Called with the ImageView that instantiateItem returned as the key.
            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) = container.removeView(obj as View)
        }
        setContentView(pager)
        // Set after the adapter, so ViewPager can clamp it to the pages that exist: position 7
        // with 3 images opens the last one.
        pager.currentItem = intent.getIntExtra(EXTRA_POSITION, 0)
    }

    companion object {
        private const val EXTRA_IMAGES = "images"
        private const val EXTRA_POSITION = "position"
        private const val EXTRA_FIT_WHOLE = "fit_whole"

        /** fitWhole shows each image whole instead of cropped to fill the screen. */
        @JvmStatic
        fun start(context: Context, images: List<String>, position: Int, fitWhole: Boolean) {
            // The list is copied into an ArrayList, which putStringArrayListExtra requires.
            context.startActivity(Intent(context, FullscreenImageActivity::class.java)
                    .putStringArrayListExtra(EXTRA_IMAGES, ArrayList(images)).putExtra(EXTRA_POSITION, position)
                    .putExtra(EXTRA_FIT_WHOLE, fitWhole))
        }
    }
}
