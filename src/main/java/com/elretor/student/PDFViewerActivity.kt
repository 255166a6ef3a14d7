/*
 * Shows a PDF given by an S3 URL, keeping a local copy in the app's external files directory under
 * the second segment of the URL path. onCreate reads the saved page number and offset on an IO
 * coroutine. It then either shows the cached file or downloads it through downloadWithRetry, which
 * turns a progress flow into bar and text updates, plus a retry button on failure. The isPaused
 * flag, set in onPause and cleared in onResume, keeps a ready PDF from being shown while the
 * activity is paused.
 */
package com.elretor.student

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.github.barteksc.pdfviewer.PDFView
import com.google.firebase.analytics.FirebaseAnalytics
import java.io.File
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class PDFViewerActivity : AppCompatActivity(){
    /**
     * Read from the download coroutines; true between onPause and onResume.
     */
    private var isPaused: Boolean = false
    private val firebaseAnalytics: FirebaseAnalytics by lazy { FirebaseAnalytics.getInstance(this) }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdfviewer)
        val pdfView = findViewById<PDFView>(R.id.pdfView)
        val dataStoreManager = DataStoreManager(this)
        val retry = findViewById<Button>(R.id.retry)
        val retryText = findViewById<TextView>(R.id.retryText)
        val bar = findViewById<ProgressBar>(R.id.pdfdownloadprogress)
        // Spaces become %20 so the URL parses, e.g. "my notes.pdf" becomes "my%20notes.pdf".
        var s3Url = intent.getStringExtra("s3url")?.replace(" ", "%20")
        val s3bucketKeyName = URL(s3Url).path
        retry.visibility = View.INVISIBLE

        if (s3Url != null) {
            // For a path "/docs/notes.pdf", split gives "", "docs", "notes.pdf", so index 2 names
            // the file "notes.pdf"; a path with a single segment has no index 2.
            val pdfPath = applicationContext.getExternalFilesDir(null)?.absolutePath + "/" + s3bucketKeyName.split("/")[2]
            val pdfFile = File(pdfPath)
            GlobalScope.launch(Dispatchers.IO) {
                // The file name keys the saved page, and with "offset" appended the saved scroll
                // offset; both go to showPDF to restore the reading position.
                val pageNumber = dataStoreManager.getFromDataStoreVal(
                    s3bucketKeyName.split("/")[2]
                )
                val pageOffset =
                    dataStoreManager.getFromDataStoreVal(s3bucketKeyName.split("/")[2] + "offset")
                val downloader = S3FileDownloader()
                // The file's existence is the only cache check, so a file already on disk is shown
                // without any network call.
                if (!pdfFile.exists()) {
                    //download the file and show progress
                    downloadWithRetry(bar, retryText, retry, downloader, this@PDFViewerActivity, s3Url, pdfFile, pdfPath, dataStoreManager, pageNumber, pageOffset, s3bucketKeyName, pdfView)
                } else if (!isPaused) {
                    runOnUiThread {
                        firebaseAnalytics.logEvent("pdf_opened_again", Bundle())
                        downloader.showPDF(applicationContext, pdfPath, dataStoreManager, pageNumber, pageOffset, s3bucketKeyName, pdfView)
                        bar.visibility = View.INVISIBLE
                        retry.visibility = View.INVISIBLE
                        retryText.visibility = View.INVISIBLE
                    }
                }
            }
        }
    }


    /**
     * Takes every view and value it needs so the retry button can call it again with the same
     * arguments.
     */
    private suspend fun downloadWithRetry(bar: ProgressBar, retryText: TextView, retry: Button, downloader: S3FileDownloader, pdfViewerActivity: PDFViewerActivity, s3Url: String, pdfFile: File, pdfPath: String, dataStoreManager: DataStoreManager, pageNumber: String?, pageOffset: String?, s3bucketKeyName: String, pdfView: PDFView) {
        // Called from IO and Default coroutines, so views are only touched inside runOnUiThread.
        runOnUiThread {
            bar.visibility = View.VISIBLE
            retryText.visibility = View.VISIBLE
            retry.visibility = View.INVISIBLE
        }
        // Progress -1 means failure, 100 means done, and any other value is a percentage in
        // between.
        downloader.downloadFileWithProgress(applicationContext, s3Url, pdfFile).collect { progress ->
            when (progress.progress) {
                -1 -> {
                    runOnUiThread {
                        firebaseAnalytics.logEvent("pdf_open_failed", Bundle())
                        bar.progress = 0
                        bar.visibility = View.VISIBLE
                        retryText.visibility = View.VISIBLE
                        retry.visibility = View.VISIBLE
                        retryText.text = "Download failed, retry again"
                        // Each failure sets a fresh listener that restarts the whole download on a
                        // new coroutine.
                        retry.setOnClickListener {
                            //retry the download and show progress
                            GlobalScope.launch {
                                downloadWithRetry(bar, retryText, retry, downloader, pdfViewerActivity, s3Url, pdfFile, pdfPath, dataStoreManager, pageNumber, pageOffset, s3bucketKeyName, pdfView)
                            }
                        }
                    }
                }
                100 -> {
                    // If paused when the download ends, nothing is shown now, but the file stays
                    // on disk and takes the cached path the next time onCreate runs.
                    if (!isPaused) {
                        runOnUiThread {
                            firebaseAnalytics.logEvent("pdf_opened", Bundle())
                            downloader.showPDF(applicationContext, pdfPath, dataStoreManager, pageNumber, pageOffset, s3bucketKeyName, pdfView)
                            bar.visibility = View.INVISIBLE
                            retryText.visibility = View.INVISIBLE
                            retry.visibility = View.INVISIBLE
                        }
                    }
                }
                else -> {
                    //download is in progress and show progress
                    runOnUiThread {
                        // A progress of 42 shows "Downloaded 42%" and moves the bar to 42.
                        retryText.text = "Downloaded " + progress.progress + "%"
                        bar.progress = progress.progress
                    }
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        isPaused = true
    }

    override fun onResume() {
        super.onResume()
        isPaused = false
    }

}
