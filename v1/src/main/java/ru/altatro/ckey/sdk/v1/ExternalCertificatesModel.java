/*
 * Reads the certificate of each container on an NFC card. Once the PIN arrives, a card key source
 * is built from it; after a tag is detected, the container names are listed and loadCertificates
 * consumes them one at a time, parsing each X.509 certificate with its subject and issuer names.
 * When the queue empties it posts -20, and the activity then calls certificateLoaded, which saves
 * the PIN protection under the card serial and hands the records to the coordinator. A wrong PIN
 * removes the saved protection and ends with an error, while an unrecognised read error offers a
 * retry dialog.
 */
package ru.altatro.ckey.sdk.v1;

import android.app.Application;

import androidx.annotation.NonNull;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

import ru.altatro.ckey.sdk.v1.core.NativeLibraryWrapper;
import ru.altatro.ckey.sdk.v1.utils.Error;

/**
 * Модель представления загрузки сертификатов с внешнего носителя
 */
public class ExternalCertificatesModel extends BaseKeysViewModel {

    /**
     * Filled in container order, one record per container that reaches the end of
     * loadCertificates.
     */
    private ArrayList<Certificate> certificates;
    /**
     * Queue of container names still to read; loadCertificates removes the head after each record
     * it adds.
     */
    private ArrayList<String> cardContainers;
    /**
     * Card serial, looked up once from a container name and reused as the name of the saved PIN
     * protection item.
     */
    private String serialNumber;

    private CertificateFactory certificateFactory;
    /**
     * Each find() matches one attribute of a comma-separated DN: group 1 is the name, and group 2
     * is either a double-quoted value (quotes kept, doubled quotes allowed) or the text up to the
     * next comma. Example: "CN=Test,O=Org" gives CN/Test, then O/Org.
     */
    private final Pattern dnPattern = Pattern.compile("(?:^|,\\s?)(?:(?<name>[A-Z|0-9|.]+)=(?<val>\\\"(?:[^\\\"]|\\\"\\\")+\\\"|[^,]+))+", Pattern.MULTILINE);

    public ExternalCertificatesModel(@NonNull Application application) {
        super(application);
    }

    @Override
    boolean isPinEnabled() {
        return false;
    }

    @Override
    boolean isFingerprintForPin() {
        return false;
    }

    @Override
    protected boolean isUserRequiredImmediately() {
        return false;
    }

    @Override
    protected void resolveNextState() {
        // Only state 0 does work: it creates the X.509 factory that loadCertificates needs and
        // then asks for a new card PIN; if the factory fails, the screen closes with Error 1
        // before any prompt.
        switch (getStateValue()) {
            case 0:
                try {
                    certificateFactory = CertificateFactory.getInstance("X.509");
                } catch (CertificateException e) {
                    Logger.error("ExternalCertificatesModel", "Cannot instantiate certificate factory", e);
                    closeWithError(new Error(1));
                    return;
                }
                requestPinForKeys(ViewModelWithUser.CredentialsType.NEW_PIN_FOR_KEYS);
                break;
            default:
                break;
        }
    }

    @Override
    public void actionAfterDetectedTag() {
        // A null or empty list reports Error 49 and posts -1; otherwise the result list is sized
        // to the container count and reading starts with the first name.
        cardContainers = KeysSourceRutokenNFC.listCardContainers();
        if (cardContainers == null || cardContainers.size() == 0) {
            notifyAboutError(new Error(49));
            postState(-1);
        } else {
            certificates = new ArrayList<>(cardContainers.size());
            loadCertificates();
        }

    }

    @Override
    protected void checkRecognizedQR(@NonNull QRCode qrCode) {

    }

    @Override
    void provideKeysPin(String pin) {
        // The PIN only builds the key source here; loadCertificates later reads it back through
        // KeysSourcePinAccessible.
        super.keysSource = new KeysSourceRutokenNFC(pin);
        this.setState(-30);
    }

