/*
 * Modal message dialog. It reads the current DialogMessage from the view model, not from
 * arguments, and uses it both to choose the layout and to fill the views. A custom layout can be
 * tied to a message's title id; otherwise the mapper's default message layout is used. Each part
 * of the message is hidden when absent. A button press dismisses the dialog, runs its action and
 * clears the stored message. Appearance styling applies only when no custom layout mapping is
 * used.
 */
package ru.altatro.ckey.sdk.v1;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class  MessageDialogFragment extends BaseDialogFragment {

    private TextView titleView;
    private TextView descriptionView;
    private TextView primaryButton;
    private TextView secondaryButton;
    private ScrollView messageScrollView;

    @Nullable
    private View inflateCustomLayout(@NonNull LayoutInflater inflater){
        final DialogMessage lastMessage = viewModel.getMessage().getValue();
        if (lastMessage != null && lastMessage.getTitleId() != 0) {
            final Integer layoutIdToInflate = layoutMapper.getDialogs().getMessageLayoutIds().get(lastMessage.getTitleId());
            if (layoutIdToInflate != null){
                Logger.debug("MessageDialogFragment","Setting custom layout with id " + layoutIdToInflate);
                return inflater.inflate(layoutIdToInflate,null);
            }
        }
        return null;
    }

    @Override
    protected View getRootView(@NonNull LayoutInflater inflater) {
        final View customView = inflateCustomLayout(inflater);
        if (null == customView){
            return inflater.inflate(layoutMapper.getDialogs().getMessageDialogLayoutId(),null);
        }
        return customView;
    }

    @Override
    protected boolean mapViews() {
        // A custom layout whose view under an SDK id has a different type throws
        // ClassCastException from the generic cast, and mapping fails.
        try {
            messageScrollView = rootView.findViewById(R.id.ckey_layout_message);
            titleView = rootView.findViewById(R.id.ckey_label_message_title);
            descriptionView = rootView.findViewById(R.id.ckey_label_message_description);
            primaryButton = rootView.findViewById(R.id.ckey_button_primary_action);
            secondaryButton = rootView.findViewById(R.id.ckey_button_secondary_action);
        } catch (ClassCastException e){
            Logger.error("MessageDialogFragment","Error custom mapping view",e);
            return false;
        }
        return isMappingAllSdkViews(
                messageScrollView,
                titleView,
                descriptionView,
                primaryButton,
                secondaryButton
        );
    }

    @Override
    protected void initializeViews() {
        final DialogMessage dialogMessage = viewModel.getMessage().getValue();
        // Can happen once the stored message has been cleared; the dialog then closes itself
        // without filling any view.
        if (dialogMessage == null){
            Logger.error("MessageDialogFragment","No message available to show");
            tryDismiss();
        } else {
            final Appearance appearance = CKey.getAppearance();
            if (appearance != null){
                if (!layoutMapper.isUsed()) {
                    appearance.applyView(messageScrollView,appearance.views.modal);
                }
            }

            // A title id of 0 means no title, and the view is hidden.
            if (dialogMessage.getTitleId() != 0){
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(dialogMessage.getTitleId());
                if (appearance != null ){
                    if (!layoutMapper.isUsed()) {
                        appearance.applyLabel(titleView,appearance.labels.modalTitle);
                    }
                }
            } else {
                titleView.setVisibility(View.GONE);
            }

            if (dialogMessage.getDescription() != null){
                descriptionView.setVisibility(View.VISIBLE);
                descriptionView.setText(dialogMessage.getDescription());
                if (appearance != null && !layoutMapper.isUsed()){
                    appearance.applyLabel(descriptionView,appearance.labels.modalDescription);
                }
            } else {
                descriptionView.setVisibility(View.GONE);
            }

            if (dialogMessage.getPrimaryAction() != null){
                primaryButton.setVisibility(View.VISIBLE);
                primaryButton.setText(dialogMessage.getPrimaryActionText());
                // Dismisses first, then runs the action, then clears the stored message. A null
                // value is ignored by HostActivity.showMessage, so the message is not shown again
                // when the observer is re-attached.
                primaryButton.setOnClickListener(v -> {
                    tryDismiss();
                    dialogMessage.getPrimaryAction().run();
                    viewModel.getMessage().setValue(null);
                });
                if (appearance != null && !layoutMapper.isUsed()){
                    appearance.applyButtonToTextView(primaryButton,appearance.buttons.modalPrimary);
                }
            } else {
                primaryButton.setVisibility(View.GONE);
            }

            // Same as the primary button: hidden with no action, and on press the dialog is
            // dismissed, the action runs and the stored message is cleared.
            if (dialogMessage.getSecondaryAction() != null){
                secondaryButton.setVisibility(View.VISIBLE);
                secondaryButton.setText(dialogMessage.getSecondaryActionText());
                secondaryButton.setOnClickListener(v -> {
                    tryDismiss();
                    dialogMessage.getSecondaryAction().run();
                    viewModel.getMessage().setValue(null);
                });
                if (appearance != null && !layoutMapper.isUsed()){
                    appearance.applyButtonToTextView(secondaryButton,appearance.buttons.modalSecondary);
                }
            } else {
                secondaryButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void resetSdkViewsToDefaultParams() {
        // Makes all four text views visible again; the scroll view is left as it is.
        titleView.setVisibility(View.VISIBLE);
        descriptionView.setVisibility(View.VISIBLE);
        secondaryButton.setVisibility(View.VISIBLE);
        primaryButton.setVisibility(View.VISIBLE);
    }

}
