package com.elsano.onmerise.hsdifjoasudfsdf.asdfsfsf;

import android.net.Uri;

/**
 * Interface for handling the Uri
 */
public interface UriHandler {

    /**
     * Reports whether this handler accepts the given Uri.
     */
    boolean canHandle(final Uri uri);

    void handle(final Uri uri);
}
