/*
 * Describes a Rutoken NFC key store for createKeyPair in KeysManagerNonQual. It supplies the
 * caller's PIN, an optional PUK set before that call, and a fixed media filter, all of which
 * createKeyPair hands to NativeLibraryWrapper.createKey. listCardContainers separately asks the
 * native layer for existing containers.
 */
package ru.altatro.ckey.sdk.v1;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import ru.altatro.ckey.sdk.v1.core.NativeLibraryWrapper;

public final class KeysSourceRutokenNFC implements KeysSource, KeysSourcePinAccessible, KeysSourcePukInitializable, KeysSourceMediaQuerable, KeysSourceNFCRequirable {
	private final String pin;
	/**
	 * Stays null until setPuk is called; createKeyPair then passes null to the native call and
	 * skips its PUK log line.
	 */
	private String puk;

    /**
     * Creates keys source instance providing target pin.
     *
     * @param pin - pin to access Rutoken NFC storage
     */
    public KeysSourceRutokenNFC(@NonNull String pin) {
        this.pin = pin;
        this.puk = null;
    }

    @Override
    @NonNull
    public KeysSourceIdentifier getIdentifier() {
        return KeysSourceIdentifier.rutokenNFC;
    }

	/**
	 * Получаем пин-код
	 */
	@Override
	public @NonNull String getPin() {
		return pin;
	}

	/**
	 * Пин-код для администрирования устройства
	 */
	@Override
	public void setPuk(@NonNull String puk) {
		this.puk = puk;
	}

	@Override
	public @Nullable String getPuk() {
		return puk;
	}

	@Override
	public @NonNull String getMediaFilter() {
		return "(rutoken_fkc).*";
	}

	/**
	 * Получить список CardContainers, имеющихся на считывателе
	 */
	public static ArrayList<String> listCardContainers() {
        Logger.debug("KeysSourceRutokenNFC", "listCardContainers()");
        final int[] result = new int[1];
        String[] fullContainerNames = NativeLibraryWrapper.listKeys(null, 80, result);
        Logger.info("KeysSourceRutokenNFC", "result listKeys is " + result[0]);
        // Any result other than 259 gives null rather than an empty list, so callers must check
        // for null.
        if (result[0] == 259) {
            Logger.info("KeysSourceRutokenNFC", "All containers size is " + fullContainerNames.length);
            ArrayList<String> containerNamesWithoutCSPPart = new ArrayList<>();
            for (String name : fullContainerNames) {
                // Matching names are kept whole; the SCARD\ prefix is only tested here, never
                // removed.
                if (name.startsWith("SCARD\\")) {
                    containerNamesWithoutCSPPart.add(name);
                }
            }
            Logger.info("KeysSourceRutokenNFC", "Card containers size is " + containerNamesWithoutCSPPart.size());
            return containerNamesWithoutCSPPart;
        }
        return null;
    }
}
