package org.zalrarex.eralive

import android.webkit.MimeTypeMap

object MimeTypes {
    /** The file extension for a MIME type, e.g. application/pdf gives pdf. */
    fun getDefaultExt(mimeType: String): String? {
        // Null when the platform table knows no extension for the type.
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
    }
}
