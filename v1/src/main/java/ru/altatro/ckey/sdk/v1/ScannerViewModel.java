/*
 * Base view model for QR-scanning screens. Text from the camera or from a picked image goes
 * through analyzeQR, which asks CKey.analyzeQR for an SDK code. A recognised code is handed to the
 * subclass's checkRecognizedQR after the scanner is closed; otherwise the scan instruction is
 * shown and decoding resumes. Front and back camera ids are found by index through the legacy
 * Camera API.
 */
package ru.altatro.ckey.sdk.v1;

import android.app.Application;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.InputStream;

/**
 * View model of the screens that scan a QR code: states -21 (open the camera), -22 (close it),
 * -23 / -24 (pause / resume decoding).
 */
abstract class ScannerViewModel extends ViewModelWithUser {

    private static final String TAG = "ScannerViewModel";

    /**
     * Status text for the scanner screen, set when a scanned text is not recognised.
     */
    private final MutableLiveData<String> messages = new MutableLiveData<>();

    public ScannerViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * Handles a recognized QR code; the scanner is closed at that point.
     */
    protected abstract void checkRecognizedQR(@NonNull QRCode qrCode);

    LiveData<String> getMessages() {
        return messages;
    }

    void analyzeQR(String text) {
        // A null text, as from an image with no QR code, is handled like an unrecognised code.
        QRCode qrCode = text == null ? null : CKey.analyzeQR(text);
        if (qrCode == null) {
            Logger.info(TAG, "Scanned text is not an SDK QR code, scanning again");
            messages.setValue(getString(R.string.ckey_label_scan_instruction));
            setState(-24);
            return;
        }
        Logger.info(TAG, "Recognized " + qrCode.getClass().getSimpleName());
        // State -22 is set before the subclass handler runs, so a handler that continues only from
        // -22, such as the registration's resolveNextState, can go on.
        setState(-22);
        checkRecognizedQR(qrCode);
    }

    void analyzeImage(ContentResolver resolver, Uri imageUri) {
        // Camera decoding is paused while the picked image is read.
        setState(-23);
        String text = null;
        try (InputStream stream = resolver.openInputStream(imageUri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            // Reads the pixels as ARGB ints and decodes a single QR code. Any failure, such as an
            // unreadable image, a null bitmap or no code found, leaves text null.
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        } catch (Exception e) {
            Logger.warning(TAG, "No QR code found in the picked image", e);
        }
        analyzeQR(text);
    }

    void permissionNotGranted() {
        Logger.warning(TAG, "Camera permission is not granted");
        // Without camera permission the whole flow is interrupted.
        interrupt();
    }

    String getFrontCameraId() {
        return findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    String getBackCameraId() {
        return findCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    private static String findCamera(int facing) {
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Returns the index of the first camera facing the requested way, as a string, or null
            // when there is none or the list cannot be read.
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == facing) {
                    return String.valueOf(i);
                }
            }
        } catch (Exception e) {
            Logger.warning(TAG, "Cannot list cameras", e);
        }
        return null;
    }
}
