/*
 * Shows the chosen manual's page images in a ViewPager and hands its PDF to other apps. The
 * constructor fills the nested adapter from the model with images, context and inflater, then
 * attaches it to the view's pager. That order means the adapter's nullable fields are set before
 * the pager asks for a count or a page. share builds a content URI for the model's PDF under the
 * asset stream provider, grants read access and opens a chooser to view it.
 */
package com.lansanex.prochrono.app.presenters

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.commonsware.cwac.provider.StreamProvider
import com.lansanex.prochrono.app.R
import com.lansanex.prochrono.app.models.ProChronoManualViewerModel

class ProChronoManualViewerPresenter {

    private val view: View
    private val model: ProChronoManualViewerModel
    /**
     * Created together with the presenter, but its fields stay null until the constructor fills
     * them.
     */
    private val pageAdapter = ImageViewerPageAdapter()

    interface View {
        val viewPager:ViewPager
    }

    class ImageViewerPageAdapter : PagerAdapter() {

        /**
         * All three must be set before the adapter is attached, because getCount and
         * instantiateItem dereference them with !!.
         */
        var images: ArrayList<Int>? = null
        var inflater: LayoutInflater? = null
        var context: Context? = null

        /**
         * Each page is keyed by its own root view, because instantiateItem returns the inflated
         * layout itself.
         */
        override fun isViewFromObject(view: android.view.View, `object`: Any): Boolean {
            return view == `object`
        }

        override fun getCount(): Int {
            return images!!.size
        }

        override fun instantiateItem(view: ViewGroup, position: Int): Any {
            // Inflates without attaching to the container, then adds the page by hand at index 0
            // and returns that same view as the page key.
            val viewLayout = inflater!!.inflate(R.layout.prochrono_manual_slide, view, false)

            val imageView = viewLayout.findViewById<ImageView>(R.id.image)
            imageView.setImageResource(images!![position])

            view.addView(viewLayout, 0)

            return viewLayout
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // The cast holds because every key returned by instantiateItem is the page view.
            container.removeView(`object` as android.view.View)
        }
    }

    constructor(view: View, model: ProChronoManualViewerModel) {
        this.view = view
        this.model = model

        // These fields must be set before the adapter reaches the pager, which can call getCount
        // and instantiateItem as soon as it has an adapter.
        pageAdapter.images = model.getImages()
        pageAdapter.context = model.context
        pageAdapter.inflater = LayoutInflater.from(pageAdapter.context)

        view.viewPager.adapter = pageAdapter
    }

    fun share() {
        val manual = model.getManual()

        // The PDF is served from the app's assets through the StreamProvider
        val uri = Uri.parse("content://com.lansanex.prochrono.app.file_providers").buildUpon()
            .appendPath(StreamProvider.getUriPrefix("com.lansanex.prochrono.app.file_providers"))
            .appendPath("assets/" + manual.pdf)
            .build()

        Log.i("CHRONO", uri.toString())

        // setType clears any data already set, so the URI is applied afterwards with
        // setDataAndType, which reuses the type just read back.
        val viewIntent = Intent(Intent.ACTION_VIEW)
        viewIntent.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf"))
        viewIntent.putExtra(Intent.EXTRA_TEXT, manual.title)
        // The URI is also sent as EXTRA_STREAM for receivers that read the stream extra instead of
        // the data.
        viewIntent.putExtra(Intent.EXTRA_STREAM, uri)
        viewIntent.setDataAndType(uri, viewIntent.type)
        // This lets whichever app handles the intent read the provider URI.
        viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        // Also grants read access on the URI explicitly to the app's own package name.
        model.context.grantUriPermission("com.lansanex.prochrono.app", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)

        // The chooser lets the user pick the app that opens the PDF.
        model.context.startActivity(Intent.createChooser(viewIntent, "Send to..."))
    }
}
