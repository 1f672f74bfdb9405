/*
 * Dialog that shows one security warning chosen by the SecurityWarningsViewModel state: 1
 * development mode, 2 root detected, 3 no antivirus, 4 spy apps. A custom layout registered under
 * the warning's title string is used if present; otherwise the default warning layout is used, and
 * either one must hold the same six views. Development mode offers only OK. The other warnings ask
 * yes or no with a do-not-ask-again box: no makes the view model show the blocked warning, and yes
 * dismisses it with the box's value.
 */
package ru.altatro.ckey.sdk.v1;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.HashMap;

public final class  SecurityWarningDialogFragment extends BaseDialogFragment {

    private ConstraintLayout layout;
    private TextView titleView;
    private TextView messageView;
    private TextView yesButton;
    private TextView noButton;
    private CheckBox doNotAskCheckBox;

    @Nullable
    private View inflateCustomLayout(@NonNull LayoutInflater inflater){
        // Zero means no warning matched, so no custom layout is looked up and the default layout
        // is used.
        int messageTitle = 0;
        switch (((SecurityWarningsViewModel)viewModel).getStateValue()){
            case 2:
                messageTitle = R.string.ckey_dialog_root_detected;
                break;
            case 3:
                messageTitle = R.string.ckey_dialog_no_antivirus;
                break;
            case 1:
                messageTitle = R.string.ckey_dialog_development_mode;
                break;
            case 4:
                messageTitle = R.string.ckey_dialog_spy_apps_detected;
                break;
        }

        if (messageTitle!=0){
            // Custom layouts are keyed by the warning's title string resource; a missing key gives
            // null and the default layout.
            final Integer layoutIdToInflate = layoutMapper.getDialogs().getMessageLayoutIds().get(messageTitle);
            if (layoutIdToInflate!=null){
                Logger.debug("SecurityWarningDialogFragment","Setting custom layout with id "+layoutIdToInflate);
                return inflater.inflate(layoutIdToInflate,null);
            }
        }
        return null;
    }

    @Override
    protected View getRootView(@NonNull LayoutInflater inflater) {
        final View customView = inflateCustomLayout(inflater);
        if (null == customView){
            return inflater.inflate(layoutMapper.getDialogs().getSecurityWarningDialogLayoutId(),null);
        }
        return customView;
    }

    @Override
    protected boolean mapViews() {
        try {
            // A custom layout with another view type under one of these ids throws
            // ClassCastException, which fails the mapping.
            layout = rootView.findViewById(R.id.ckey_layout_security_warning);
            titleView = rootView.findViewById(R.id.ckey_label_warning_title);
            messageView = rootView.findViewById(R.id.ckey_label_warning_message);
            yesButton = rootView.findViewById(R.id.ckey_button_yes);
            noButton = rootView.findViewById(R.id.ckey_button_no);
            doNotAskCheckBox = rootView.findViewById(R.id.ckey_checkbox_do_not_ask_again);
        } catch (ClassCastException e){
            Logger.error("SecurityWarningDialogFragment","Error custom mapping view",e);
            return false;
        }

        // All six views are required, since initializeViews uses each one without a null check.
        return isMappingAllSdkViews(
                layout,
                titleView,
                messageView,
                yesButton,
                noButton,
                doNotAskCheckBox
        );
    }

    @Override
    protected void initializeViews() {
        Logger.debug("SecurityWarningDialogFragment","Working with state "+((SecurityWarningsViewModel)viewModel).getStateValue());
        // Each button closes the dialog first and then reports the choice to the view model.
        noButton.setOnClickListener(v -> {
            tryDismiss();
            ((SecurityWarningsViewModel)viewModel).showBlockedWarning(requireContext());
        });

        yesButton.setOnClickListener(v -> {
            tryDismiss();
            ((SecurityWarningsViewModel)viewModel).dismissWarning(doNotAskCheckBox.isChecked());
        });

        switch (((SecurityWarningsViewModel)viewModel).getStateValue()){
            // Development mode is informational, so only the OK button stays visible.
            case 1:
                doNotAskCheckBox.setVisibility(View.GONE);
                noButton.setVisibility(View.GONE);
                titleView.setText(R.string.ckey_dialog_development_mode);
                messageView.setText(R.string.ckey_message_development_mode);
                yesButton.setText(R.string.ckey_action_ok);
                break;
            case 3:
            case 4:
            case 2:
                doNotAskCheckBox.setVisibility(View.VISIBLE);
                noButton.setVisibility(View.VISIBLE);
                noButton.setText(R.string.ckey_action_no);
                yesButton.setVisibility(View.VISIBLE);
                yesButton.setText(R.string.ckey_action_yes);
                // The three yes/no warnings share the buttons and differ only in title and
                // message.
                if (((SecurityWarningsViewModel)viewModel).getStateValue() == 2){
                    titleView.setText(R.string.ckey_dialog_root_detected);
                    messageView.setText(R.string.ckey_message_root_detected);
                }
                else if (((SecurityWarningsViewModel)viewModel).getStateValue() == 3){
                    titleView.setText(R.string.ckey_dialog_no_antivirus);
                    messageView.setText(R.string.ckey_message_no_antivirus);
                }
                else if (((SecurityWarningsViewModel)viewModel).getStateValue() == 4){
                    titleView.setText(R.string.ckey_dialog_spy_apps_detected);
                    // Spy apps map package name to app name. Example: two entries give lines such
                    // as "1. Name - package" and "2. ...", each on a new line and numbered in the
                    // map's iteration order. The list fills the message format string.
                    final HashMap<String, String> spyApps = CKey.instance.core.getSpyApps();
                    StringBuilder spyAppsSB = new StringBuilder();
                    int pos = 1;
                    for (String pkg : spyApps.keySet()) {
                        spyAppsSB.append("\n").append(pos).append(". ").append(spyApps.get(pkg))
                                .append(" - ").append(pkg);
                        pos++;
                    }
                    final String message = String.format(getString(R.string.ckey_message_spy_apps_detected), spyAppsSB);
                    messageView.setText(message);
                }
                break;
            default:
                // Any other state has no warning to show, so the dialog closes itself.
                tryDismiss();
                break;
        }

        final Appearance appearance = CKey.getAppearance();
        if (appearance != null) {
            // Appearance styling is skipped while a custom layout mapping is in use, so that
            // layout keeps its own look.
            if (!layoutMapper.isUsed()) {
                appearance.applyView(layout, appearance.views.modal);
                appearance.applyLabel(titleView, appearance.labels.modalTitle);
                appearance.applyLabel(messageView, appearance.labels.modalDescription);
                appearance.applyButtonToTextView(yesButton, appearance.buttons.modalPrimary);
                appearance.applyButtonToTextView(noButton, appearance.buttons.modalSecondary);
                appearance.applyButtonToCheckBox(doNotAskCheckBox, appearance.buttons.checkBoxes);
            }
        }
    }

    @Override
    protected void resetSdkViewsToDefaultParams() {
        // Default state: every shared view visible and the check box showing its built-in label;
        // initializeViews hides what the development-mode warning does not need.
        titleView.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.VISIBLE);
        doNotAskCheckBox.setText(R.string.ckey_label_do_not_ask_again);
        doNotAskCheckBox.setVisibility(View.VISIBLE);
        noButton.setVisibility(View.VISIBLE);
        yesButton.setVisibility(View.VISIBLE);
    }

}
