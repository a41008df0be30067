/*
 * Claims every URI whose scheme is set and is neither http nor https, and opens it through the
 * system's ACTION_VIEW resolution.
 */
package com.elsano.onmerise.hsdifjoasudfsdf.asdfsfsf

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Takes the URIs that a WebView cannot load itself, those whose scheme is not http or https (tel:,
 * mailto:, market:, intent: ...), and hands each to the system with an ACTION_VIEW intent.
 */
class ExternalSchemeHandler(private val context: Context) : UriHandler {

    override fun canHandle(uri: Uri): Boolean {
        val scheme = uri.scheme
        // The comparison is case-sensitive, so "HTTP" counts as external, while a relative URI has
        // no scheme and is not claimed.
        return scheme != null && scheme != "http" && scheme != "https"
    }

    override fun handle(uri: Uri) {
        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }
}
