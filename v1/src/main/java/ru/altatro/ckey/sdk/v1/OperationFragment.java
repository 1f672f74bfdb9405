package ru.altatro.ckey.sdk.v1;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;

public final class OperationFragment extends BaseFragment {
    private Toolbar toolbar;
    private AppCompatImageView questionIcon;
    private TextView selectedDocsCount;
    private RecyclerView recyclerView;
    private AppCompatTextView confirmButton;
    private AppCompatTextView declineButton;

    protected View getRootView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(this.layoutsMapper.getFragments().getOperationFragmentLayoutId(), container, false);
    }

    protected ru.altatro.ckey.sdk.v1.utils.Error mapViews() {
        try {
            this.toolbar = this.rootView.findViewById(R.id.ckey_toolbar);
            this.questionIcon = this.rootView.findViewById(R.id.ckey_icon_question);
            this.selectedDocsCount = this.rootView.findViewById(R.id.ckey_selected_docs_count);
            this.recyclerView = this.rootView.findViewById(R.id.ckey_recyclerView);
            this.confirmButton = this.rootView.findViewById(R.id.ckey_button_confirm_operation);
            this.declineButton = this.rootView.findViewById(R.id.ckey_button_decline_operation);
        } catch (ClassCastException e) {
            Logger.error("OperationFragment","Error custom mapping view", e);
            return new ru.altatro.ckey.sdk.v1.utils.Error(41);
        }

        return super.checkMappingAllSdkViews(this.toolbar, this.questionIcon, this.selectedDocsCount, this.recyclerView, this.confirmButton, this.declineButton);
    }

    protected void initializeViews() {
        this.toolbar.setTitle(R.string.ckey_title_view_operation);
        this.toolbar.setNavigationIcon(R.drawable.ckey_icon_back);
        this.toolbar.setNavigationOnClickListener((v) -> {
            this.getHostActivity().onBackPressed();
        });
        final boolean isShowingDocuments = ((OperationViewModel)this.viewModel).isShowingOperation() && ((OperationViewModel)this.viewModel).getOperation().getDocuments().length > 0;
        if (!isShowingDocuments || !((OperationViewModel)this.viewModel).isSelectionEnabled()) {
            this.selectedDocsCount.setVisibility(View.GONE);
        } else {
            this.selectedDocsCount.setVisibility(View.VISIBLE);
            ((OperationViewModel)this.viewModel).getSelectedDocumentsCounter().observe(this.getViewLifecycleOwner(), (count) -> {
                if (count != null) {
                    this.selectedDocsCount.setText(this.getString(R.string.ckey_label_selected_docs_count, count, ((OperationViewModel)this.viewModel).getOperation().getDocuments().length));
                }

            });
        }

        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity()));
        this.confirmButton.setVisibility(View.GONE);
        this.declineButton.setVisibility(View.GONE);
        // Certificates have to be loaded before the content can be shown
        if (((OperationViewModel)this.viewModel).checkCertificate) {
            ((OperationViewModel)this.viewModel).loadCertificates(() -> {
                this.updateContent(isShowingDocuments);
            });
        } else {
            this.updateContent(isShowingDocuments);
        }

    }

    protected void resetSdkViewsToDefaultParams() {
        this.toolbar.setVisibility(View.VISIBLE);
        this.recyclerView.setVisibility(View.VISIBLE);
        this.selectedDocsCount.setVisibility(View.VISIBLE);
        this.confirmButton.setVisibility(View.VISIBLE);
        this.declineButton.setVisibility(View.VISIBLE);
    }

    protected void setAppearance(@NonNull Appearance appearance) {
        appearance.applyToolbar(this.toolbar);
        appearance.applyImage(this.questionIcon, appearance.images.operationInfoIcon);
        appearance.applyButtonToTextView(this.confirmButton, appearance.buttons.primary);
        appearance.applyButtonToTextView(this.declineButton, appearance.buttons.secondary);
        appearance.applyButtonToTextView(this.selectedDocsCount, appearance.buttons.selectedDocuments);
    }

    protected int getEnterAnimation() {
        return CKey.getAppearance() != null ? CKey.getAppearance().animations.operationFragment.animationEnter : super.getEnterAnimation();
    }

    protected int getExitAnimation() {
        return CKey.getAppearance() != null ? CKey.getAppearance().animations.operationFragment.animationExit : super.getExitAnimation();
    }

    private void updateContent(boolean isShowingDocuments) {
        if (((OperationViewModel)this.viewModel).isShowingOperation()) {
            String certId = ((OperationViewModel)this.viewModel).getOperation().certificateId;
            if (isShowingDocuments) {
                this.recyclerView.setAdapter(new DocumentsAdapter(this.requireContext(), Arrays.asList(((OperationViewModel)this.viewModel).getOperation().getDocuments()), this));
                if (!((OperationViewModel)this.viewModel).getCaptionList().isEmpty()) {
                    this.questionIcon.setVisibility(View.VISIBLE);
                    this.questionIcon.setOnClickListener((v) -> {
                        ((OperationActivity)this.getHostActivity()).showOperationInfo();
                    });
                } else {
                    this.questionIcon.setVisibility(View.GONE);
                }
            } else {
                if (!((OperationViewModel)this.viewModel).getCaptionList().isEmpty()) {
                    this.recyclerView.setAdapter(new OperationInfoAdapter(this.requireContext(), ((OperationViewModel)this.viewModel).getCaptionList(), this));
                } else {
                    Logger.error("OperationFragment", "Neither documents, nor operation caption are available to show");
                }

                this.questionIcon.setVisibility(View.GONE);
            }

            this.confirmButton.setText(R.string.ckey_action_confirm_operation);
            this.confirmButton.setOnClickListener((v) -> {
                ((OperationViewModel)this.viewModel).confirmOperation();
            });
            this.declineButton.setOnClickListener((v) -> {
                ((OperationViewModel)this.viewModel).declineOperation();
            });
            this.confirmButton.setVisibility(View.VISIBLE);
            this.declineButton.setVisibility(View.VISIBLE);
            if (((OperationViewModel)this.viewModel).checkCertificate && certId != null && ((OperationViewModel)this.viewModel).isProblemCertificate(certId)) {
                this.confirmButton.setEnabled(false);
            }
        } else {
            this.recyclerView.setAdapter(new DocumentsAdapter(this.requireContext(), ((OperationViewModel)this.viewModel).getDocumentsToSign(), this));
            this.confirmButton.setText(R.string.ckey_action_sign);
            this.confirmButton.setOnClickListener((v) -> {
                ((OperationViewModel)this.viewModel).signDocuments();
            });
            this.confirmButton.setVisibility(View.VISIBLE);
            this.declineButton.setVisibility(View.GONE);
        }

    }

    void setDocumentSelected(Operation.Document document, boolean checked) {
        if (checked) {
            ((OperationViewModel)this.viewModel).selectDocument(document);
        } else {
            ((OperationViewModel)this.viewModel).unselectDocument(document);
        }

        boolean canProceed = !((OperationViewModel)this.viewModel).getSelectedDocuments().isEmpty();
        String certId = ((OperationViewModel)this.viewModel).getOperation().certificateId;
        this.confirmButton.setEnabled(canProceed && !(((OperationViewModel)this.viewModel).checkCertificate
                && certId != null && ((OperationViewModel)this.viewModel).isProblemCertificate(certId)));
        this.declineButton.setEnabled(canProceed);
    }

    void showDocumentMenu(Operation.Document document, View anchor) {
        PopupWindow menuView = new PopupWindow();
        View menuContent = this.getLayoutInflater().inflate(this.layoutsMapper.getCustomViews().getMenuDocumentViewOptionsLayoutId(), null);
        CardView cardMenu;
        TextView rawDocument;
        TextView printableDocument;
        try {
            cardMenu = menuContent.findViewById(R.id.ckey_card_view_operation_menu);
            rawDocument = menuContent.findViewById(R.id.ckey_menu_item_view_raw_document);
            printableDocument = menuContent.findViewById(R.id.ckey_menu_item_view_printable_document);
        } catch (ClassCastException e) {
            Logger.error("OperationFragment", "Error custom mapping view", e);
            return;
        }

        if (cardMenu != null && rawDocument != null && printableDocument != null) {
            rawDocument.setOnClickListener((v) -> {
                ((OperationViewModel) this.viewModel).openDocument(document, true);

                try {
                    menuView.dismiss();
                } catch (Exception e) {
                    Logger.warning("OperationFragment", "Caught exception dismissing popup window", e);
                }
            });
            printableDocument.setOnClickListener((v) -> {
                ((OperationViewModel) this.viewModel).openDocument(document, false);

                try {
                    menuView.dismiss();
                } catch (Exception e) {
                    Logger.warning("OperationFragment", "Caught exception dismissing popup window", e);
                }
            });
            Appearance appearance = CKey.getAppearance();
            if (appearance != null) {
                appearance.applyView(cardMenu, appearance.views.modal);
                appearance.applyButtonToViewAndTextView(menuContent, rawDocument, appearance.buttons.modal);
                appearance.applyButtonToViewAndTextView(menuContent, printableDocument, appearance.buttons.modal);
            }

            menuView.setContentView(menuContent);
            menuView.setFocusable(true);
            menuView.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            menuView.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            menuView.setOutsideTouchable(true);
            menuView.showAsDropDown(anchor);
        } else {
            Logger.error("OperationFragment", "Error custom mapping view: view not found");
        }
    }
}
