/*
 * Adds camera scanning and gallery image selection to the credentials activity, driven by
 * view-model states. State -21 starts a permission check: it shows ScannerFragment, explains the
 * need in a dialog, or asks for the camera permission. The permission result then shows the
 * scanner or reports the refusal to ScannerViewModel. State -22 removes the scanner fragment if it
 * is on screen. openImagePicker launches a picker, and the chosen URI goes to
 * ScannerViewModel.analyzeImage.
 */
package ru.altatro.ckey.sdk.v1;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

abstract class ActivityWithScanner extends ActivityWithUser {

    /**
     * Registered once per activity instance. openImagePicker launches it, and the callback set in
     * the constructor receives the result.
     */
    final ActivityResultLauncher imagePickerLauncher;

    ActivityWithScanner() {
        // Registering in the constructor happens before the activity is created, which AndroidX
        // requires for registerForActivityResult.
        this.imagePickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                final Intent resultData = result.getData();
                // Handle the image selection result here.
                if (resultData != null && (resultData.getData() != null || resultData.getClipData() != null)) {
                    // Stays null if reading the result throws, and analyzeImage is still called
                    // with whatever value is left.
                    Uri imageUri = null;
                    try {
                        ClipData clipData = result.getData().getClipData();
                        // A single pick can arrive through getData alone. When ClipData is present
                        // its first item wins, and an empty ClipData leaves the URI null.
                        if (clipData == null) {
                            imageUri = result.getData().getData();
                        } else if (clipData.getItemCount() > 0) {
                            imageUri = clipData.getItemAt(0).getUri();
                        }
                    } catch (Exception e) {
                        Logger.error("ActivityWithScanner", "Caught exception while trying to get image URI", e);
                    }
                    ((ScannerViewModel) viewModel).analyzeImage(getContentResolver(), imageUri);
                }
            }
        });
    }

    /**
     * A granted permission leads to the scanner, and a pending rationale leads to the explanation
     * dialog. Otherwise the system permission request is made.
     */
    private void checkCameraPermission() {
        if (isPermissionGranted(Manifest.permission.CAMERA)) {
            Logger.info("ActivityWithScanner", "Permission for camera is granted, opening camera");
            showFragment(new ScannerFragment());
        } else if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            Logger.info("ActivityWithScanner", "Permission for camera is not granted, explaining the necessity of permission");
            showCameraRationale();
        } else {
            Logger.info("ActivityWithScanner", "Permission for camera is not granted, requesting permission");
            requestPermission(Manifest.permission.CAMERA);
        }
    }

    /**
     * The dialog is handed to the view model rather than shown here. OK asks for the permission
     * again and Cancel interrupts the flow.
     */
    private void showCameraRationale() {
        DialogMessage dialog = new DialogMessage()
            .setTitle(R.string.ckey_dialog_camera_permissions)
            .setText(getString(R.string.ckey_message_camera_permissions))
            .setPositiveButton(getString(R.string.ckey_action_ok), () -> requestPermission(Manifest.permission.CAMERA))
            .setNegativeButton(getString(R.string.ckey_action_cancel), () -> viewModel.interrupt());
        viewModel.setMessage(dialog);
    }

    @Override
    protected void onViewModelStateReceived(int status) {
        // Calling super first lets the parent handle the credential states, and @CallSuper on the
        // parent requires this call.
        super.onViewModelStateReceived(status);
        switch (status) {
            case -21:
                checkCameraPermission();
                break;
            case -22:
                Fragment fragment = getCurrentFragment();
                if (fragment instanceof ScannerFragment) {
                    removeCurrentFragment();
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as when the request is cancelled, is ignored, so grantResults[0]
        // is never read out of range.
        if (grantResults.length == 0) {
            return;
        }
        switch (requestCode) {
            // Only request code 100 is handled; any other code changes nothing here.
            case 100:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showFragment(new ScannerFragment());
                } else {
                    ((ScannerViewModel) viewModel).permissionNotGranted();
                }
                break;
        }
    }

    void openImagePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Single selection restricted to image MIME types, so the callback expects at most one
        // URI.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        String[] mimeTypes = new String[] { "image/*" };
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

        imagePickerLauncher.launch(intent);
    }

}
