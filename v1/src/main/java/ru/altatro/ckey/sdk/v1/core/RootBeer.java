package ru.altatro.ckey.sdk.v1.core;

import android.content.Context;

/**
 * Root detection of the SDK: the RootBeer library (com.scottyab:rootbeer-lib)
 */
public class RootBeer extends com.scottyab.rootbeer.RootBeer {
    /**
     * Adds nothing to the library class; it only passes the context on.
     */
    public RootBeer(Context context) {
        super(context);
    }
}
