package ru.altatro.ckey.sdk.v1;

/**
 * Content of a QR code recognised by {@link CKey#analyzeQR(String)}: a JSON object whose {@code "type"} gives the subclass
 */
public abstract class QRCode {
    /**
     * The package-private constructor means only classes of this package can add QR code kinds.
     */
    QRCode() {
    }
}
