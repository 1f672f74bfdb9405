/*
 * Camera screen that decodes QR codes with the ZXing embedded scanner and passes each text that is
 * not a plain integer to the ScannerViewModel. It wires the torch, camera-switch and image-pick
 * buttons, each of which may be missing from a custom layout. Decoding pauses or resumes when the
 * view model's state becomes -23 or -24. It also follows the fragment lifecycle: resumed in
 * onResume and paused in onPause.
 */
package ru.altatro.ckey.sdk.v1;

import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import java.util.Collections;
import java.util.List;

import ru.altatro.ckey.sdk.v1.utils.Error;

public final class ScannerFragment extends BaseFragment {

    private DecoratedBarcodeView barcodeView;
    private AppCompatImageView closeButton;
    private AppCompatImageView switchCameraButton;
    private AppCompatImageView flashButton;
    private AppCompatImageView pickQrButton;

    /**
     * Only a device that reports a camera flash shows the flash button.
     */
    private boolean hasFlashFeature() {
        return getHostActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * The argument says which action the button offers next. true sets the turn-on image, and a
     * click turns the torch on and calls this again with false, which sets the turn-off image and
     * the reverse click action.
     */
    private void updateFlashButton(boolean enabled) {
        Appearance appearance = CKey.getAppearance();

        if (flashButton != null) {
            if (!enabled) {
                flashButton.setOnClickListener(v -> {
                    barcodeView.setTorchOff();
                    updateFlashButton(true);
                });
                // Appearance images are used only when no custom layout mapping is active;
                // otherwise the built-in drawables are set.
                if (appearance != null && !layoutsMapper.isUsed()) {
                    appearance.applyImage(flashButton, appearance.images.scannerFlashOffButton);
                } else {
                    flashButton.setImageResource(R.drawable.ckey_icon_disable_flash);
                }
            } else {
                flashButton.setOnClickListener(v -> {
                    barcodeView.setTorchOn();
                    updateFlashButton(false);
                });
                if (appearance != null && !layoutsMapper.isUsed()) {
                    appearance.applyImage(flashButton, appearance.images.scannerFlashOnButton);
                } else {
                    flashButton.setImageResource(R.drawable.ckey_icon_enable_flash);
                }
            }
        }
    }

    @Override
    protected View getRootView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(
                layoutsMapper.getFragments().getScannerFragmentLayoutId(),
                container, false);
    }

    @Override
    protected Error mapViews() {
        try {
            // The views may come from a custom layout; a view of the wrong type throws
            // ClassCastException, which is reported as error 41.
            closeButton = rootView.findViewById(R.id.ckey_button_close);
            barcodeView = rootView.findViewById(R.id.view_barcode_scanner);
            switchCameraButton = rootView.findViewById(R.id.ckey_button_switch_camera);
            flashButton = rootView.findViewById(R.id.ckey_button_flash);
            pickQrButton = rootView.findViewById(R.id.ckey_button_pick_qr);
        } catch (ClassCastException e) {
            Logger.error("ScannerFragment", "Error custom mapping view", e);
            return new Error(41);
        }
        // Only the close button and the scanner view are required; the other buttons may be null,
        // and each later use checks for that.
        return checkMappingAllSdkViews(closeButton, barcodeView);
    }

