/*
 * Shows a full-screen splash with a name and version label, then after 3000 ms opens MainActivity
 * and finishes itself. Pending handler work is cleared in onDestroy, so leaving early does not
 * launch MainActivity.
 */
package org.zalrarex.eralive

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class SplashScreenActivity : AppCompatActivity() {
    /**
     * Created during construction, so it posts to the main thread's looper.
     */
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val w = window
        // Lets the layout draw under the status bar, which is made transparent next.
        w.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        w.statusBarColor = Color.TRANSPARENT
        setContentView(R.layout.activity_splash_screen)
        // Assumes the theme provides an action bar; otherwise the !! throws.
        supportActionBar!!.hide()
        setClientDetails()
        handler.postDelayed({
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }, 3000)
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun setClientDetails() {
        val stagingLabel: String? = if ("EraLiveProduction".equals("EraLiveStaging")) " (s)" else "";
        val tv: TextView = findViewById(R.id.tvVersion)
        // Builds the label as name, optional suffix, then " v" and the version number.
        tv.text = String.format("%s%s v%s", "Contoso", stagingLabel, "1.4")
    }
}
