/*
 * Displays the user's QR code so another device can scan it, and offers buttons to check approval
 * status or to postpone. getRootView inflates the configured layout. mapViews binds the views and
 * reports a mapping Error. initializeViews decodes the Base64 QR data into a square image sized to
 * the screen, wires both buttons to the RegistrationViewModel and observes its state to toggle the
 * check button. The remaining overrides restore default texts, apply styling and choose CKey
 * animations.
 */
package ru.altatro.ckey.sdk.v1;

import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import ru.altatro.ckey.sdk.v1.utils.Error;

public final class  AwaitingDeviceFragment extends  BaseFragment {
    /**
     * The toolbar is the only optional view: it is left out of checkMappingAllSdkViews and every
     * use is null-checked.
     */
    private Toolbar toolbar;
    private ImageView qrCodeView;
    private AppCompatTextView checkStatusButton;
    private AppCompatTextView postponeButton;
    private TextView titleLabel;

    @Override
    protected View getRootView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        return inflater.inflate(layoutsMapper.getFragments().getAwaitingDeviceFragmentLayoutId(),container,false);
    }

    @Override
    protected Error mapViews() {
        // A custom layout may give one of these ids to a view of another type; the assignment then
        // throws ClassCastException, which is reported as Error(41).
        try {
            toolbar = rootView.findViewById(R.id.ckey_toolbar);
            qrCodeView = rootView.findViewById(R.id.ckey_qr_code_image_view);
            checkStatusButton = rootView.findViewById(R.id.ckey_button_check_registration_status);
            postponeButton = rootView.findViewById(R.id.ckey_button_postpone_checking_status);
            titleLabel = rootView.findViewById(R.id.ckey_title);
        } catch (ClassCastException e){
            Logger.error("AwaitingDeviceFragment","Error custom mapping view",e);
            return new Error(41);
        }
        return checkMappingAllSdkViews(
                qrCodeView,
                checkStatusButton,
                postponeButton,
                titleLabel
        );
    }

    @Override
    protected void initializeViews() {
        if (toolbar != null){
            toolbar.setTitle(null);
            toolbar.setNavigationIcon(R.drawable.ckey_icon_back);
            toolbar.setNavigationOnClickListener(v -> getHostActivity().onBackPressed());
        }
        try {
            // The fragment requires viewModel to be a RegistrationViewModel; the same cast is
            // repeated outside this try for the buttons and the state observer.
            final String dataToShow = ((RegistrationViewModel) viewModel).user.qrCode;
            Logger.debug("AwaitingDeviceFragment","Raw (base64) QR code data to be shown: " + dataToShow);
            // A null value is turned into an exception so that the shared catch below logs it and
            // leaves the image unset; an invalid Base64 string throws IllegalArgumentException
            // into the same catch.
            if (dataToShow == null){
                throw new Exception("QR-code value extracted from user is null");
            }
            byte[] qrCode =  Base64.decode(dataToShow, Base64.DEFAULT);
            if (qrCode==null){
                throw new Exception("Cannot decode QR-code");
            }
            // Size the QR code image to a share of the screen width
            try {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getHostActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                // For example, a screen 1080 pixels wide gives (int)(1080 * 0.88) = 950 pixels for
                // both height and width, keeping the image square.
                final int width = (int) (displayMetrics.widthPixels * 0.88);

                qrCodeView.getLayoutParams().height = width;
                qrCodeView.getLayoutParams().width = width;
            } catch (Exception ex){
                Logger.error("AwaitingDeviceFragment","Cannot show QR-code as required",ex);
            }

            // decodeByteArray returns null for bytes that are not a decodable image, and the view
            // then shows no image.
            qrCodeView.setImageBitmap(BitmapFactory.decodeByteArray(qrCode, 0, qrCode.length));
        } catch (Exception e){
            Logger.error("AwaitingDeviceFragment","Caught exception trying to display QR",e);
        }
        // Neither listener is guarded against the cast failing, unlike the QR display above.
        checkStatusButton.setOnClickListener(v -> ((RegistrationViewModel) viewModel).checkApprovalStatus(true));

        postponeButton.setOnClickListener(v -> ((RegistrationViewModel) viewModel).completeRegistration());

        ((RegistrationViewModel) viewModel).getState().observe(getViewLifecycleOwner(), state -> {
            // Observing with the view lifecycle owner removes the observer when the view is
            // destroyed, so a recreated view does not stack observers.
            Logger.debug("AwaitingDeviceFragment","Observed state: "+state);
            if (state != null) {
                // State 3 disables the check button and shows the checking label. States 4 and 5
                // re-enable it with the normal label, and 5 also shows a long device-not-confirmed
                // toast. Null and all other states leave the button unchanged.
                switch (state) {
                    case 3:
                        checkStatusButton.setEnabled(false);
                        checkStatusButton.setText(R.string.ckey_label_checking_registration_status);
                        break;
                    case 4:
                    case 5:
                        checkStatusButton.setEnabled(true);
                        checkStatusButton.setText(R.string.ckey_action_check_registration_status);
                        if(state==5) {
                            Toast.makeText(getHostActivity(), R.string.ckey_message_device_not_confirmed,Toast.LENGTH_LONG).show();
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    protected void resetSdkViewsToDefaultParams() {
        // Restores default texts and makes every view visible; the toolbar is shown only when it
        // is present.
        titleLabel.setText(R.string.ckey_title_scan_qr_at_original_device);
        titleLabel.setVisibility(View.VISIBLE);
        if (toolbar != null){
            toolbar.setVisibility(View.VISIBLE);
        }
        qrCodeView.setVisibility(View.VISIBLE);
        checkStatusButton.setText(R.string.ckey_action_check_registration_status);
        checkStatusButton.setVisibility(View.VISIBLE);
        postponeButton.setText(R.string.ckey_action_postpone_checking_registration_status);
        postponeButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void setAppearance(@NonNull Appearance appearance) {
        // The check button gets the primary style, postpone the secondary one, and the title the
        // h1 label style.
        if (toolbar!=null){
            appearance.applyToolbar(toolbar);
        }
        appearance.applyButtonToTextView(checkStatusButton,appearance.buttons.primary);
        appearance.applyButtonToTextView(postponeButton,appearance.buttons.secondary);
        appearance.applyLabel(titleLabel,appearance.labels.h1);
    }

    @Override
    protected int getEnterAnimation() {
        // Uses the configured animation only when CKey has an appearance, and otherwise falls back
        // to BaseFragment's default.
        if (CKey.getAppearance()!= null){
            return CKey.getAppearance().animations.awaitingDeviceFragment.animationEnter;
        } else {
            return super.getEnterAnimation();
        }
    }

    @Override
    protected int getExitAnimation() {
        if (CKey.getAppearance()!= null){
            return CKey.getAppearance().animations.awaitingDeviceFragment.animationExit;
        } else {
            return super.getExitAnimation();
        }
    }
}
