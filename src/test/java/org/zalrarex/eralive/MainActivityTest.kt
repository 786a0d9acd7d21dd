/*
 * Exercises MainActivity's web view wiring through Robolectric shadows. Each test calls the
 * installed WebViewClient, WebChromeClient, DownloadListener or the JavaScript interface
 * registered as Android directly, then inspects what the activity started, wrote or loaded.
 * Results for activities started for a result are fed back with receiveResult, which delivers them
 * to the activity with their request code.
 */
package org.zalrarex.eralive

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import android.util.Pair
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.material.R as MaterialR
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit creates a new instance for each test, so each test launches its own splash and
     * MainActivity; the controller is kept so recreate() can be called.
     */
    private val controller = launchMainActivity()
    private val activity = controller.get()
    private val webView = activity.findViewById<WebView>(R.id.webView)
    private val shadowWebView = shadowOf(webView)

    /**
     * The download tests expect saved files directly in this public folder, with no subfolder.
     */
    private fun downloads() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

    /**
     * A minimal single-file open request that accepts any type; createIntent gives the
     * ACTION_GET_CONTENT intent a picker would be started with.
     */
    private val fileChooserParams = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("*/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
    }

    @Test
    fun linksLoadInTheWebViewAndBackFollowsHistoryUnlessThePageDisablesIt() {
        // Returning true means the client handled the load itself: a link on the exam site is
        // loaded into the web view, while a foreign host is kept out of it and handed to another
        // app through a started intent carrying its address.
        assertTrue(shadowWebView.webViewClient.shouldOverrideUrlLoading(webView, "https://exam.example/next"))
        assertEquals("https://exam.example/next", shadowWebView.lastLoadedUrl)
        assertTrue(shadowWebView.webViewClient.shouldOverrideUrlLoading(webView, "https://elsewhere.example/"))
        assertEquals("https://exam.example/next", shadowWebView.lastLoadedUrl)
        assertEquals(Uri.parse("https://elsewhere.example/"), shadowOf(activity).nextStartedActivity.data)

        // Two pushed entries leave one step of history, so one back press goes back once and
        // canGoBack then turns false.
        shadowWebView.pushEntryToHistory("https://exam.example/a")
        shadowWebView.pushEntryToHistory("https://exam.example/b")
        activity.onBackPressed()
        assertEquals(1, shadowWebView.goBackInvocations)
        assertFalse(webView.canGoBack())

        // The object the page reaches as Android; after disable-back, back presses neither go back
        // in history nor finish the activity.
        val android = shadowWebView.getJavascriptInterface("Android") as MainActivity.WebAppInterface
        shadowWebView.pushEntryToHistory("https://exam.example/c")
        android.sendMessage("disable-back")
        activity.onBackPressed()
        assertEquals(1, shadowWebView.goBackInvocations)
        assertFalse(activity.isFinishing)

        // enable-back restores the normal order: history first, giving the second goBack, then
        // finishing once no history is left.
        android.sendMessage("enable-back")
        activity.onBackPressed()
        assertEquals(2, shadowWebView.goBackInvocations)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun loadErrorWhileOfflineOffersWifiSettingsAndReloadsOnReturn() {
        // A response with no body is enough, because only the connectivity state decides whether a
        // snackbar appears.
        val error = WebResourceResponse("text/html", "utf-8", null)
        shadowWebView.webViewClient.onReceivedHttpError(webView, null, error)
        shadowOf(Looper.getMainLooper()).idle()
        // While the device is online an HTTP error shows no snackbar.
        assertNull(activity.findViewById(MaterialR.id.snackbar_text))

        // A null active network makes the activity treat itself as offline.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        shadowWebView.webViewClient.onReceivedHttpError(webView, null, error)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("No Internet Connection", activity.findViewById<TextView>(MaterialR.id.snackbar_text).text.trim())

        activity.findViewById<View>(MaterialR.id.snackbar_action).performClick()
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.intent.action)
        // Request code 1002 ties the returning settings screen to the reload; even a cancelled
        // result reloads once.
        assertEquals(1002, settings.requestCode)
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        assertEquals(1, shadowWebView.reloadInvocations)
    }

    @Test
    fun dataUrlIsSavedToDownloadsAndOfferedThroughTheFileProvider() {
        // Text that starts like a PDF; only the byte-for-byte round trip is checked.
        val bytes = "%PDF-1.4 analysis".toByteArray()
        val url = "data:application/pdf;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
        // A data URL is decoded in the app, not passed to DownloadManager: the base64 payload
        // after the comma is written as Exam_Analysis_ followed by digits, with a pdf extension
        // matching the MIME type.
        shadowWebView.downloadListener.onDownloadStart(url, "agent", "", "application/pdf", bytes.size.toLong())

        val file = downloads().listFiles()!!.single()
        assertTrue(file.name, file.name.matches(Regex("Exam_Analysis_\\d+\\.pdf")))
        assertArrayEquals(bytes, file.readBytes())
        // The saved file is offered through a chooser wrapping an ACTION_VIEW intent with a
        // content URI from the app's FileProvider authority, typed with the download's MIME type
        // and granting read permission so the receiving app can open it.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("content", view.data!!.scheme)
        assertEquals("org.zalrarex.eralive.provider", view.data!!.authority)
        assertEquals("application/pdf", view.type)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // Deleting the first file keeps single() valid. A non-base64 data URL is percent-decoded,
        // so %2C and %20 become a comma and a space; 11 is the decoded length.
        file.delete()
        shadowWebView.downloadListener.onDownloadStart("data:text/plain,Hello%2C%20exam", "agent", "", "text/plain", 11)
        assertEquals("Hello, exam", downloads().listFiles()!!.single().readText())
    }

    @Test
    fun downloadWithoutStoragePermissionAsksForItAndWritesNothingBeforeAndroid10() {
        // Forcing SDK_INT to Android 9 takes the path where writing to public Downloads needs
        // WRITE_EXTERNAL_STORAGE, which Robolectric does not grant unless told to.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        // The earlier request, if any, is kept so the assertNotSame below proves this download
        // made a new permission request.
        val asked = shadowOf(activity).lastRequestedPermission
        shadowWebView.downloadListener.onDownloadStart("data:application/pdf;base64,JVBERg==", "agent", "", "application/pdf", 4)

        // listFiles returns null when the folder does not exist, which also counts as nothing
        // written.
        assertNull(downloads().listFiles()?.firstOrNull())
        assertNotSame(asked, shadowOf(activity).lastRequestedPermission)
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))
    }

    @Test
    fun httpUrlIsEnqueuedWithCookiesUserAgentAndFileName() {
        // An http(s) URL goes to DownloadManager; the cookie stored for the site and the user
        // agent the page supplied must both be copied onto the request headers.
        CookieManager.getInstance().setCookie("https://exam.example/", "session=42")
        shadowWebView.downloadListener.onDownloadStart(
            "https://exam.example/files/report.pdf", "ExamAgent/1.0", "attachment; filename=\"report.pdf\"", "application/pdf", 10
        )

        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        assertEquals(1, manager.requestCount)
        val request = shadowOf(manager.getRequest(0))
        assertTrue(request.requestHeaders.contains(Pair("cookie", "session=42")))
        assertTrue(request.requestHeaders.contains(Pair("User-Agent", "ExamAgent/1.0")))
        // report.pdf comes from the Content-Disposition value and is used both as the request
        // title and as the last segment of the destination.
        assertEquals("report.pdf", request.title)
        assertEquals("report.pdf", request.destination.lastPathSegment)
    }

    @Test
    fun fileChooserResultReachesThePageAndAPendingChooserGetsNull() {
        val chrome = shadowWebView.webChromeClient
        // Starting with an empty array rather than null lets the later assertNull prove the first
        // callback was called with null.
        var first: Array<Uri>? = arrayOf()
        assertTrue(chrome.onShowFileChooser(webView, { first = it }, fileChooserParams))
        // Request code 1001 ties the picker's result to the pending file callback.
        assertEquals(1001, shadowOf(activity).nextStartedActivityForResult.requestCode)

        var second: Array<Uri>? = null
        // Opening a second chooser while one is pending answers the first callback with null, so
        // only the latest callback waits for the picker.
        chrome.onShowFileChooser(webView, { second = it }, fileChooserParams)
        assertNull(first)
        val picker = shadowOf(activity).nextStartedActivityForResult
        val picked = Uri.parse("content://media/external/file/7")
        // A single URI in the result's data reaches the second callback as a one-element array.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), second)
    }

    @Test
    fun fullscreenVideoCoversTheWindowAndHidingRestoresIt() {
        val chrome = shadowWebView.webChromeClient
        val decor = activity.window.decorView as FrameLayout
        // Saved so the test can check that hiding the custom view puts the original system UI
        // flags back.
        val flags = decor.systemUiVisibility
        assertNull(chrome.defaultVideoPoster)

        val player = View(activity)
        var hidden = false
        // The player view is added straight to the window's decor FrameLayout, over the web view,
        // and the decor's system UI flags are changed to the value asserted below.
        chrome.onShowCustomView(player, WebChromeClient.CustomViewCallback { hidden = true })
        assertSame(decor, player.parent)
        assertEquals(3846, decor.systemUiVisibility)
        assertEquals(64, chrome.defaultVideoPoster!!.width) // the 64 px video_poster drawable

        // Hiding removes the player from the decor, restores the saved flags and calls the
        // callback the web view passed in.
        chrome.onHideCustomView()
        assertNull(player.parent)
        assertEquals(flags, decor.systemUiVisibility)
        assertTrue(hidden)
    }

    @Test
    fun recreationKeepsThePageAndItsHistory() {
        // With two entries, the rebuilt web view must reopen at the second page and still be able
        // to go back, so the activity has to carry WebView state across recreate().
        shadowWebView.pushEntryToHistory("https://exam.example/a")
        shadowWebView.pushEntryToHistory("https://exam.example/b")

        val restored = controller.recreate().get().findViewById<WebView>(R.id.webView)
        assertEquals("https://exam.example/b", restored.url)
        assertTrue(restored.canGoBack())
    }
}
