/*
 * Hosts a college sign-in site in a WebView and connects the page's JavaScript to native features.
 * onCreate wires the views and keeps the WebView hidden until its first page finishes loading.
 * showCollegeWebview then picks the start URL, asks for notification permission and sets up
 * pull-to-refresh. Pages call the nested WebAppInterface under the name "Android". That interface
 * forwards Firebase token calls to the activity, which sends them to the college's subdomain
 * through Retrofit, and it opens PDFs, downloads, videos and meetings. The pdfShown flag is state
 * shared between the close button, the interface's permission-polling coroutines and the
 * in-activity PDF overlay.
 */
package com.elretor.student

import android.Manifest
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.github.barteksc.pdfviewer.PDFView
import com.google.firebase.messaging.FirebaseMessaging

import java.io.File
import java.net.URL
import java.net.URLDecoder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class WebViewActivity : AppCompatActivity() {
    var closePDFButton: ImageButton? = null
    var webView: WebView? = null
    var progressBar: ProgressBar? = null
    var swipeRefreshLayout: SwipeRefreshLayout? = null
    var image: ImageView? = null
    var pdfView: PDFView? = null
    /**
     * True while the in-activity PDF overlay is showing; showpdfbottomsheet sets it, the close
     * button clears it, and the interface's polling loops only run while it is false.
     */
    var pdfShown: Boolean = false
    /**
     * Read by showPDF for the saved page number and offset, keyed by the file name and the file
     * name plus "offset", and passed on to the downloader's renderer.
     */
    val dataStoreManager = DataStoreManager(context = this)
    var user: User? = null
    var currentUrl = String()
    /**
     * Stays null until showCollegeWebview runs; while it is null, postFCMToken and clearFCMToken
     * do nothing.
     */
    var cleanedCollegeName: String? = null

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity is started; the result is only logged.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            Log.i("Permission", "Granted")
        } else {
            Log.i("Permission", "Denied")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        // Must run before the next line, because setUpWebView is what assigns webView.
        setUpWebView()
        webView?.visibility = View.INVISIBLE
        progressBar = findViewById(R.id.progressBar)
        image = findViewById(R.id.collegeLogo)
        pdfView = findViewById(R.id.pdfView)
        closePDFButton = findViewById(R.id.closeButton)
        // Clearing pdfShown lets later showpdfbottomsheet, downloadPDF and showPDF calls from the
        // page run their loops again.
        closePDFButton?.setOnClickListener {
            pdfShown = false
            pdfView?.visibility = View.GONE
            closePDFButton?.visibility = View.GONE
            it.visibility = View.GONE
        }

        val collegeName = getString(R.string.sub_domain)
        image?.setImageResource(R.mipmap.ic_launcher)
        showCollegeWebview(collegeName)
    }

    /**
     * Three paths: already granted only logs, a needed rationale shows the app's own dialog,
     * otherwise the system permission prompt is launched.
     */
    private fun requestPermission() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            Log.i("Permission", "Permission granted")
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            )
        ) {
            showNotificationPermissionDialog(this)
        } else {
            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    fun showNotificationPermissionDialog(context: Context) {
        // Only on API 26+ and only when notifications are currently off; the dialog cannot be
        // cancelled, so the user must choose a button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (!notificationManager.areNotificationsEnabled()) {
                val builder = AlertDialog.Builder(context)
                builder.apply {
                    setCancelable(false)
                    setTitle("Notification Permission")
                    setMessage("Allow notifications to get updates and messages from your school or college")
                    setPositiveButton("Request Permission") { dialog, which ->
                        dialog.dismiss()
                        requestNotificationPermission(context)
                    }
                    setNegativeButton("Cancel") { dialog, which ->
                        dialog.dismiss()
                    }
                }
                val dialog = builder.create()
                dialog.show()
            }
        }
    }


    /**
     * Opens the system notification settings screen for this package, where the user can turn
     * notifications on; nothing is granted from code.
     */
    fun requestNotificationPermission(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            startActivity(intent, null)
        }
    }

    private fun isNetworkConnectionAvailable(): Boolean {
        // Counts as online only when an active network exists and reports itself connected.
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        return activeNetwork != null && activeNetwork.isConnected
    }

    private fun showCollegeWebview(collegeName: String) {
        requestPermission()
        cleanedCollegeName = collegeName.trim().lowercase()
        val url = if(cleanedCollegeName == "elretor") "https://elretor.com/sign-in"
        else if(cleanedCollegeName!!.isNotEmpty()) "https://" + cleanedCollegeName + ".elretor.com/sign-in"
        else "https://elretor.com/sign-in"
        // A "url" extra on the launching intent takes priority over the computed sign-in address.
        currentUrl = intent.getStringExtra("url") ?: url
        if(url.isNotEmpty()) {
            if (isNetworkConnectionAvailable()) {
                webView?.loadUrl(currentUrl)
            } else {
                showNoNetworkAlertDialog(this, currentUrl)
            }

            swipeRefreshLayout = findViewById(R.id.swiperefresh)
            swipeRefreshLayout?.setOnRefreshListener {
                // The spinner is stopped at once; the WebView's own loading shows progress
                // instead.
                swipeRefreshLayout?.isRefreshing = false
                if (isNetworkConnectionAvailable()) {
                    webView?.reload()
                } else {
                    showNoNetworkAlertDialog(this, currentUrl)
                }
            }
            // Refresh is allowed only when the page is scrolled to the very top, so a downward
            // drag in the middle of a page scrolls the page instead of reloading it.
            webView!!.viewTreeObserver.addOnScrollChangedListener {
                swipeRefreshLayout?.isEnabled = webView!!.scrollY == 0
            }

        }
    }

    /**
     * Retry checks the connection again and, if still offline, opens a fresh copy of this dialog,
     * so the prompt repeats until the device is connected.
     */
    private fun showNoNetworkAlertDialog(context: Context, url: String) {
        val builder = AlertDialog.Builder(context)
        builder.apply {
            setTitle("No internet connection!")
            setMessage("Please check your internet and retry again!")
            setPositiveButton("Retry") { dialog, which ->
                if (isNetworkConnectionAvailable()) {
                    webView?.loadUrl(url)
                } else {
                    showNoNetworkAlertDialog(context, url)
                }
            }
        }
        val dialog = builder.create()
        dialog.show()
    }

    fun getRetrofit(collegeName: String): Retrofit {
        return Retrofit.Builder()
            .baseUrl("https://" + collegeName + ".elretor.com/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    private fun setUpWebView() {
        webView = findViewById(R.id.webview)
        webView?.settings?.javaScriptEnabled = true
        webView?.settings?.domStorageEnabled = true
        webView?.settings?.databaseEnabled = true
        // Pages reach WebAppInterface as window.Android.
        webView?.addJavascriptInterface(WebAppInterface(this), "Android")

        webView?.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // Returning true cancels the navigation, so only elretor.com and its subdomains
                // load inside the WebView; links to any other host are not followed here.
                val host = request?.url?.host?.lowercase()
                val isElretorDomain =
                    host != null && (host == "elretor.com" || host.endsWith(".elretor.com"))
                return !isElretorDomain
            }

            // Runs after every page load, not only the first, and each time it hides the logo and
            // progress bar and shows the WebView.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                progressBar?.visibility = View.INVISIBLE
                image?.visibility = View.INVISIBLE
                webView?.visibility = View.VISIBLE
            }
        }
    }

    @JavascriptInterface
    fun postFCMToken(empId: String) {
        println("empId: $empId post fcm token fired")
        cleanedCollegeName?.let { collegeName ->
            FirebaseMessaging.getInstance().token.addOnSuccessListener { fcmToken ->
                val request = FCMTokenBody(fcmToken)
                val call =
                    getRetrofit(collegeName).create(postFCMTokenService::class.java)
                        .postFcmToken(empId, request)
                call.enqueue(object : Callback<Void> {
                    override fun onResponse(call: Call<Void>, response: Response<Void>) {
                        if (response.isSuccessful) {
                            // Request successful (2xx)
                            Log.i("POST FCM", "Successful")
                        } else {
                            // Request unsuccessful
                            Log.e("POST FCM", "Error: ${response.code()}")
                        }
                    }

                    override fun onFailure(call: Call<Void>, t: Throwable) {
                        // Request failed
                        Log.e("POST FCM", "Failure: ${t.message}")
                    }
                })
            }
        }
    }

    @JavascriptInterface
    fun clearFCMToken(id: String) {
        cleanedCollegeName?.let { collegeName ->
            FirebaseMessaging.getInstance().token.addOnSuccessListener { fcmToken ->
            val request = FCMTokenBody(fcmToken)
            val call =
                getRetrofit(collegeName).create(clearFCMTokenService::class.java)
                    .clearFcmToken(id, request)
                call.enqueue(object : Callback<Void> {
                    override fun onResponse(call: Call<Void>, response: Response<Void>) {
                        if (response.isSuccessful) {
                            Log.e("Clear FCM", "Success")
                        } else {
                            Log.e("Clear FCM", "Error: ${response.code()}")
                        }
                    }

                    override fun onFailure(call: Call<Void>, t: Throwable) {
                        Log.e("Clear FCM", "Failure: ${t.message}")
                    }
                })
            }
        }
    }

    /**
     * The JavaScript bridge. Every method that casts mContext needs it to be a WebViewActivity.
     * WebView calls these methods on its own background thread, which is why view work is launched
     * in a coroutine scope on the main dispatcher.
     */
    class WebAppInterface(private val mContext: Context) {
        private val REQUEST_EXTERNAL_STORAGE = 1
        /**
         * Requested only on API 29 and below; the loops poll the permission state instead of
         * waiting for a result callback tied to the request code.
         */
        private val PERMISSIONS_STORAGE = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        val scope = CoroutineScope(Dispatchers.Main + Job())
        /**
         * Holds the most recent polling job; each entry point cancels it first, so only the latest
         * of showpdfbottomsheet, downloadPDF or showPDF is still waiting.
         */
        var scopeJob: Job? = null

        @JavascriptInterface
        fun postFCMToken(empId: String) {
            (mContext as WebViewActivity).postFCMToken(empId)
        }

        @JavascriptInterface
        fun clearFCMToken(empId: String) {
            (mContext as WebViewActivity).clearFCMToken(empId)
        }

        @JavascriptInterface
        fun showpdfbottomsheet(url: String) {
            scopeJob?.cancel()
            scopeJob = scope.launch {
                val activity = (mContext as WebViewActivity)
                var permissionDialogAlreadyAsked = false
                // The body runs only while no overlay is open, so a call made while a PDF is
                // showing does nothing.
                while (!activity.pdfShown) {
                    if (ActivityCompat.checkSelfPermission(
                            mContext,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q
                    ) {
                        // The system prompt is shown once per call; after that the loop checks
                        // every second, so permission granted 2.5 s in is noticed on the check at
                        // about 3 s.
                        if (!permissionDialogAlreadyAsked) {
                            ActivityCompat.requestPermissions(
                                mContext,
                                PERMISSIONS_STORAGE,
                                REQUEST_EXTERNAL_STORAGE
                            )
                            permissionDialogAlreadyAsked = true
                        }
                        delay(1000)
                        continue
                    }
                    activity.pdfShown = true
                    activity.swipeRefreshLayout?.isEnabled = false
                    // The PDF link is taken from the pdfLink query parameter of the WebView's
                    // current URL, with spaces turned into %20 before it goes to showPDF.
                    val url =
                        Uri.parse(activity.webView?.url).getQueryParameter("pdfLink")
                            ?.replace(" ", "%20")
                    if (url != null) {
                        activity.showPDF(url)
                    }
                    break
                }
            }
        }

        @JavascriptInterface
        fun downloadPDF(url: String) {
            scopeJob?.cancel()
            scopeJob = scope.launch {
                val activity = (mContext as WebViewActivity)
                var permissionDialogAlreadyAsked = false
                while (!activity.pdfShown) {
                    if (ActivityCompat.checkSelfPermission(
                            mContext,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q
                    ) {
                        if (!permissionDialogAlreadyAsked) {
                            ActivityCompat.requestPermissions(
                                mContext,
                                PERMISSIONS_STORAGE,
                                REQUEST_EXTERNAL_STORAGE
                            )
                            permissionDialogAlreadyAsked = true
                        }
                        delay(1000)
                        continue
                    }

                    // Leaves the overlay marked closed and turns pull-to-refresh back on before
                    // the download is queued.
                    activity.pdfShown = false
                    activity.swipeRefreshLayout?.isEnabled = true

                    // Skips the literal text "undefined", which is what a missing JavaScript value
                    // turns into when it is passed as a string.
                    if (url != "undefined") {
                        downloadFile(mContext, url)
                    }
                    break
                }
            }
        }

        /**
         * Example: "My%20Notes.pdf" decodes to "My Notes.pdf", and "+" also becomes a space. A
         * malformed escape such as "%zz" throws, and the input is then returned unchanged.
         */
        fun decodeAndRemoveSpaces(encodedString: String): String {
            return try {
                val decodedString = URLDecoder.decode(encodedString, "UTF-8")
                decodedString.replace("%20", " ")
            } catch (e: Exception) {
                e.printStackTrace()
                encodedString // Return the original encoded string if decoding fails
            }
        }
        @JavascriptInterface
        fun showPDF(url: String) {
            scopeJob?.cancel()
            scopeJob = scope.launch {
                var permissionDialogAlreadyAsked = false
                val activity = (mContext as WebViewActivity)
                while (!activity.pdfShown) {
                    if (ActivityCompat.checkSelfPermission(
                            mContext,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ) != PackageManager.PERMISSION_GRANTED &&
                        Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q
                    ) {
                        if (!permissionDialogAlreadyAsked) {
                            ActivityCompat.requestPermissions(
                                mContext,
                                PERMISSIONS_STORAGE,
                                REQUEST_EXTERNAL_STORAGE
                            )
                            permissionDialogAlreadyAsked = true
                        }
                        delay(1000)
                        continue
                    }
                    activity.pdfShown = false
                    activity.swipeRefreshLayout?.isEnabled = true
                    // Unlike showpdfbottomsheet, this opens PDFViewerActivity with the link in the
                    // "s3url" extra instead of the in-page overlay.
                    if (url != "undefined") {
                        val intent = Intent(mContext, PDFViewerActivity::class.java)
                        intent.putExtra("s3url", url)
                        mContext.startActivity(intent)
                    }
                    break
                }
            }
        }

        @OptIn(DelicateCoroutinesApi::class)
        fun downloadFile(context: Context, s3Url: String) {
            // Uses the third piece of the path split on "/": for "/docs/file.pdf" the pieces are
            // "", "docs" and "file.pdf", so the name is "file.pdf". A path with fewer pieces
            // throws IndexOutOfBoundsException.
            val path = URL(s3Url).path
            val title = path.split("/")[2]
            val encodedUrl = s3Url.replace(" ", "%20")
            GlobalScope.launch {
                val request: DownloadManager.Request
                val downloadManager =
                    context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                val uri: Uri = Uri.parse(encodedUrl)
                // DownloadManager performs the transfer itself and shows a notification when it
                // completes; it may use Wi-Fi or mobile data but not roaming.
                request = DownloadManager.Request(uri)
                request.setMimeType("application/pdf")
                request.addRequestHeader("User-Agent", "okhttp/4.10.0")
                request.setDescription("Downloading File...")
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
                request.setAllowedOverRoaming(false)
                request.setTitle("Downloading " + decodeAndRemoveSpaces(title))
                request.setDescription("Downloading " + decodeAndRemoveSpaces(title))
                // The still-encoded name is used as the file name inside the app's external
                // Downloads folder, while the decoded name is only shown in the notification.
                request.setDestinationInExternalFilesDir(
                    context,
                    Environment.DIRECTORY_DOWNLOADS,
                    title
                )
                downloadManager.enqueue(request)
            }
        }

        /**
         * Does nothing when the file is absent; a failed start, for example when no app handles
         * the type, is caught and its stack trace printed.
         */
        fun openFile(context: Context, filePath: String) {
            val file = File(filePath)
            if (file.exists()) {
                val uri = Uri.fromFile(file)
                val mimeType = context.contentResolver.getType(uri)

                val openIntent = Intent(Intent.ACTION_VIEW)
                openIntent.setDataAndType(uri, mimeType)
                openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                try {
                    context.startActivity(openIntent)
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Handle exceptions, like when there's no app to handle the intent
                }
            }
        }

        @JavascriptInterface
        fun playYoutubeVideo(videoId: String) {
            mContext.startActivity(Intent(mContext, CustomYoutubeActivity::class.java).apply {
                putExtra("videoId", videoId)
            })
        }

        @JavascriptInterface
        fun startMeeting(url: String, userId: String, name: String) {
            val intent = Intent(mContext, MeetingActivity::class.java)
            val uri = Uri.parse(url)
            intent.putExtra("displayName", "$name($userId)")
            intent.putExtra("meetingId", uri.pathSegments[1])
            intent.putExtra("password", uri.getQueryParameter("pwd"))
            mContext.startActivity(intent)
        }
    }

    /**
     * Shows the overlay, close button and progress bar at once, then does file and DataStore work
     * on the IO dispatcher.
     */
    fun showPDF(s3Url: String) {
        pdfView?.visibility = View.VISIBLE
        closePDFButton?.visibility = View.VISIBLE
        progressBar?.visibility = View.VISIBLE
        val path = URL(s3Url).path
        val absolutePath =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath
        // The file is cached in the public Downloads folder under the same path piece used by
        // downloadFile, so a later call finds it and skips the download.
        val filePath = "$absolutePath/${path.split("/")[2]}"
        val file = File(filePath)
        GlobalScope.launch(Dispatchers.IO) {

            // The saved page number and scroll offset are read before rendering, so a reopened
            // document resumes where it was left.
            var pageNumber = dataStoreManager.getFromDataStoreVal(path.split("/")[2])
            var pageOffset = dataStoreManager.getFromDataStoreVal(path.split("/")[2] + "offset")
            val downloader = S3FileDownloader()
            // When the file is missing, it is downloaded with progress updates and rendered on the
            // UI thread once progress reports 100; a cached file is rendered right away on the
            // main dispatcher.
            if (!file.exists()) {
                downloader.downloadFileWithProgress(applicationContext, s3Url, file)
                    .collect { progress: S3FileDownloader.DownloadProgress ->
                        if (progress.progress == 100) {
                            runOnUiThread {
                                downloader.showPDF(
                                    applicationContext,
                                    filePath,
                                    dataStoreManager,
                                    pageNumber,
                                    pageOffset,
                                    path,
                                    pdfView,
                                )
                            }
                        }
                    }
            } else withContext(Dispatchers.Main) {
                downloader.showPDF(
                    applicationContext,
                    filePath,
                    dataStoreManager,
                    pageNumber,
                    pageOffset,
                    path,
                    pdfView,
                )
            }
        }
    }
}
