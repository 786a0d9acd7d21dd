// Stand-in for the WebView engine's WebChromeClient.FileChooserParams.parseResult, which Robolectric
// lacks: a Robolectric shadow of that one static method, registered for every run in robolectric.properties.
package org.zalrarex.eralive.stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? {
            if (resultCode != Activity.RESULT_OK || data == null) return null
            data.data?.let { return arrayOf(it) }
            val clip = data.clipData ?: return null
            return Array(clip.itemCount) { clip.getItemAt(it).uri }
        }
    }
}
