/*
 * Hosts one WebView that runs a web app and bridges it to native downloads, file picking,
 * full-screen video and speech features. onCreate sets up the WebView, its two clients, a download
 * listener and a bridge object exposed to page scripts as "Android". The production flavor loads a
 * fixed address, while other flavors first show an address field. Pages call the bridge's request
 * method with JSON; speech requests go through processSpeechToText, which drives the SpeechUtils
 * instance kept in speechUtils and answers by evaluating SpeechToText.<callback>("...") with a
 * string built by getResultObjectString. The bridge's sendMessage sets isBackEnabled, which
 * onBackPressed reads, and a pending file-chooser callback waits in uploadMessage until
 * onActivityResult delivers the picked files.
 */
package org.zalrarex.eralive

import android.Manifest
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider

import com.google.android.material.snackbar.Snackbar

import java.io.File
import java.io.IOException

import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    /**
     * Holds the page's pending file-chooser callback from onShowFileChooser until onActivityResult
     * answers it; at most one is kept, and it is cleared once it has received a value.
     */
    private var uploadMessage: ValueCallback<Array<Uri>>? = null
    /**
     * Written through the bridge's sendMessage and read by onBackPressed; while it is false the
     * back key does nothing, neither going back in page history nor leaving the activity.
     */
    private var isBackEnabled = true

    /**
     * Stays null until the page sends "init"; every other speech command checks for null first and
     * answers NOT_INITIALIZED instead of acting.
     */
    var speechUtils: SpeechUtils? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Hides the action bar so the WebView fills the screen; the !! throws if the theme
        // supplies no action bar.
        supportActionBar!!.hide()
        // From Android 10 on, WebView may darken pages on its own; forcing it off keeps the page's
        // own colours.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            findViewById<WebView>(R.id.webView)!!.settings.forceDark = WebSettings.FORCE_DARK_OFF
        }

        findViewById<WebView>(R.id.webView)!!.webViewClient = MyWebViewClient()
        findViewById<WebView>(R.id.webView)!!.webChromeClient = MyWebChromeClient()
        findViewById<WebView>(R.id.webView)!!.isLongClickable = false
        findViewById<WebView>(R.id.webView)!!.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        // Page scripts reach this object as window.Android; only its @JavascriptInterface methods
        // are callable, and WebView runs them on a background thread rather than the main thread.
        findViewById<WebView>(R.id.webView)!!.addJavascriptInterface(WebAppInterface(this), "Android")
        val webSettings: WebSettings = findViewById<WebView>(R.id.webView)!!.settings
        webSettings.loadsImagesAutomatically = true
        // Without JavaScript the page could not reach the Android bridge at all; DOM and database
        // storage let the web app keep local data between loads.
        webSettings.javaScriptEnabled = true
        webSettings.databaseEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        // Pages loaded from file: URLs may not read other files or other origins through scripts.
        webSettings.allowFileAccessFromFileURLs = false
        webSettings.allowUniversalAccessFromFileURLs = false
        webSettings.pluginState = WebSettings.PluginState.ON
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            webSettings.forceDark = WebSettings.FORCE_DARK_OFF
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets an HTTPS page load some plain-HTTP subresources such as
            // images while still blocking others such as scripts.
            webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        // Remote WebView debugging is turned on for every build flavor except the production one.
        WebView.setWebContentsDebuggingEnabled(!BuildConfig.FLAVOR.equals("EraLiveProduction"))

        // If the permission check fails, the getter itself requests permission again and this
        // download is simply dropped, so the user has to start it again after granting.
        findViewById<WebView>(R.id.webView)!!.setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
            if (isStoragePermissionGranted) {
                println("url : url")
                var downloadPath: File? = null
                if (url.startsWith("data:")) {
                    // Inline data URL (base64 or percent-encoded): decode it straight into the Downloads folder
                    downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    val fileExtension = MimeTypes.getDefaultExt(mimeType)
                    // The millisecond timestamp keeps names apart; if getDefaultExt gives "pdf", a
                    // download at 1700000000000 ms is saved as Exam_Analysis_1700000000000.pdf.
                    val formatFileName = "Exam_Analysis_" + System.currentTimeMillis() + "." + fileExtension
                    val fileSave = File(downloadPath, formatFileName)
                    try {
                        if (!downloadPath.exists()) downloadPath.mkdirs()
                        // The empty file is only a placeholder; writeBytes below replaces its
                        // whole content.
                        if (!fileSave.exists()) fileSave.createNewFile()
                        // The payload is everything after the first comma; for
                        // "data:text/csv,a%2Cb" the header does not end in ";base64", so the
                        // payload is percent-decoded to "a,b". With no comma, indexOf gives -1 and
                        // the whole URL is used as both header and payload.
                        var encodedData = url.substring(url.indexOf(",") + 1)
                        var value = if (url.substringBefore(",").endsWith(";base64")) Base64.decode(encodedData, Base64.DEFAULT) else Uri.decode(encodedData).toByteArray()
                        fileSave.writeBytes(value)
                        // The saved file is offered for viewing at once through a chooser.
                        openFile(fileSave, mimeType)
                    } catch (e: IOException) {
                        Log.w("ExternalStorage", "Error writing $fileSave", e)
                        Toast.makeText(applicationContext, "Download failed", Toast.LENGTH_LONG).show()
                    }
                } else {
                    // Ordinary URLs go to the system DownloadManager, which fetches them outside
                    // the WebView, so the page's cookies and user agent are copied onto the
                    // request for the server to treat it as the same session.
                    val request = DownloadManager.Request(
                        Uri.parse(url)
                    )

                    val cookies = CookieManager.getInstance().getCookie(url)
                    request.setMimeType(mimeType)
                    request.addRequestHeader("cookie", cookies)
                    request.addRequestHeader("User-Agent", userAgent)
                    request.setDescription("Downloading file...")
                    // guessFileName takes the name from the Content-Disposition header or else
                    // from the URL path; the same name is used for the notification title and the
                    // saved file.
                    request.setTitle(
                        URLUtil.guessFileName(
                            url,
                            contentDisposition,
                            mimeType
                        )
                    )
                    request.allowScanningByMediaScanner()
                    // The notification stays after completion so the user can open the finished
                    // file from it.
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    request.setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS,
                        URLUtil.guessFileName(
                            url,
                            contentDisposition,
                            mimeType
                        )
                    )


                    val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                    dm.enqueue(request)
                }
            }
        }

        // The production flavor hides the address row and loads its fixed address at once; other
        // flavors hide the WebView, prefill the field with a staging address and load whatever
        // address is in the field when the button is tapped.
        if (BuildConfig.FLAVOR.equals("EraLiveProduction")) {
            findViewById<LinearLayout>(R.id.llInputLayout)!!.visibility = View.GONE
            findViewById<WebView>(R.id.webView)!!.loadUrl("https://exam.example/")
        } else {

            findViewById<WebView>(R.id.webView)!!.visibility = View.GONE
            findViewById<EditText>(R.id.etWebURL)!!.setText("https://exam-staging.example/")
            findViewById<Button>(R.id.btGotoUrl)!!.setOnClickListener {
                findViewById<LinearLayout>(R.id.llInputLayout)!!.visibility = View.GONE
                findViewById<WebView>(R.id.webView)!!.visibility = View.VISIBLE
                findViewById<WebView>(R.id.webView)!!.loadUrl(findViewById<EditText>(R.id.etWebURL)!!.text.toString())
            }
        }


        // Asked at every launch; the answer is not awaited here, and the download listener checks
        // the grant again when a download starts.
        requestPermission()
    }

    /**
     * Back first steps through the WebView's own history and leaves the activity only when there
     * is none left.
     */
    override fun onBackPressed() {
        if (isBackEnabled) {
            if (findViewById<WebView>(R.id.webView)!!.canGoBack()) {
                findViewById<WebView>(R.id.webView)!!.goBack()
            } else {
                super.onBackPressed()
            }
        }
    }

    /**
     * Request code 1 is separate from the activity-result codes 1001 and 1002 in the companion
     * object.
     */
    private fun requestPermission() {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
            1
        )
    }

    /**
     * Only from API 23 up to API 28 is the write permission actually checked at run time; below
     * and above that range the getter returns true without checking. Reading it while the
     * permission is missing also opens the permission request.
     */
    private val isStoragePermissionGranted: Boolean
        get() {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
                ) {
                    true
                } else {
                    requestPermission()
                    false
                }
            } else {
                true
            }
        }

    /**
     * The authority packageName + ".provider" must match a FileProvider declared in the manifest,
     * or getUriForFile throws IllegalArgumentException. The read grant lets whichever app the user
     * picks open the content URI.
     */
    private fun openFile(file: File, mimeType: String) {
        val contentUri: Uri = FileProvider.getUriForFile(
            this,
            this.packageName + ".provider",
            file
        )
        val intent = Intent(Intent.ACTION_VIEW)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.setDataAndType(contentUri, mimeType)
        startActivity(Intent.createChooser(intent, "Open file with"))
    }

    /**
     * The indefinite snackbar stays until Enable is tapped; Wi-Fi settings open with
     * INTERNET_REQUEST_CODE so that onActivityResult reloads the page on return.
     */
    private fun showInternetSnackBar() {
        val snackBar =
            Snackbar.make(findViewById<RelativeLayout>(R.id.rootView), "No Internet Connection ", Snackbar.LENGTH_INDEFINITE)
        snackBar.setAction("Enable") {
            startActivityForResult(Intent(Settings.ACTION_WIFI_SETTINGS), INTERNET_REQUEST_CODE)
            snackBar.dismiss()
        }
        snackBar.show()
    }

    /**
     * Before API 23 it relies on NetworkInfo; from API 23 on, only Wi-Fi or cellular transports
     * count, so a network whose only transport is Ethernet reads as not connected. A missing
     * service or missing network info or capabilities ends in false.
     */
    val isConnected: Boolean
        get() {
            val connectivityManager: ConnectivityManager? = applicationContext.getSystemService(
                Context.CONNECTIVITY_SERVICE
            ) as ConnectivityManager?
            if (connectivityManager == null) {
                return false
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                val networkInfo = connectivityManager.activeNetworkInfo
                if (networkInfo != null) {
                    return networkInfo.isAvailable && networkInfo.isConnected
                }
            } else {
                val activeNetwork = connectivityManager.activeNetwork
                val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
                if (networkCapabilities != null) {
                    return (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                }
            }
            return false
        }

    /**
     * The chooser result goes through parseResult, which gives null when the user cancels; the
     * callback still has to receive that null, or the page's file input does not open again.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        println("onActivityResult : $requestCode, $resultCode")
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_SELECT_FILE) {
            if (uploadMessage == null) return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) uploadMessage?.onReceiveValue(
                WebChromeClient.FileChooserParams.parseResult(
                    resultCode, data
                )
            )
            // Cleared so the next chooser request starts with no pending callback.
            uploadMessage = null
        } else if (requestCode == INTERNET_REQUEST_CODE) {
            findViewById<WebView>(R.id.webView)!!.reload()
        }
    }

    /**
     * The WebView's back-forward list goes into the bundle, so history survives rotation or
     * recreation of the activity.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        findViewById<WebView>(R.id.webView)!!.saveState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        // Puts back the WebView history that onSaveInstanceState stored in the bundle.
        findViewById<WebView>(R.id.webView)!!.restoreState(savedInstanceState)
    }


    inner class MyWebViewClient : WebViewClient() {
        /**
         * Returning true means the WebView never loads a URL on its own here: same-host URLs are
         * loaded again with loadUrl, and others go to an outside app. When the view has no URL
         * yet, the target is compared with itself and counts as same-host; for example, a link
         * from a.example/x to a.example/y stays, while one to b.example leaves.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
            // Links to another site open in the browser, away from the bridge
            if (Uri.parse(url).host == Uri.parse(view.url ?: url).host) {
                view.loadUrl(url)
            } else {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e: ActivityNotFoundException) {
                    Log.w("WebView", "No app opens $url")
                }
            }
            return true
        }

        /**
         * The snackbar appears only when the device reads as offline; load errors while online are
         * passed on to the default handling with no message.
         */
        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError) {
            if (!isConnected) showInternetSnackBar()
            super.onReceivedError(view, request, error)
        }

        /**
         * An HTTP error status such as 404 while online shows nothing here; only being offline
         * brings up the snackbar.
         */
        override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse) {
            if (!isConnected) showInternetSnackBar()
            super.onReceivedHttpError(view, request, errorResponse)
        }
    }

    /**
     * Shows full-screen video by placing WebView's custom view over the window's decor view, and
     * routes the page's file inputs to a system picker.
     */
    inner class MyWebChromeClient : WebChromeClient() {
        /**
         * The view in use while in full screen, plus the callback, orientation and system UI flags
         * needed to undo full screen later.
         */
        private var mCustomView: View? = null
        private var mCustomViewCallback: CustomViewCallback? = null
        private var mOriginalOrientation = 0
        private var mOriginalSystemUiVisibility = 0
        /**
         * The bundled poster is returned only while a full-screen view is shown; otherwise null
         * leaves the WebView's default.
         */
        override fun getDefaultVideoPoster(): Bitmap? {
            return if (mCustomView == null) {
                null
            } else {
                BitmapFactory.decodeResource(
                    applicationContext.resources, R.drawable.video_poster
                )
            }
        }

        /**
         * Undoes onShowCustomView step by step and then tells WebView full screen has ended; it
         * must only run after a show has stored a callback, since the !! fails otherwise.
         */
        override fun onHideCustomView() {
            (window.decorView as FrameLayout).removeView(mCustomView)
            mCustomView = null
            window.decorView.systemUiVisibility = mOriginalSystemUiVisibility
            requestedOrientation = mOriginalOrientation
            mCustomViewCallback!!.onCustomViewHidden()
            mCustomViewCallback = null
        }

        override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
            // A second show request while one is active exits full screen instead, and the new
            // view and its callback are not kept.
            if (mCustomView != null) {
                onHideCustomView()
                return
            }
            mCustomView = view
            // The current flags and orientation are saved before being changed so that
            // onHideCustomView can restore them.
            mOriginalSystemUiVisibility = window.decorView.systemUiVisibility
            mOriginalOrientation = requestedOrientation
            mCustomViewCallback = callback
            (window.decorView as FrameLayout).addView(mCustomView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            // Immersive full screen hides both status and navigation bars while keeping the layout
            // stable when they reappear.
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE)
        }

        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams
        ): Boolean {
            // An earlier pending request is answered with null first, so that page's file input is
            // released before the new callback replaces it.
            if (uploadMessage != null) {
                uploadMessage?.onReceiveValue(null)
                uploadMessage = null
            }
            uploadMessage = filePathCallback
            var intent: Intent? = null
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                intent = fileChooserParams.createIntent()
            }
            try {
                // Returning true tells WebView the callback will be answered later in
                // onActivityResult; on failure the callback is dropped and false is returned.
                startActivityForResult(intent, REQUEST_SELECT_FILE)
            } catch (e: ActivityNotFoundException) {
                uploadMessage = null
                Toast.makeText(applicationContext, "Cannot Open File Chooser", Toast.LENGTH_LONG).show()
                return false
            }
            return true
        }
    }

    /**
     * Bridge calls arrive on a background thread, so each command does its work inside
     * runOnUiThread. Missing "function" or "callback" keys throw JSONException back into the
     * bridge call, and an unknown function gets no reply.
     */
    fun processSpeechToText(jsonObject: JSONObject) {
        val function = jsonObject.getString("function")
        val callback = jsonObject.getString("callback")
        // The name is spliced straight into script text, so only plain identifiers pass:
        // "onResult" is accepted, while "a.b" or "x()" are rejected with no reply.
        if (!isScriptIdentifier(callback)) {
            Log.w("SpeechToText", "Ignoring request with invalid callback name")
            return
        }
        when (function) {
            "init" -> {
                this.runOnUiThread {
                    try {
                        // Each "init" creates a new instance and replies "success", or replies
                        // with status false and the exception message.
                        speechUtils = SpeechUtils(this)
                        val script = "SpeechToText." + callback + "(\"" + getResultObjectString(true, "success") + "\")"
                        postJavascriptResult(script)
                    } catch (e: Exception) {
                        val script =
                            "SpeechToText." + callback + "(\"" + getResultObjectString(false, e.message ?: e.toString()) + "\")"
                        postJavascriptResult(script)
                    }
                }
            }
            "startRecognizing" -> {
                this.runOnUiThread {
                    try {
                        if (this.speechUtils == null) {
                            val script =
                                "SpeechToText." + callback + "(\"" + getResultObjectString(false, "NOT_INITIALIZED") + "\")"
                            postJavascriptResult(script)
                            return@runOnUiThread
                        }
                        // The same page callback receives many replies: the "success" below and
                        // then one per speech event, each with status true and a "from" field
                        // naming the event. For example, onPartialResults("hel") sends
                        // {"status":true,"result":{"from":"onPartialResults","data":"hel"}}.
                        speechUtils?.startRecognizing(object : SpeechUtils.Callback {
                            override fun onReadyForSpeech() {
                                val payload = JSONObject()
                                payload.put("from", "onReadyForSpeech")
                                val script =
                                    "SpeechToText." + callback + "(\"" + getResultObjectString(true, payload) + "\")"
                                postJavascriptResult(script)
                            }

                            override fun onEndOfSpeech() {
                                val payload = JSONObject()
                                payload.put("from", "onEndOfSpeech")
                                val script =
                                    "SpeechToText." + callback + "(\"" + getResultObjectString(true, payload) + "\")"
                                postJavascriptResult(script)
                            }

                            override fun onError(error: String) {
                                val payload = JSONObject()
                                payload.put("from", "onError")
                                payload.put("data", error)
                                val script =
                                    "SpeechToText." + callback + "(\"" + getResultObjectString(true, payload) + "\")"
                                postJavascriptResult(script)
                            }

                            override fun onResults(result: SpeechUtils.Result) {
                                val payload = JSONObject()
                                payload.put("from", "onResults")
                                payload.put("data", result.getJsonObject())
                                val script =
                                    "SpeechToText." + callback + "(\"" + getResultObjectString(true, payload) + "\")"
                                postJavascriptResult(script)
                            }

                            override fun onPartialResults(result: String) {
                                val payload = JSONObject()
                                payload.put("from", "onPartialResults")
                                payload.put("data", result)
                                val script =
                                    "SpeechToText." + callback + "(\"" + getResultObjectString(true, payload) + "\")"
                                postJavascriptResult(script)
                            }
                        })
                        // Posted as soon as startRecognizing returns; later event replies arrive
                        // separately through the callback object above.
                        val script = "SpeechToText." + callback + "(\"" + getResultObjectString(true, "success") + "\")"
                        postJavascriptResult(script)
                    } catch (e: Exception) {
                        val script =
                            "SpeechToText." + callback + "(\"" + getResultObjectString(false, e.message ?: e.toString()) + "\")"
                        postJavascriptResult(script)
                    }
                }
            }
            "stopRecognizing" -> {
                this.runOnUiThread {
                    try {
                        if (this.speechUtils == null) {
                            val script =
                                "SpeechToText." + callback + "(\"" + getResultObjectString(false, "NOT_INITIALIZED") + "\")"
                            postJavascriptResult(script)
                            return@runOnUiThread
                        }
                        // A successful stop sends no reply; only a missing instance or an
                        // exception is reported.
                        speechUtils?.stopRecognizing()
                    } catch (e: Exception) {
                        val script =
                            "SpeechToText." + callback + "(\"" + getResultObjectString(false, e.message ?: e.toString()) + "\")"
                        postJavascriptResult(script)
                    }
                }
            }
            "speakOut" -> {
                this.runOnUiThread {
                    try {
                        // Unlike the other commands, speakOut reports NOT_INITIALIZED with status
                        // true and from "onError", the same shape as its own event replies.
                        if (this.speechUtils == null) {
                            val payload = JSONObject()
                            payload.put("from", "onError")
                            payload.put("data", "NOT_INITIALIZED")
                            val script =
                                "SpeechToText." + callback + "(\"" + getResultObjectString(true, payload) + "\")"
                            postJavascriptResult(script)
                            return@runOnUiThread
                        }
                        // params must contain text, pitchRate and speechRate; a missing key or
                        // wrong type throws JSONException, which the catch below reports as
                        // onError.
                        val params = jsonObject.getJSONObject("params")
                        val text = params.getString("text")
                        val pitchRate = params.getDouble("pitchRate").toFloat()
                        val speechRate = params.getDouble("speechRate").toFloat()
                        speechUtils?.speakOut(text, pitchRate, speechRate, object : SpeechUtils.SpeakCallback {
                            override fun onStart() {
                                val payload = JSONObject()
                                payload.put("from", "onStart")
                                val script =
                                    "SpeechToText." + callback + "(\"" + getResultObjectString(true, payload) + "\")"
                                postJavascriptResult(script)
                            }

                            override fun onDone() {
                                val payload = JSONObject()
                                payload.put("from", "onDone")
                                val script =
                                    "SpeechToText." + callback + "(\"" + getResultObjectString(true, payload) + "\")"
                                postJavascriptResult(script)
                            }

                            override fun onError(error: String) {
                                val payload = JSONObject()
                                payload.put("from", "onError")
                                payload.put("data", error)
                                val script =
                                    "SpeechToText." + callback + "(\"" + getResultObjectString(true, payload) + "\")"
                                postJavascriptResult(script)
                            }
                        })
                    } catch (e: Exception) {
                        val payload = JSONObject()
                        payload.put("from", "onError")
                        // When the exception has no message, put with null removes the key, so the
                        // reply carries "from" only.
                        payload.put("data", e.message)
                        val script =
                            "SpeechToText." + callback + "(\"" + getResultObjectString(true, payload) + "\")"
                        postJavascriptResult(script)
                    }
                }
            }
            "destroy" -> {
                this.runOnUiThread {
                    try {
                        if (this.speechUtils == null) {
                            val script =
                                "SpeechToText." + callback + "(\"" + getResultObjectString(false, "NOT_INITIALIZED") + "\")"
                            postJavascriptResult(script)
                            return@runOnUiThread
                        }
                        // The instance is left in speechUtils after destroy, so later commands no
                        // longer see NOT_INITIALIZED.
                        speechUtils?.destroy()
                    } catch (e: Exception) {
                        val script =
                            "SpeechToText." + callback + "(\"" + getResultObjectString(false, e.message ?: e.toString()) + "\")"
                        postJavascriptResult(script)
                    }
                }
            }
        }
    }

    /**
     * May be called from speech callbacks on any thread; evaluateJavascript has to run on the UI
     * thread, so the script is posted there, and its result only triggers a log line.
     */
    fun postJavascriptResult(script: String) {
        println("script:$script")
        runOnUiThread {
            findViewById<WebView>(R.id.webView)!!.evaluateJavascript(
                script
            ) { println("done") }
        }

    }

    /**
     * Builds {"status":...,"result":...}, escapes it as a JSON string and strips the outer quotes
     * so callers can wrap it in their own. For status true and "success" the text becomes
     * {\"status\":true,\"result\":\"success\"}, giving SpeechToText.cb("...") a string the page
     * must parse as JSON.
     */
    fun getResultObjectString(status: Boolean, result: Any): String {
        val jsonObject = JSONObject()

        jsonObject.put("status", status)
        jsonObject.put("result", result)
        val quoted = JSONObject.quote(jsonObject.toString())
        return quoted.substring(1, quoted.length - 1)
    }

    /**
     * Accepts a non-empty name whose first character is a letter, "_" or "$" and whose other
     * characters are letters, digits, "_" or "$"; Character.isLetter also accepts non-ASCII
     * letters.
     */
    private fun isScriptIdentifier(name: String): Boolean {
        if (name.isEmpty()) return false
        val first = name[0]
        if (!(Character.isLetter(first) || first == '_' || first == '$')) return false
        return name.all { Character.isLetterOrDigit(it) || it == '_' || it == '$' }
    }

    inner class WebAppInterface(private var mContext: Context) {

        /** Enables or disables back navigation on request of the web page  */
        @JavascriptInterface
        fun sendMessage(message: String) {

            // Any other message is ignored; the flag keeps its value across page loads until the
            // page sends the opposite message.
            when (message) {
                "disable-back" -> isBackEnabled = false
                "enable-back" -> isBackEnabled = true
            }
        }

        @JavascriptInterface
        fun request(data: String) {

            // data must be a JSON object with a "feature" key, or JSONException is thrown back
            // into the bridge call; features other than speech are ignored without a reply.
            val jsonObject = JSONObject(data)
            val feature = jsonObject.getString("feature")
            if (feature == FEATURE_SPEECH_TO_TEXT) {
                processSpeechToText(jsonObject)
            }
        }
    }

    companion object {

        /**
         * Separate codes let onActivityResult tell a returning file chooser apart from a return
         * from Wi-Fi settings.
         */
        private const val REQUEST_SELECT_FILE = 1001
        private const val INTERNET_REQUEST_CODE = 1002

        /**
         * Compared with the "feature" field of each bridge request to send it to
         * processSpeechToText.
         */
        const val FEATURE_SPEECH_TO_TEXT = "SpeechToText"
    }
}