    @Override
    protected void initializeViews() {
        try {
            closeButton.setOnClickListener((v -> getHostActivity().onBackPressed()));
            BeepManager beepManager = new BeepManager(getHostActivity());
            beepManager.setBeepEnabled(false);

            barcodeView.getStatusView().setVisibility(View.VISIBLE);
            barcodeView.getViewFinder().setVisibility(View.VISIBLE);
            barcodeView.getStatusView().setText(R.string.ckey_message_focus_camera);
            barcodeView.getStatusView().setTextAppearance(R.style.ckey_FontRegular_Scanner);
            // The cast expects the status view's parent to give margin layout params; any failure
            // goes to the catch at the end.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) barcodeView.getStatusView().getLayoutParams();
            int margins = (int) getResources().getDimension(R.dimen.ckey_margin_medium);
            params.setMargins(margins, margins, margins, margins);
            barcodeView.getStatusView().setLayoutParams(params);
            // Decoding is limited to QR codes, so other barcode formats are never reported.
            List<BarcodeFormat> supportedFormats = Collections.singletonList(BarcodeFormat.QR_CODE);
            barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(supportedFormats));
            // Scanner and camera settings are read from the host activity's intent.
            barcodeView.initializeFromIntent(getHostActivity().getIntent());
            barcodeView.setVisibility(View.VISIBLE);
            barcodeView.decodeContinuous(new BarcodeCallback() {
                @Override
                public void barcodeResult(BarcodeResult result) {
                    String text = result.getText();
                    Logger.debug("ScannerFragment", "Scanned: " + text);
                    // Text that parses as an int is ignored and decoding goes on. Example: a code
                    // holding 12345 is skipped, while JSON text is analysed.
                    boolean isPublicKey = false;
                    try {
                        Integer.parseInt(text);
                        isPublicKey = true;
                    } catch (NumberFormatException e) {
                        //No-op
                    }

                    if (!isPublicKey) {
                        // Decoding pauses before analysis so the same code is not reported again;
                        // the view model resumes it through state -24 when the text is not an SDK
                        // code.
                        barcodeView.pause();
                        ((ScannerViewModel) viewModel).analyzeQR(text);
                    }
                }

                @Override
                public void possibleResultPoints(List<ResultPoint> resultPoints) {
                    //Not used
                }
            });

            if (flashButton != null) {
                // With no flash the button is removed from the layout (GONE); otherwise it starts
                // in turn-on mode.
                if (!hasFlashFeature()) {
                    flashButton.setVisibility(View.GONE);
                } else {
                    flashButton.setVisibility(View.VISIBLE);
                    updateFlashButton(true);
                }
            }

            if (switchCameraButton != null) {
                String cameraIdBack;
                String cameraIdFront;
                cameraIdFront = ((ScannerViewModel) viewModel).getFrontCameraId();
                cameraIdBack = ((ScannerViewModel) viewModel).getBackCameraId();

                // Switching needs both a front and a back camera; if either is missing the button
                // is hidden but keeps its space (INVISIBLE).
                if (cameraIdFront == null || cameraIdBack == null) {
                    Logger.warning("ScannerFragment", "Either front or back camera is not available");
                    switchCameraButton.setVisibility(View.INVISIBLE);
                } else {
                    try {
                        // The view model returns camera indexes as strings; if parsing fails, the
                        // button is hidden instead.
                        int frontCameraId = Integer.parseInt(cameraIdFront);
                        int backCameraId = Integer.parseInt(cameraIdBack);
                        switchCameraButton.setVisibility(View.VISIBLE);
                        switchCameraButton.setOnClickListener(v -> {
                            barcodeView.pause();
                            // Each click toggles: from the front camera to the back one, and from
                            // any other camera to the front one. The scanner is paused around the
                            // change so it reopens with the new id.
                            if (barcodeView.getCameraSettings().getRequestedCameraId() == frontCameraId) {
                                barcodeView.getCameraSettings().setRequestedCameraId(backCameraId);
                            } else {
                                barcodeView.getCameraSettings().setRequestedCameraId(frontCameraId);
                            }
                            barcodeView.resume();
                        });
                    } catch (NumberFormatException numberFormatException) {
                        Logger.warning("ScannerFragment", "Failed to parse camera id", numberFormatException);
                        switchCameraButton.setVisibility(View.INVISIBLE);
                    }
                }
            }

            if (pickQrButton != null) {
                // Casts the host to ActivityWithScanner, which opens the image picker whose result
                // is analysed by the view model.
                pickQrButton.setOnClickListener(v -> ((ActivityWithScanner) getHostActivity()).openImagePicker());
            }

            ((ScannerViewModel) viewModel).getMessages().observe(this, (value) -> {
                // Texts from the view model, such as the scan instruction after an unrecognised
                // code, replace the status line.
                if (value != null) {
                    barcodeView.getStatusView().setText(value);
                }
            });

            ((ScannerViewModel) viewModel).getState().observe(this, (value) -> {
                // State -23 (a picked image is being read) pauses the camera; -24 (scanned text
                // not recognised) resumes it.
                if (value == -23) barcodeView.pause();
                else if (value == -24) barcodeView.resume();
            });
        } catch (Exception e) {
            // Any failure during setup is only logged, and the screen stays open with whatever was
            // set up before it.
            Logger.error("ScannerFragment", "Caught exception when started scanning", e);
        }
    }

    @Override
    protected void resetSdkViewsToDefaultParams() {
        // Default view state: scanner hidden, switch button invisible, close button shown, and
        // flash and pick buttons shown when present.
        barcodeView.setVisibility(View.GONE);
        closeButton.setVisibility(View.VISIBLE);
        if (switchCameraButton != null) switchCameraButton.setVisibility(View.INVISIBLE);
        if (flashButton != null) flashButton.setVisibility(View.VISIBLE);
        if (pickQrButton != null) pickQrButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void setAppearance(@NonNull Appearance appearance) {
        // The flash image is not set here because it depends on the torch mode and is set in
        // updateFlashButton.
        appearance.applyView(rootView, appearance.views.camera);
        appearance.applyImage(closeButton, appearance.images.scannerBackButton);
        if (switchCameraButton != null) appearance.applyImage(switchCameraButton, appearance.images.switchCameraButton);
        if (pickQrButton != null) appearance.applyImage(pickQrButton, appearance.images.scannerPickQrButton);
        appearance.applyLabel(barcodeView.getStatusView(), appearance.labels.scannerError);
    }

    @Override
    protected int getEnterAnimation() {
        // The appearance's scanner animations apply when an appearance is set; otherwise the base
        // class defaults are used.
        if (CKey.getAppearance() != null) {
            return CKey.getAppearance().animations.scannerFragment.animationEnter;
        } else {
            return super.getEnterAnimation();
        }
    }

    @Override
    protected int getExitAnimation() {
        if (CKey.getAppearance() != null) {
            return CKey.getAppearance().animations.scannerFragment.animationExit;
        } else {
            return super.getExitAnimation();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The camera decodes only while the fragment is resumed; onPause pauses it again.
        barcodeView.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        barcodeView.pause();
    }
}
