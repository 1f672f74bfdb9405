/*
 * Binds each Operation.Document of an operation to a list row. The row shows the document's HTML
 * snippet in a WebView. A "more details" button appears when exactly one of the printable and raw
 * views is available, and a menu icon when both are. A selection checkbox appears while the view
 * model shows the operation and selection is enabled. Clicks are routed to the OperationViewModel
 * or the owning OperationFragment. Appearance styling of the button, icon, checkbox and row root
 * applies only when layoutMapper is not in use; the WebView is styled either way.
 */
package ru.altatro.ckey.sdk.v1;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

final class DocumentsAdapter extends ItemListAdapter {

    DocumentsAdapter(Context context, List items, OperationFragment fragment) {
        super(context, items, fragment);
    }

    @Override
    public DocumentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutMapper.getListItems().getDocumentItemLayoutId(), parent, false);
        return new DocumentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        DocumentViewHolder holder = (DocumentViewHolder) viewHolder;
        // Rows whose holder failed view mapping are left unbound.
        if (!holder.initialized) {
            Logger.error("DocumentsAdapter", "Error custom mapping view: view not found");
            return;
        }
        final Appearance appearance = CKey.getAppearance();
        final Operation.Document document = (Operation.Document) items.get(position);

        // The snippet is loaded as inline HTML with a null base URL. Rows without a snippet hide
        // the WebView.
        if (document.snippet != null) {
            holder.webView.setClickable(false);
            holder.webView.setVisibility(View.VISIBLE);
            holder.webView.loadDataWithBaseURL(null, document.snippet, "text/html; charset=UTF-8", "utf-8", null);
        } else {
            holder.webView.setVisibility(View.GONE);
        }

        // True when exactly one view type is available. The button passes rawViewAvailable as the
        // second argument, so it is true only when the raw view is the available one.
        if (document.printableViewAvailable && !document.rawViewAvailable
                || !document.printableViewAvailable && document.rawViewAvailable) {
            holder.moreDetailsButton.setVisibility(View.VISIBLE);
            holder.moreDetailsButton.setOnClickListener((view) ->
                    ((OperationViewModel) (fragment.getViewModel()))
                            .openDocument(document, document.rawViewAvailable));

            if (appearance != null && !layoutMapper.isUsed()) {
                appearance.applyButtonToTextView(holder.moreDetailsButton, appearance.buttons.documentSnippet);
            }
        } else {
            holder.moreDetailsButton.setVisibility(View.GONE);
        }
        // With both view types the menu offers the choice. With neither, both the button and the
        // menu icon stay hidden.
        if (document.printableViewAvailable && document.rawViewAvailable) {
            holder.menuIcon.setVisibility(View.VISIBLE);
            holder.menuIcon.setOnClickListener((view) -> {
                view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.nothing));
                ((OperationFragment) fragment).showDocumentMenu(document, view);
            });

            if (appearance != null && !layoutMapper.isUsed()) {
                appearance.applyImage(holder.menuIcon, appearance.images.dotsForOperations);
            }
        } else {
            holder.menuIcon.setVisibility(View.GONE);
        }

        // The checked state depends on the selected-documents collection containing this document.
        // The click handler reads isChecked after the checkbox has toggled itself.
        if (((OperationViewModel) fragment.getViewModel()).isShowingOperation()
                && ((OperationViewModel) fragment.getViewModel())
                .isSelectionEnabled()) {
            holder.checkLayout.setVisibility(View.VISIBLE);
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(((OperationViewModel) fragment.getViewModel()).getSelectedDocuments().contains(document));
            holder.checkBox.setTag(document.id);
            holder.checkBox.setOnClickListener((view) ->
                    ((OperationFragment) fragment)
                            .setDocumentSelected(document, holder.checkBox.isChecked()));

            if (appearance != null && !layoutMapper.isUsed()) {
                appearance.applyButtonToCheckBox(holder.checkBox, appearance.buttons.checkBoxes);
            }
        } else {
            holder.checkLayout.setVisibility(View.GONE);
        }

        // The row root is styled only without a custom layout, while the WebView always receives
        // the documentPreview style.
        if (appearance != null) {
            if (!layoutMapper.isUsed()) {
                appearance.applyView(holder.rootView, appearance.views.documentPreview);
            }
            appearance.applyView(holder.webView, appearance.views.documentPreview);
        }
    }

    /**
     * Holds the row's views; onBindViewHolder relies on initialized to skip rows whose mapping
     * failed.
     */
    protected static final class DocumentViewHolder extends BaseViewHolder {
        private WebView webView;
        private AppCompatTextView moreDetailsButton;
        private AppCompatImageView menuIcon;
        private CheckBox checkBox;
        private View checkLayout;

        public DocumentViewHolder(View view) {
            super(view);

            // A ClassCastException from a custom layout is logged here, and the mapping result is
            // then checked by isMappingAllSdkViews.
            try {
                webView = view.findViewById(R.id.ckey_webview_document);
                moreDetailsButton = view.findViewById(R.id.ckey_document_button_more_details);
                menuIcon = view.findViewById(R.id.ckey_icon_menu);
                checkBox = view.findViewById(R.id.ckey_checkbox_document);
                checkLayout = view.findViewById(R.id.ckey_layout_check_document);
            } catch (ClassCastException e) {
                Logger.error("DocumentsAdapter", "Error custom mapping view", e);
                initialized = false;
            }

            initialized = isMappingAllSdkViews(webView, moreDetailsButton, menuIcon, checkBox, checkLayout);
        }
    }
}
