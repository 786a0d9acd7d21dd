/*
 * Drives the app's start-up under Robolectric. The launcher's activity is found from the package
 * manager's launch intent and built, and the main looper is advanced three seconds so its delayed
 * start of MainActivity fires. That recorded intent then builds MainActivity. The two top-level
 * helpers are shared with the other test classes, so their setup follows the real launch path. The
 * test checks the start page for each flavor: production loads its fixed address at once and hides
 * the form, while other flavors show a prefilled address form and load the web view only after the
 * go button is pressed.
 */
package org.zalrarex.eralive

import android.app.Activity
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/** Starts the activity that the launcher starts, with the launcher's intent. */
fun startLauncherActivity(): Activity {
    val context = RuntimeEnvironment.getApplication()
    // The launch intent is looked up instead of naming the splash class, so the test follows
    // whatever activity the manifest marks as launcher; the !! fails the test if the package has
    // none.
    val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    // Class.forName plus asSubclass turns the component's class name into an Activity class, and
    // setup() runs create, start and resume so the splash views and its delayed hand-off exist.
    return Robolectric.buildActivity(Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch).setup().get()
}

/** Starts the app as Android does: the launcher's activity, then the MainActivity it starts after its delay. */
fun launchMainActivity(): ActivityController<MainActivity> {
    val splash = startLauncherActivity()
    // Three seconds of virtual main-looper time must cover the splash delay; otherwise no activity
    // has been started and the next line gets no intent.
    ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
    // nextStartedActivity consumes the recorded intent, so MainActivity is built with exactly the
    // intent the splash sent.
    return Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup()
}

@RunWith(RobolectricTestRunner::class)
class AppLaunchTest {
    @Test
    fun launcherShowsSplashThenStartPageOfTheFlavor() {
        val splash = startLauncherActivity()
        assertEquals("Contoso v1.4", splash.findViewById<TextView>(R.id.tvVersion).text.toString())
        // peek does not consume the intent, and null here shows the hand-off is delayed rather
        // than done during setup.
        assertNull(shadowOf(splash).peekNextStartedActivity())

        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        val started = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertTrue(splash.isFinishing)

        val main = Robolectric.buildActivity(MainActivity::class.java, started).setup().get()
        val webView = main.findViewById<WebView>(R.id.webView)
        // Both file-URL access settings must be off; the assertion fails if either one is on.
        assertFalse(webView.settings.allowFileAccessFromFileURLs || webView.settings.allowUniversalAccessFromFileURLs)
        val form = main.findViewById<View>(R.id.llInputLayout)
        // BuildConfig.FLAVOR picks the branch, so each flavor's test run checks only its own start
        // behaviour.
        if (BuildConfig.FLAVOR == "EraLiveProduction") {
            assertEquals(View.GONE, form.visibility)
            assertEquals("https://exam.example/", shadowOf(webView).lastLoadedUrl)
        } else {
            val url = main.findViewById<EditText>(R.id.etWebURL)
            assertEquals("https://exam-staging.example/", url.text.toString())
            assertEquals(View.VISIBLE, form.visibility)
            assertEquals(View.GONE, webView.visibility)
            // In the non-production flavors, nothing is loaded until the user confirms the
            // address.
            assertNull(shadowOf(webView).lastLoadedUrl)

            url.setText("https://exam-staging.example/exam/7")
            main.findViewById<Button>(R.id.btGotoUrl).performClick()
            assertEquals(View.GONE, form.visibility)
            assertEquals(View.VISIBLE, webView.visibility)
            assertEquals("https://exam-staging.example/exam/7", shadowOf(webView).lastLoadedUrl)
        }
    }
}
