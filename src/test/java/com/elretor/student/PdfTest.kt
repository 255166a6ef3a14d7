/*
 * Exercises the app's PDF paths with real files written by PDFBox. The page's bridge can show a
 * PDF inline, open it in PDFViewerActivity, download it through DownloadManager, or open a
 * downloaded file in another app. The viewer must save the reader's page and offset in
 * DataStoreManager, under keys made from the file name, and restore them on the next open. waitFor
 * and bridge defined here are also used by the other test files.
 */
package com.elretor.student

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.github.barteksc.pdfviewer.PDFView
import java.io.File
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until the condition holds, while background work goes on. */
fun waitFor(seconds: Int = 30, condition: () -> Boolean) {
    // The deadline uses wall-clock time because the awaited work runs on real threads; the default
    // is 30 seconds.
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!condition()) {
        // Once the deadline has passed, fails with "timed out" instead of looping for ever.
        check(System.currentTimeMillis() < end) { "timed out" }
        idleMain()
        // The short sleep gives background threads time to move on between pumps of the looper.
        Thread.sleep(20)
    }
}

/** The object the page reaches as `Android`. */
fun WebViewActivity.bridge() =
    shadowOf(findViewById<WebView>(R.id.webview)).getJavascriptInterface("Android") as WebViewActivity.WebAppInterface

@RunWith(RobolectricTestRunner::class)
class PdfTest {
    private val app = RuntimeEnvironment.getApplication()
    private val bucket = "https://elretor-docs.s3.ap-south-1.amazonaws.com"

    /**
     * Writes a PDF of the given number of blank pages, creating the parent folders first.
     */
    private fun writePdf(file: File, pages: Int) = PDDocument().use { document ->
        repeat(pages) { document.addPage(PDPage()) }
        file.parentFile!!.mkdirs()
        document.save(file)
    }

    /**
     * Opens the viewer the way the page does: showPDF starts an activity, and that started intent
     * is used to build PDFViewerActivity.
     */
    private fun openViewer(url: String): PDFViewerActivity {
        val page = launchApp()
        page.bridge().showPDF(url)
        idleMain()
        val intent = shadowOf(page).nextStartedActivity
        return Robolectric.buildActivity(PDFViewerActivity::class.java, intent).setup().get()
    }

    @Test
    fun inlineViewShowsThePagesPdfAndCloses() {
        // The file goes into the public Downloads folder under the last segment of the link, where
        // the inline view is expected to read it.
        writePdf(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ch1.pdf"), 3)
        val activity = launchApp()
        activity.findViewById<WebView>(R.id.webview).loadUrl("https://elretor.com/notes?pdfLink=$bucket/docs/ch1.pdf")
        // The argument is empty; the link reaches the activity only through the pdfLink query of
        // the loaded page.
        activity.bridge().showpdfbottomsheet("")
        val pdfView = activity.findViewById<PDFView>(R.id.pdfView)
        waitFor { pdfView.pageCount == 3 }
        assertEquals(View.VISIBLE, pdfView.visibility)
        // While the PDF is shown, pull to refresh must be off.
        assertFalse(activity.swipeRefreshLayout!!.isEnabled)

        activity.findViewById<View>(R.id.closeButton).performClick()
        assertEquals(View.GONE, pdfView.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.closeButton).visibility)
    }

    @Test
    fun downloadEnqueuesTheFileIntoTheAppsDownloadsButNotUndefined() {
        val activity = launchApp()
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        // The "undefined" call must enqueue nothing, so after both calls exactly one request
        // exists.
        activity.bridge().downloadPDF("undefined")
        activity.bridge().downloadPDF("$bucket/docs/Unit%201 notes.pdf")
        waitFor { downloads.requestCount == 1 }
        // The test does not rely on a fixed request id, so it takes the first of ids 0 and 1 that
        // has a request.
        val request = shadowOf((0L..1L).firstNotNullOf { downloads.getRequest(it) })
        // The title shows the decoded name (%20 becomes a space), while the URI has the raw space
        // encoded as well, giving Unit%201%20notes.pdf.
        assertEquals("Downloading Unit 1 notes.pdf", request.title)
        assertEquals(Uri.parse("$bucket/docs/Unit%201%20notes.pdf"), request.uri)
        // The destination must sit in the app's own external Downloads folder.
        assertEquals(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), File(request.destination.path!!).parentFile)
    }

    @Test
    fun openFileOpensADownloadedFileInAViewer() {
        val activity = launchApp()
        val file = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "ch2.pdf")
        writePdf(file, 1)
        activity.bridge().openFile(activity, file.path)
        val viewer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        assertEquals(Uri.fromFile(file), viewer.data)
    }

    @Test
    fun viewerOpensAtTheStartFirstThenWhereTheReaderLeftOff() {
        // Here the file sits in the app's external files root, the place the viewer is expected to
        // look first.
        writePdf(File(app.getExternalFilesDir(null), "ch3.pdf"), 4)
        val first = openViewer("$bucket/docs/ch3.pdf").findViewById<PDFView>(R.id.pdfView)
        waitFor { first.pageCount == 4 }
        assertEquals(0, first.currentPage)

        // On four pages, an offset of 0.6 must be saved as page "2" under "ch3.pdf" and as "0.6"
        // under "ch3.pdfoffset".
        first.setPositionOffset(0.6f)
        val store = DataStoreManager(app)
        waitFor { runBlocking { store.getFromDataStoreVal("ch3.pdfoffset") } == "0.6" }
        assertEquals("2", runBlocking { store.getFromDataStoreVal("ch3.pdf") })

        val again = openViewer("$bucket/docs/ch3.pdf").findViewById<PDFView>(R.id.pdfView)
        waitFor { again.pageCount == 4 }
        // Reopening the same link must restore both the page and the offset.
        assertEquals(2, again.currentPage)
        assertEquals(0.6f, again.positionOffset)
    }

    @Test
    fun refusedS3DownloadOffersARetryThatTriesAgain() {
        // No local copy of ch4.pdf exists, so the viewer must download it; the test expects that
        // download to fail and show the retry button.
        val viewer = openViewer("$bucket/docs/ch4.pdf")
        val retry = viewer.findViewById<Button>(R.id.retry)
        waitFor(60) { retry.visibility == View.VISIBLE }
        assertEquals("Download failed, retry again", viewer.findViewById<TextView>(R.id.retryText).text)

        val failed = shadowOf(retry).onClickListener
        retry.performClick()
        // A new click listener shows that the retry ran and failed again; the button must still be
        // visible afterwards.
        waitFor(60) { shadowOf(retry).onClickListener !== failed }
        assertEquals(View.VISIBLE, retry.visibility)
    }
}
