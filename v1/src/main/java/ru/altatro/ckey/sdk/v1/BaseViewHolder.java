/*
 * Holds a view holder's root view and checks that every child view a subclass looks up was found,
 * logging an error and stopping at the first missing one.
 */
package ru.altatro.ckey.sdk.v1;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base class for the SDK's view holders
 */
abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    protected BaseViewHolder(View rootView) {
        super(rootView);
        this.rootView = rootView;
    }

    /**
     * With no arguments the loop never runs and the result is true; unlike the dialog check, found
     * views are not logged.
     */
    protected boolean isMappingAllSdkViews(View... viewsToCheck) {
        final String TAG = "ViewHolder";

        for (final View view : viewsToCheck) {
            if (view == null) {
                Logger.error(TAG, "Error custom mapping view: view not found");
                return false;
            }
        }

        return true;
    }

    protected final View rootView;
    protected boolean initialized = false;
}
