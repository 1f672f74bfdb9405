/*
 * Shows the security-warning screen for a SecurityWarningsViewModel. States 1 to 4 hide the
 * screen's own reason text and back button and raise a warning dialog that cannot be cancelled.
 * State 5 reveals the blocking message and a back button styled by the SDK appearance. The layout
 * is built once in onCreateActivity, which has to run before any state arrives because the state
 * handler uses the views it looks up.
 */
package ru.altatro.ckey.sdk.v1;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;

public final class SecurityWarningsActivity extends HostActivity {

    private TextView reasonLabel;
    private AppCompatTextView backButton;

    @Override
    @NonNull
    public Class<SecurityWarningsViewModel> getViewModelClass() {
        return SecurityWarningsViewModel.class;
    }

    @Override
    protected void onViewModelStateReceived(int state) {
        // Each of states 1 to 4 adds a fresh dialog fragment under the same tag, and any other
        // value, such as -1, changes nothing.
        switch (state) {
            case 1:
            case 2:
            case 3:
            case 4:
                reasonLabel.setVisibility(View.GONE);
                backButton.setVisibility(View.GONE);
                DialogFragment fragment = new SecurityWarningDialogFragment();
                // Back presses and outside taps do not dismiss the dialog, so it has to close
                // itself.
                fragment.setCancelable(false);
                fragmentManager.beginTransaction()
                        .add(fragment, "dialog_security_warning_fragment_tag")
                        .commitAllowingStateLoss();
                break;
            case 5:
                reasonLabel.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.VISIBLE);
                // showBlockedWarning sets this message before it publishes state 5.
                reasonLabel.setText(((SecurityWarningsViewModel) viewModel).getWarningMessage());

                Appearance appearance = CKey.getAppearance();
                if (appearance != null) {
                    appearance.applyLabel(reasonLabel, appearance.labels.subtitle);
                    appearance.applyButtonToTextView(backButton, appearance.buttons.primary);
                }
                break;
            default:
                //doing nothing
                break;
        }
    }

    @Override
    protected void onCreateActivity() {
        // Inflated without a parent, so the root's layout params are ignored and setContentView
        // sizes it.
        View layout = getLayoutInflater().inflate(R.layout.ckey_activity_security_warnings, null, false);

        reasonLabel = layout.findViewById(R.id.ckey_label_blocking_reason);
        backButton = layout.findViewById(R.id.ckey_button_back);

        Appearance appearance = CKey.getAppearance();
        if (appearance != null) {
            appearance.applyView(layout, appearance.views.main);
        }

        backButton.setOnClickListener((view) -> onBackPressed());

        setContentView(layout);
    }
}
