/*
 * Loader dialog that shows either a plain progress bar or a full layout with a description and a
 * progress bar. The root layout comes from the layout mapper. The SDK's views are looked up by
 * fixed ids, and the chosen variant is styled from the global Appearance unless a custom layout is
 * in use. The window animation is also taken from Appearance.
 */
package ru.altatro.ckey.sdk.v1;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

public final class LoaderDialogFragment extends BaseDialogFragment {
    /**
     * The full variant's container; the plain bar lies outside it, so hiding the container leaves
     * only the plain bar.
     */
    private ConstraintLayout layout;
    private ProgressBar plainProgressBar;
    private TextView description;
    private ProgressBar progressBar;

    @Override
    protected View getRootView(LayoutInflater inflater) {
        return inflater.inflate(layoutMapper.getDialogs().getLoaderDialogLayoutId(), null);
    }

    @Override
    protected boolean mapViews() {
        // Generic findViewById casts to the field type here, so a custom layout with a different
        // view type under an SDK id throws ClassCastException and fails mapping.
        try {
            layout = rootView.findViewById(R.id.ckey_loader_layout);
            plainProgressBar = rootView.findViewById(R.id.ckey_plain_loader_progress_bar);
            description = rootView.findViewById(R.id.ckey_loader_description);
            progressBar = rootView.findViewById(R.id.ckey_loader_progress_bar);
        } catch (ClassCastException e) {
            Logger.error("LoaderDialogFragment", "Error custom mapping view", e);
            return false;
        }

        return isMappingAllSdkViews(layout, plainProgressBar, description, progressBar);
    }

    @Override
    protected void initializeViews() {
        Appearance appearance = CKey.getAppearance();
        // Four cases: the plain or the full loader, with or without a custom layout. Only without
        // a custom layout is styling applied; with one, only the visibility is switched.
        if (!this.layoutMapper.isUsed()) {
            if (appearance != null && appearance.isPlainProgressBarUsed()) {
                Logger.debug("LoaderDialogFragment", "Showing plain loader, used appearance");
                // In the plain case the loader style goes on the whole root view, since the
                // container is hidden.
                appearance.applyView(rootView, appearance.views.loader);
                layout.setVisibility(View.GONE);
                plainProgressBar.setVisibility(View.VISIBLE);

                appearance.applyProgressBar(plainProgressBar, appearance.views.progressBar);
            } else {
                Logger.debug("LoaderDialogFragment", "Showing full loader, used appearance");
                layout.setVisibility(View.VISIBLE);
                plainProgressBar.setVisibility(View.GONE);

                // With no Appearance the full loader keeps the layout's own look.
                if (appearance != null) {
                    appearance.applyView(layout, appearance.views.loader);
                    appearance.applyLabel(description, appearance.labels.subtitle);
                    appearance.applyProgressBar(progressBar, appearance.views.progressBar);
                }
            }
        } else {
            if (appearance != null && appearance.isPlainProgressBarUsed()) {
                Logger.debug("LoaderDialogFragment", "Showing plain loader, used custom layout");
                layout.setVisibility(View.GONE);
                plainProgressBar.setVisibility(View.VISIBLE);
            } else {
                Logger.debug("LoaderDialogFragment", "Showing full loader, used custom layout");
                layout.setVisibility(View.VISIBLE);
                plainProgressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void resetSdkViewsToDefaultParams() {
        layout.setVisibility(View.GONE);
        // Default state: the description shows the loading label and the full container is hidden.
        description.setText(R.string.ckey_label_loading);
        description.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        plainProgressBar.setVisibility(View.GONE);
    }

    @Override
    protected int getAnimations() {
        Appearance appearance = CKey.getAppearance();
        if (appearance != null) {
            int animationId = appearance.animations.loader.windowAnimations;
            // -1 means no animation is set and gives 0, as does a missing Appearance.
            if (animationId != -1) {
                return animationId;
            }
        }
        return 0;
    }
}
