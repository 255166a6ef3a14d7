// Stand-in for the PDF view library (com.github.barteksc:android-pdf-viewer), which is not served
// here. A plain view: PDFBox opens the file and counts its pages; it keeps the current page and the
// position offset (0 to 1 over the whole document) and reports them to the listeners the app sets.
// It draws nothing.
package com.github.barteksc.pdfviewer

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.github.barteksc.pdfviewer.scroll.ScrollHandle
import java.io.File
import org.apache.pdfbox.pdmodel.PDDocument

fun interface OnPageScrollListener { fun onPageScrolled(page: Int, positionOffset: Float) }
fun interface OnRenderListener { fun onInitiallyRendered(nbPages: Int) }
fun interface OnPageErrorListener { fun onPageError(page: Int, t: Throwable) }
fun interface OnErrorListener { fun onError(t: Throwable) }

class PDFView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var pageCount = 0
        private set
    var currentPage = 0
        private set
    var positionOffset = 0f
        private set
    private var onPageScroll: OnPageScrollListener? = null

    fun fromFile(file: File) = Configurator(file)

    fun setPositionOffset(progress: Float) {
        val offset = progress.coerceIn(0f, 1f)
        if (offset == positionOffset && pageCount > 0) return
        positionOffset = offset
        currentPage = minOf((offset * pageCount).toInt(), maxOf(pageCount - 1, 0))
        onPageScroll?.onPageScrolled(currentPage, positionOffset)
    }

    inner class Configurator(private val file: File) {
        private var defaultPage = 0
        private var pageScroll: OnPageScrollListener? = null
        private var render: OnRenderListener? = null
        private var error: OnErrorListener? = null

        fun enableSwipe(enable: Boolean) = this
        fun enableDoubletap(enable: Boolean) = this
        fun defaultPage(page: Int) = apply { defaultPage = page }
        fun onPageScroll(listener: OnPageScrollListener) = apply { pageScroll = listener }
        fun onRender(listener: OnRenderListener) = apply { render = listener }
        /**
         * The page-error listener is dropped in this stub; the library calls it when a page fails
         * to render.
         */
        fun onPageError(listener: OnPageErrorListener) = this
        fun onError(listener: OnErrorListener) = apply { error = listener }
        /**
         * The handle is dropped here, while the library draws it beside the pages.
         */
        fun scrollHandle(handle: ScrollHandle?) = this

        /**
         * This stub loads on the calling thread and fires onRender before returning; the library
         * decodes the document in the background.
         */
        fun load() {
            onPageScroll = null
            val pages = try {
                PDDocument.load(file).use { it.numberOfPages }
            } catch (e: Exception) {
                pageCount = 0
                error?.onError(e)
                return
            }
            pageCount = pages
            currentPage = defaultPage.coerceIn(0, maxOf(pages - 1, 0))
            positionOffset = if (pages > 0) currentPage.toFloat() / pages else 0f
            onPageScroll = pageScroll
            render?.onInitiallyRendered(pages)
        }
    }
}