    /**
     * Handles the head of the queue and calls itself until the queue is empty, so the recursion
     * depth equals the container count.
     */
    private void loadCertificates() {
        int[] errorCode = new int[1];
        String containerName = cardContainers.get(0);
        byte[] certificateBytes = NativeLibraryWrapper.getCertificate(null, 80, containerName,
                ((KeysSourcePinAccessible) super.keysSource).getPin(), errorCode);

        X509Certificate x509Certificate = null;
        if (errorCode[0] != 0) {
            Logger.warning("ExternalCertificatesModel", "Got certificate from container with error: " + errorCode[0]);

            // A corrupt container only logs and breaks out, so it is still recorded below with its
            // name and content but without parsed fields.
            switch (errorCode[0]) {
                // повреждённый контейнер
                case -2146435028:
                    Logger.warning("ExternalCertificatesModel", "Corrupt container: " + containerName);
                    break;
                // неверный PIN-код контейнера
                case -2146434965:
                    Logger.warning("ExternalCertificatesModel", "Wrong pin for container: " + containerName);
                    // A wrong PIN needs the initialised SDK to reach storage; without it the
                    // screen closes with Error 53.
                    if (CKey.getInstance() == null) {
                        Logger.error("ExternalCertificatesModel", "CKey not initialized");
                        closeWithError(new Error(53));
                        return;
                    }
                    else {
                        StorageManager storageManager = CKey.getInstance().core.storageManager;

                        // The serial is looked up only if it is still unknown, so the protection
                        // item for this card can be removed by name.
                        if (serialNumber == null)
                            serialNumber = this.getSerialNumber(containerName);

                        // Removing the stored protection, then reporting Error 5 and returning,
                        // stops the whole load; the remaining containers are not read.
                        storageManager.removeProtectionItem(serialNumber);

                        super.notifyAboutError(new Error(5));
                        postState(-1);
                        return;
                    }
                default:
                    // For any other native error nothing is removed from the queue, so Retry reads
                    // the same container again and Cancel closes with Error 21.
                    postMessage(new ErrorDialogBuilder().setMessage(R.string.ckey_native_error_not_opened_container)
                            .setPositiveButton(getString(R.string.ckey_action_retry), this::loadCertificates)
                            .setNegativeButton(getString(R.string.ckey_action_cancel), () -> closeWithError(new Error(21)))
                    );
                    return;
            }
        } else {
            try {
                // A parse failure is only logged; the record is still added with its raw content
                // but without DN, validity or type fields.
                x509Certificate = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(certificateBytes));
            } catch (CertificateException e) {
                Logger.warning("ExternalCertificatesModel", "Error parse X509Certificate: " + containerName);
            }
        }

        // Each path that reaches this point adds one record and removes one name, so the queue
        // shrinks by one per call.
        Certificate certificate = new Certificate();
        certificate.containerName = containerName;
        certificate.content = BytesUtils.encodeBase64(certificateBytes);

        if (x509Certificate != null) {
            X500Principal subjectX500Principal = x509Certificate.getSubjectX500Principal();
            Matcher matcher = dnPattern.matcher(subjectX500Principal.getName());
            while (matcher.find()) {
                certificate.subjectDN.put(matcher.group(1), matcher.group(2));
            }
            // When no pairs were parsed, the full DN string is logged so the format can be
            // checked.
            if (certificate.subjectDN.isEmpty()) {
                Logger.info("ExternalCertificatesModel", "Subject X500Principal: " + subjectX500Principal.getName());
                Logger.info("ExternalCertificatesModel", "Parsed subject dn is empty");
            }

            X500Principal issuerX500Principal = x509Certificate.getIssuerX500Principal();
            matcher = dnPattern.matcher(issuerX500Principal.getName());
            while (matcher.find()) {
                certificate.issuerDN.put(matcher.group(1), matcher.group(2));
            }
            if (certificate.issuerDN.isEmpty()) {
                Logger.info("ExternalCertificatesModel", "Issuer X500Principal: " + issuerX500Principal.getName());
                Logger.info("ExternalCertificatesModel", "Parsed issuer dn is empty");
            }

            // Validity bounds are stored as epoch milliseconds from Date.getTime().
            certificate.notAfter = x509Certificate.getNotAfter().getTime();
            certificate.notBefore = x509Certificate.getNotBefore().getTime();

            certificate.isClient = true;
            certificate.isDefault = false;
            certificate.type = Certificate.Type.Crt;
            certificate.keysSourceIdentifier = KeysSourceIdentifier.rutokenNFC;

            if (serialNumber == null)
                serialNumber = this.getSerialNumber(containerName);
        }

        certificates.add(certificate);
        cardContainers.remove(0);

        if (cardContainers.size() == 0) {
            // -20 is handled by the activity, which calls certificateLoaded; otherwise the next
            // container is read in the same call chain.
            postState(-20);
        } else
            loadCertificates();
    }

    /**
     * Saves the PIN protection, if one was set up, under the card serial, which is the same name
     * the wrong-PIN path removes. It then sets -1 and delivers the records to the coordinator as
     * an array in container order.
     */
    public void certificateLoaded() {
        if (CKey.getInstance() == null) {
            Logger.error("ExternalCertificatesModel", "CKey not initialized");
            closeWithError(new Error(53));
        } else {
            StorageManager storageManager = CKey.getInstance().core.storageManager;

            if (super.pinProtection != null) {
                super.pinProtection.setName(serialNumber);
                storageManager.saveProtectionItem(super.pinProtection);
            }

            this.setState(-1);

            CKey.getInstance().core.coordinator.deliverExternalCertificates(certificates.toArray(new Certificate[certificates.size()]));
        }
    }
}
