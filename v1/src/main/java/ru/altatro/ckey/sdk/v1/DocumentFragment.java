/*
 * Shows the pages of one document of an operation, driven entirely by an OperationViewModel.
 * initializeViews hides the action buttons, then runs bindState, either directly or as the
 * callback given to loadCertificates when certificate checking is on. bindState picks the toolbar,
 * icons and buttons from the view model's state value and requests page 0. It then observes the
 * downloaded-page count for the current document. The list is built when the first page arrives
 * and then grows one row at a time, each row rendering its page at the width of its ImageView.
 * Rows whose page is not yet downloaded show a loader and request that page.
 */
package ru.altatro.ckey.sdk.v1;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

/**
 * Display page of particular operation.
 */
public final class DocumentFragment
        extends BaseFragment
{

    private static final String TAG = "DocumentFragment";


    private ViewCKeyPinchRecycler pagesRecycler;
    /**
     * Null means the list is not built yet. bindState resets it to null, so the next positive page
     * count rebuilds the list.
     */
    private PDFPagesAdapter pagesAdapter;
    private ProgressBar progressBar;
    private TextView corruptFileTitle;
    private View buttonsLayout;
    private Toolbar toolbar;
    private AppCompatImageView questionIcon;
    private AppCompatImageView downloadIcon;
    private AppCompatTextView confirmButton;
    private AppCompatTextView declineButton;


    @Override
    protected View getRootView(LayoutInflater inflater, ViewGroup container)
    {
        // The layout id comes from layoutsMapper, so a substituted layout must provide the ids
        // looked up in mapViews.
        return inflater.inflate(layoutsMapper.getFragments().getDocumentFragmentLayoutId(), container, false);
    }

    @Override
    protected ru.altatro.ckey.sdk.v1.utils.Error mapViews()
    {
        // Typed findViewById throws ClassCastException when a custom layout has a view of a
        // different class at one of these ids. That case is reported as error 41.
        try
        {
            toolbar = rootView.findViewById(R.id.ckey_toolbar);
            questionIcon = rootView.findViewById(R.id.ckey_icon_question);
            downloadIcon = rootView.findViewById(R.id.ckey_icon_download_original_document);
            progressBar = rootView.findViewById(R.id.ckey_document_progress_bar);
            buttonsLayout = rootView.findViewById(R.id.ckey_buttons_layout);
            pagesRecycler = rootView.findViewById(R.id.ckey_recycler_view_pages);
            corruptFileTitle = rootView.findViewById(R.id.ckey_title_corrupt_file);
            confirmButton = rootView.findViewById(R.id.ckey_button_confirm_operation);
            declineButton = rootView.findViewById(R.id.ckey_button_decline_operation);
        }
        catch (ClassCastException e)
        {
            Logger.error(TAG, "Error custom mapping view", e);
            return new ru.altatro.ckey.sdk.v1.utils.Error(41);
        }
        // the download icon is optional and therefore not checked
        return checkMappingAllSdkViews(
                toolbar, questionIcon, progressBar, buttonsLayout,
                pagesRecycler, corruptFileTitle, confirmButton, declineButton
        );
    }

    @Override
    protected void initializeViews()
    {
        // Buttons stay hidden until bindState decides which ones the current state needs.
        confirmButton.setVisibility(View.GONE);
        declineButton.setVisibility(View.GONE);
        corruptFileTitle.setVisibility(View.GONE);
        corruptFileTitle.setText(R.string.ckey_error_rendering_pdf);

        // With certificate checking on, bindState is handed to loadCertificates as its callback
        // instead of running at once. This matters because bindState itself consults
        // isProblemCertificate.
        if (((OperationViewModel) viewModel).checkCertificate)
        {
            ((OperationViewModel) viewModel).loadCertificates(this::bindState);
        }
        else
        {
            bindState();
        }
    }

    @Override
    protected void resetSdkViewsToDefaultParams()
    {
        // Defaults: the pages list and spinner are hidden, and the toolbar, buttons layout and
        // both buttons are visible.
        toolbar.setVisibility(View.VISIBLE);
        pagesRecycler.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        buttonsLayout.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.VISIBLE);
        declineButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void setAppearance(@NonNull Appearance appearance)
    {
        appearance.applyToolbar(toolbar);
        appearance.applyImage(questionIcon, appearance.images.operationInfoIcon);
        // The download icon is optional in layouts, so it is styled only when present. The same
        // null check recurs wherever it is used.
        if (downloadIcon != null)
        {
            appearance.applyImage(downloadIcon, appearance.images.downloadOriginalDocument);
        }
        appearance.applyProgressBar(progressBar, appearance.views.progressBar);
        appearance.applyButtonToTextView(confirmButton, appearance.buttons.primary);
        appearance.applyButtonToTextView(declineButton, appearance.buttons.secondary);
    }


    @Override
    protected int getEnterAnimation()
    {
        // Falls back to the base class animation when no Appearance has been set. The exit
        // animation below does the same.
        if (CKey.getAppearance() != null)
        {
            return CKey.getAppearance().animations.documentFragment.animationEnter;
        }
        else
        {
            return super.getEnterAnimation();
        }
    }

    @Override
    protected int getExitAnimation()
    {
        if (CKey.getAppearance() != null)
        {
            return CKey.getAppearance().animations.documentFragment.animationExit;
        }
        else
        {
            return super.getExitAnimation();
        }
    }


    /**
     * Sets up toolbar, buttons and pages list according to the current state of the view model.
     */
    private void bindState()
    {
        // Only state values 3 and 2 are handled here. For value 3 the title is the document's
        // documentInfo when it is non-empty, and a fixed string otherwise.
        if (((OperationViewModel) viewModel).getStateValue() == 3)
        {
            Logger.warning(TAG, "Showing separate document");
            if (((OperationViewModel) viewModel).getCurrentDocument() == null)
            {
                Logger.debug(TAG, "CurrentDocument is null");
            }
            else if (((OperationViewModel) viewModel).getCurrentDocument().documentInfo != null
                    && !((OperationViewModel) viewModel).getCurrentDocument().documentInfo.isEmpty())
            {
                toolbar.setTitle(((OperationViewModel) viewModel).getCurrentDocument().documentInfo);
            }
            else
            {
                toolbar.setTitle(R.string.ckey_title_view_operation);
            }

            Logger.warning(TAG, "Hide icon question");
            questionIcon.setVisibility(View.GONE);

            // While the operation is being shown, buttons are hidden and only download is offered.
            // Otherwise a lone sign button calls signDocuments and decline is hidden.
            if (((OperationViewModel) viewModel).isShowingOperation())
            {
                Logger.warning(TAG, "Hide buttons and icon download");
                buttonsLayout.setVisibility(View.GONE);
                if (downloadIcon != null)
                {
                    downloadIcon.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                Logger.warning(TAG, "Show buttons, show only confirm");
                buttonsLayout.setVisibility(View.VISIBLE);
                confirmButton.setText(R.string.ckey_action_sign);
                confirmButton.setOnClickListener(
                        buttonView -> ((OperationViewModel) viewModel).signDocuments());
                declineButton.setVisibility(View.GONE);
                confirmButton.setVisibility(View.VISIBLE);
            }
        }
        else if (((OperationViewModel) viewModel).getStateValue() == 2)
        {
            Logger.warning(TAG, "Showing single document");
            // In state 2 the operation's certificate id is read up front so the confirm button can
            // be gated on it further down.
            String certId = ((OperationViewModel) viewModel).getOperation().certificateId;

            toolbar.setTitle(null);
            questionIcon.setVisibility(View.VISIBLE);
            if (downloadIcon != null)
            {
                downloadIcon.setVisibility(View.VISIBLE);
            }

            buttonsLayout.setVisibility(View.VISIBLE);
            confirmButton.setText(R.string.ckey_action_confirm_operation);
            declineButton.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.VISIBLE);

            confirmButton.setOnClickListener(
                    buttonView -> ((OperationViewModel) viewModel).confirmOperation());
            declineButton.setOnClickListener(
                    buttonView -> ((OperationViewModel) viewModel).declineOperation());

            // The question icon made visible above is hidden again when there are no captions.
            // When shown, a click assumes the host is an OperationActivity.
            if (!((OperationViewModel) viewModel).getCaptionList().isEmpty())
            {
                questionIcon.setVisibility(View.VISIBLE);
                questionIcon.setOnClickListener(
                        v -> ((OperationActivity) getHostActivity()).showOperationInfo());
            }
            else
            {
                questionIcon.setVisibility(View.GONE);
            }

            // Confirm is disabled only when checking is on, a certificate id exists and
            // isProblemCertificate reports it. This method never re-enables it.
            if (((OperationViewModel) viewModel).checkCertificate && certId != null)
            {
                boolean problemCertificate =
                        ((OperationViewModel) viewModel).isProblemCertificate(certId);
                if (problemCertificate)
                {
                    confirmButton.setEnabled(false);
                }
            }
        }
        else
        {
            // For any other state, the method returns before the listeners, page request and
            // observer below are set up.
            Logger.info(TAG, "State not for this fragment, waiting for resolve next state");
            return;
        }

        toolbar.setNavigationIcon(R.drawable.ckey_icon_back);
        toolbar.setNavigationOnClickListener(v -> getHostActivity().onBackPressed());

        // The spinner is shown, the list hidden and the adapter dropped, then page 0 is requested,
        // so the list is rebuilt when the first count arrives.
        progressBar.setVisibility(View.VISIBLE);
        pagesRecycler.setVisibility(View.GONE);
        pagesAdapter = null;

        ((OperationViewModel) viewModel).downloadPage(0);

        if (downloadIcon != null)
        {
            downloadIcon.setOnClickListener(
                    buttonView -> ((OperationViewModel) viewModel).downloadDoc());
        }

        ((OperationViewModel) viewModel)
                .getDownloadedPagesCountForCurrentDocument()
                .observe(
                        getViewLifecycleOwner(),
                        pagesCount ->
                        {
                            // A null or zero count is ignored, so the spinner stays until at least
                            // one page is downloaded.
                            if (pagesCount != null && pagesCount > 0)
                            {
                                Logger.info(TAG, "Ready to show " + pagesCount + " pages");
                                if (pagesAdapter == null)
                                {
                                    progressBar.setVisibility(View.GONE);
                                    pagesRecycler.setVisibility(View.VISIBLE);
                                    // The layout manager logs an IndexOutOfBoundsException during
                                    // layout instead of letting it crash the fragment.
                                    pagesRecycler.setLayoutManager(
                                            new SafeLinearLayoutManager(getHostActivity()));
                                    pagesRecycler.setHasFixedSize(false);
                                    {
                                        // Turning off change animations lets notifyItemChanged
                                        // swap a loader row for its rendered page without the
                                        // default cross-fade.
                                        RecyclerView.ItemAnimator itemAnimator = pagesRecycler.getItemAnimator();
                                        if (itemAnimator instanceof SimpleItemAnimator)
                                        {
                                            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
                                        }
                                    }
                                    pagesAdapter = new PDFPagesAdapter();
                                    pagesRecycler.setAdapter(pagesAdapter);
                                }
                                else
                                {
                                    // The last downloaded page sits in the row that previously
                                    // held the loader, so that row is rebound. If more pages
                                    // remain, a new loader row is added after it. Example with 5
                                    // pages total: when the count goes from 1 to 2, row 1 changes
                                    // and row 2 is inserted. When the count reaches 5, row 4
                                    // changes and nothing is inserted, because 5 < 5 is false.
                                    pagesAdapter.notifyItemChanged(pagesCount - 1);

                                    if (((OperationViewModel) viewModel).getCurrentDocument() == null)
                                    {
                                        Logger.debug(TAG, "CurrentDocument is null");
                                    }
                                    else if (pagesCount < ((OperationViewModel) viewModel)
                                            .getTotalPageCountForCurrentDocument())
                                    {
                                        pagesAdapter.notifyItemInserted(pagesCount);
                                    }
                                }
                            }
                        });
    }

    /**
     * Replaces the list and spinner with the error title shown for a document that cannot be
     * rendered.
     */
    public void setCorruptDocState()
    {
        pagesRecycler.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        corruptFileTitle.setVisibility(View.VISIBLE);
    }

    /**
     * Wraps layout so that an IndexOutOfBoundsException thrown by the base layout pass is only
     * logged, not rethrown.
     */
    private static class SafeLinearLayoutManager
            extends LinearLayoutManager
    {

        public SafeLinearLayoutManager(Context context)
        {
            super(context);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state)
        {
            try
            {
                super.onLayoutChildren(recycler, state);
            }
            catch (IndexOutOfBoundsException e)
            {
                Logger.error(TAG, "Meet a IndexOutOfBoundsException in RecyclerView");
            }
        }
    }

    protected class PDFPagesAdapter
            extends RecyclerView.Adapter<PDFPageViewHolder>
    {
        /**
         * Remembers the last count so getItemCount can repeat it while the current document is
         * null, keeping the count the RecyclerView already knows.
         */
        private int lastItemCount = 0;

        @NonNull
        @Override
        public PDFPageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            return new PDFPageViewHolder(
                    LayoutInflater.from(parent.getContext())
                                  .inflate(layoutsMapper.getListItems().getDocumentPageItemLayoutId(), parent, false)
            );
        }

        public void onBindViewHolder(@NonNull PDFPageViewHolder holder, int position)
        {
            // Holders are recycled, so each bind starts from the loading look before deciding what
            // to show.
            holder.image.setVisibility(View.INVISIBLE);
            holder.loader.setVisibility(View.VISIBLE);
            final Integer pagesLoadedCount;
            if (((OperationViewModel) viewModel).getCurrentDocument() == null)
            {
                Logger.debug(TAG, "CurrentDocument is null");
                return;
            }
            else
            {
                pagesLoadedCount = ((OperationViewModel) viewModel)
                        .getDownloadedPagesCountForCurrentDocument().getValue();
            }
            // Only positions below the downloaded count are rendered. Any other position requests
            // its page download and keeps the loader visible.
            if (pagesLoadedCount != null && pagesLoadedCount > position)
            {
                Logger.debug(TAG, "Page at position " + position + " has been already loaded");
                // Posting defers reading the width until the view has been laid out. The width is
                // passed to renderPage to size the page bitmap.
                holder.image.post(() ->
                {
                    float imageWidth = holder.image.getWidth();
                    Logger.debug(TAG, "Got ImageView width: " + imageWidth);
                    ((OperationViewModel) viewModel).renderPage(
                            position,
                            imageWidth,
                            bitmap ->
                            {
                                holder.loader.setVisibility(View.GONE);
                                holder.image.setVisibility(View.VISIBLE);
                                // A null bitmap still hides the loader and shows a transparent
                                // image.
                                if (bitmap != null)
                                {
                                    holder.image.setImageBitmap(bitmap);
                                }
                                else
                                {
                                    holder.image.setImageResource(android.R.color.transparent);
                                }
                            }
                                             );
                });
            }
            else
            {
                Logger.debug(TAG, "Page at position " + position + " not yet loaded, loading");
                ((OperationViewModel) viewModel).downloadPage(position);
            }

            {
                // Styling runs on every bind except the early return for a null document above.
                // The separator is styled only if the item layout has one.
                Appearance appearance = CKey.getAppearance();
                if (appearance != null)
                {
                    appearance.applyProgressBar(holder.loader, appearance.views.progressBar);
                    appearance.applyView(holder.image, appearance.views.pdfPage);
                    if (holder.separator != null)
                    {
                        appearance.applyView(holder.separator, appearance.views.pdfPageSeparator);
                    }
                }
            }
        }

        @Override
        public int getItemCount()
        {
            final Integer pagesLoadedCount;
            if (((OperationViewModel) viewModel).getCurrentDocument() == null)
            {
                Logger.debug(TAG, "CurrentDocument is null");
                return lastItemCount;
            }
            else
            {
                pagesLoadedCount = ((OperationViewModel) viewModel)
                        .getDownloadedPagesCountForCurrentDocument().getValue();
            }
            // One extra row beyond the downloaded pages holds the next page's loader, capped at
            // the total. With 10 pages total, 3 downloaded gives min(4, 10) = 4 rows. A null count
            // gives 0.
            int totalPages = ((OperationViewModel) viewModel).getTotalPageCountForCurrentDocument();
            // one extra item shows the loader of the next page
            lastItemCount = Math.min((pagesLoadedCount == null ? 0 : pagesLoadedCount + 1), totalPages);
            return lastItemCount;
        }

    }

    /**
     * Holds the views of one page row; the separator may be null when an item layout lacks it.
     */
    protected static class PDFPageViewHolder
            extends RecyclerView.ViewHolder
    {

        protected final View root;
        private final ImageView image;
        private final ProgressBar loader;
        private final View separator;

        public PDFPageViewHolder(View itemView)
        {
            super(itemView);
            root = itemView;
            image = itemView.findViewById(R.id.ckey_image_pdf_page);
            loader = itemView.findViewById(R.id.ckey_page_loader);
            separator = itemView.findViewById(R.id.ckey_view_pdf_page_separator);
        }
    }

}
