/*
 * Base view model for screens that unlock, activate or protect a stored user. initialize loads the
 * target user and its biometric ProtectionItem from storage, and most other methods need that
 * user. Password-policy queries branch on the user's auth key type and a cached policy number.
 * provideCredentials sends an activation code, a KInit activation or a password, then reports
 * through a BiConsumer and state codes. Passwords can be kept encrypted with the user's derived
 * key or with a biometric cipher in a ProtectionItem. calculatePeriod and the Timer compute and
 * count down the lockout after wrong passwords.
 */
package ru.altatro.ckey.sdk.v1;

import android.app.Application;
import android.content.Intent;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.biometric.BiometricPrompt;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BiConsumer;

import javax.crypto.Cipher;

import ru.altatro.ckey.sdk.v1.utils.NetworkError;
import ru.altatro.ckey.sdk.v1.utils.QRCodeCallback;
import ru.altatro.ckey.sdk.v1.utils.UserCallback;

/**
 * Base view model for screens working with a user's key: password policy, credentials, biometric protection and lockout timer
 */
public abstract class ViewModelWithUser extends StateViewModel {

	/**
	 * Empty until tryExtractWeakPasswordDictionary loads it; a load then replaces the whole set.
	 */
	private Set<String> weakPasswordDictionary = new HashSet<>();

	/**
	 * Remaining lockout period in seconds
	 */
	private int period;

	/**
	 * Timer counting down the lockout period
	 */
	protected Timer delayTimer;

	/**
	 * Password encrypted with the user's key
	 */
	protected byte[] encryptedPassword;

	protected User user;

	/**
	 * checkKey switches this between asking for activation and asking for a password.
	 */
	protected CredentialsType credentialsType = CredentialsType.PASSWORD_OR_PIN;

	/**
	 * When set, activation goes through CKey.activate with this QR code instead of the user's own
	 * activation code. It is replaced by the activated code on success.
	 */
	protected QRCodeKinit kInit;

	protected int pendingAttempts;

	protected ProtectionItem protectionItem;
	protected BiometricPrompt.CryptoObject cryptoObject;
	/**
	 * Set by canAccessKeyForPasswordDecryption when stored biometric protection cannot be used.
	 * notifyResult then re-encrypts the password after a successful submit.
	 */
	protected boolean passwordInvalidated;

	/**
	 * -1 means not read yet; resetPasswordPolicy and onWorkInterrupted put it back to -1.
	 */
	private int cachedPasswordPolicy = -1;

	/**
	 * Constructor
	 * @param application Application
	 */
	public ViewModelWithUser(@NonNull final Application application) {
		super(application);
	}

	/**
	 * Read time of last wrong password attempt (used for users created with passwords)
	 *
	 * @return Time of last wrong password attempt
	 */
	private long getLastWrongAttemptTime() {
		return BytesUtils.bytesToLong(CryptoUtils.decrypt(user.encryptedLastWrongAttemptTime, user.deriveKey()));
	}

	/**
	 * Submit work result using callback, store the password if the previous protection was invalidated
	 * @param error Operation error or null if none
	 * @param networkError Operation network error if failed
	 * @param resultCallback Callback
	 */
	private void notifyResult(ru.altatro.ckey.sdk.v1.utils.Error error, NetworkError networkError, String password, boolean isActivation,
							  BiConsumer resultCallback) {
		// Only a success (type 0) gets the extra step; network failures arrive with error null and
		// pass straight through. If protection was invalidated and re-encryption fails, the
		// success is replaced by error 38 before it is reported.
		if (error != null && error.getType() == 0) {
			if (passwordInvalidated) {
				if (!setEncryptedPassword(password)) {
					error = new ru.altatro.ckey.sdk.v1.utils.Error(38);
				}
				else {
					setState(-13);
				}
			}
			else {
				setState(-12);
			}
		}

		resultCallback.accept(error, networkError);
	}

	public Set<String> getWeakPasswordDictionary() {
		return weakPasswordDictionary;
	}

	public int getPeriod() {
		return period;
	}

	public void setPeriod(int period) {
		this.period = period;
	}

	public int getPasswordPolicy() {
		if (cachedPasswordPolicy == -1) {
			cachedPasswordPolicy = user.readPasswordPolicy();
		}

		return cachedPasswordPolicy;
	}

	@StringRes
	public int getPasswordPolicyInstructions() {
		// For cryptokey users only policy 3 picks the instructions that mention special
		// characters.
		if (user.getAuthKeyType() == AuthKeyType.cryptokey && getPasswordPolicy() == 3) {
			return R.string.ckey_label_pas_instructions_with_special_chars;
		}

		return R.string.ckey_label_pas_instructions;
	}

	public boolean shouldConsiderNumberOfWrongPasswordAttempts() {
		// cryptokey users always count wrong attempts, sdk users unless the policy is 0, and other
		// types never do.
		if (user.getAuthKeyType() == AuthKeyType.cryptokey) {
			return true;
		}
		else if (user.getAuthKeyType() == AuthKeyType.sdk) {
			return getPasswordPolicy() != 0;
		}

		return false;
	}

	public boolean isNumericPasswordOK() {
		if (user.getAuthKeyType() == AuthKeyType.cryptokey) {
			// cryptokey allows numeric passwords for policies 0 and 1; sdk allows them for every
			// policy except Strong.
			return getPasswordPolicy() < 2;
		}
		else if (user.getAuthKeyType() == AuthKeyType.sdk) {
			return getPasswordPolicy() != ProtocolSdk.PasswordPolicy.Strong.ordinal();
		}

		Logger.error("SharedViewModel", "Unknown protocol: " + user.protocol);
		return false;
	}

	public void resetPasswordPolicy() {
		cachedPasswordPolicy = -1;
	}

	public int getNumberOfWrongPasswordAttempts() {
		return BytesUtils.bytesToInt(CryptoUtils.decrypt(user.encryptedWrongAttemptsCount, user.deriveKey()));
	}

	public int getNumberOfRemainingPasswordAttempts() {
		if (user.getAuthKeyType() == AuthKeyType.cryptokey) {
			return BytesUtils.bytesToInt(CryptoUtils.decrypt(user.encryptedPasswordAttemptsLeft, user.deriveKey()));
		}
		else if (user.getAuthKeyType() == AuthKeyType.sdk) {
			// The stored policy must be a valid PasswordPolicy ordinal. Under NoPolicy attempts
			// are unlimited; otherwise 2 wrong attempts leave 5 - 2 = 3.
			if (ProtocolSdk.PasswordPolicy.values()[getPasswordPolicy()] == ProtocolSdk.PasswordPolicy.NoPolicy) {
				return Integer.MAX_VALUE;
			}

			return 5 - getNumberOfWrongPasswordAttempts();
		}

		return Integer.MAX_VALUE;
	}

	/**
	 * Subclasses return false to skip loading in initialize; user then stays null until they set
	 * it.
	 */
	protected boolean isUserRequiredImmediately() {
		return true;
	}

	@Override
	@CallSuper
	protected ru.altatro.ckey.sdk.v1.utils.Error initialize(Intent parameters) {
		// Any exception while loading becomes error 1 instead of propagating.
		try {
			if (!isUserRequiredImmediately()) {
				return new ru.altatro.ckey.sdk.v1.utils.Error(0);
			}

			if (CKey.getInstance() == null) {
				return new ru.altatro.ckey.sdk.v1.utils.Error(53);
			}

			user = CKey.getInstance().core.storageManager.getTargetUser();

			if (user == null) {
				Logger.error("SharedViewModel", "Failed to find target User");
				return new ru.altatro.ckey.sdk.v1.utils.Error(34);
			}

			// Not yet activated on the first launch, so can be null
			protectionItem = CKey.getInstance().core.storageManager.findProtectionItem(user.name);

			return new ru.altatro.ckey.sdk.v1.utils.Error(0);
		}
		catch (Exception e) {
			Logger.error("SharedViewModel", "Caught exception when initializing ViewModel", e);
			return new ru.altatro.ckey.sdk.v1.utils.Error(1);
		}
	}

	@Override
	protected void onWorkInterrupted() {
		// Stops the countdown and drops the period and cached policy, so a resumed screen reads
		// them again.
		if (delayTimer != null) {
			Logger.info("SharedViewModel", "Cancelling statusCheckupTimer");

			delayTimer.cancel();
			delayTimer = null;
		}

		period = 0;
		cachedPasswordPolicy = -1;
	}

	/**
	 * Encrypt and store user's PIN, which can be later unlocked using fingerprint
	 * @param pin User's PIN
	 */
	protected void protectWithPIN(@NonNull final String pin) {
		// On failure the screen closes with error 38. On success any previous biometric item is
		// dropped.
		if (!setEncryptedPassword(pin)) {
			closeWithError(new ru.altatro.ckey.sdk.v1.utils.Error(38));
		}
		else {
			protectionItem = null;
		}
	}

	protected boolean protectWithFingerprint() {
		// Needs encryptedPassword from setEncryptedPassword, and cryptoObject from
		// canUseFingerprintInsteadOfPassword.
		final byte[] password = getDecryptedPassword();

		if (password == null) {
			Logger.error("SharedViewModel", "Failed to decrypt previously encrypted password");
			return false;
		}
		else {
			return tryUseFingerprintInsteadOfPassword(password);
		}
	}

	protected void saveUser() {
		if (CKey.getInstance() == null) {
			Logger.error("SharedViewModel", "CKey not initialized");
			closeWithError(new ru.altatro.ckey.sdk.v1.utils.Error(53));
			return;
		}

		// Only refreshes the encrypted time of the last password change in memory; no storage call
		// is made here.
		final byte[] encryptedLastPasswordChange = CryptoUtils.encrypt(
				BytesUtils.longToBytes(CKey.getInstance().core.getCurrentTime()),
				user.deriveKey());

		if (encryptedLastPasswordChange != null) {
			user.encryptedLastPasswordChange = encryptedLastPasswordChange;
		}
	}


	/**
	 * The user can either need activation or need to enter a password for keys
	 */
	protected enum CredentialsType {
		/**
		 * Request a password or PIN
		 */
		PASSWORD_OR_PIN,

		/**
		 * Request activation of the key
		 */
		ACTIVATION_REQUIRED,

		/**
		 * Set a new PIN for the keys
		 */
		NEW_PIN_FOR_KEYS,

		/**
		 * Require PIN for the keys
		 */
		REQUIRED_PIN_FOR_KEYS
	}

	/**
	 * Check if the user is activated and ready to sign, otherwise request credentials
	 */
	protected boolean checkKey() {
		// Activation is checked first, so a user who is not activated always gets
		// ACTIVATION_REQUIRED. Both branches post state -11.
		if (!user.isActivated()) {
			credentialsType = CredentialsType.ACTIVATION_REQUIRED;
			setState(-11);
			return false;
		}
		else if (!user.isReadyToSign()) {
			credentialsType = CredentialsType.PASSWORD_OR_PIN;
			setState(-11);
			return false;
		}

		return true;
	}

	protected boolean canUseFingerprintInsteadOfPassword() {
		// Stops at the first failing check. On success cryptoObject holds an encrypt-mode cipher
		// for tryUseFingerprintInsteadOfPassword.
		if (user.isDenyStoreWithOSProtection()) {
			return false;
		}

		Logger.info("SharedViewModel", "User's flags allow using biometric protection");

		if (!BiometryUtils.getInstance().isBiometryAvailable()) {
			return false;
		}

		Logger.info("SharedViewModel", "Biometric authentication is available on the device");

		if (!BiometryUtils.getInstance().initialize()) {
			return false;
		}

		Logger.info("SharedViewModel", "Successfully prepared to use biometric authentication");

		cryptoObject = BiometryUtils.getInstance().createCryptoObject(Cipher.ENCRYPT_MODE);

		if (cryptoObject == null) {
			return false;
		}

		Logger.info("SharedViewModel", "CryptoObject is ready for ciphering");

		return true;
	}

	protected boolean tryUseFingerprintInsteadOfPassword(final byte[] password) {
		try {
			if (cryptoObject.getCipher() == null) {
				Logger.error("SharedViewModel", "Cipher is not available for encryption");
				return false;
			}

			// The same fixed reference bytes are used again in tryDecryptAndSubmitPassword; both
			// must match for truncate to recover the password.
			final byte[] reference = "12345678901234567890123456789012".getBytes(StandardCharsets.UTF_8);
			final byte[] paddedPassword = BiometryUtils.getInstance().concat(reference, password);

			byte[] encrypted = cryptoObject.getCipher().doFinal(paddedPassword);

			if (encrypted == null) {
				Logger.error("SharedViewModel", "Encryption operation failed");
			}

			// Stores the plain password length, which truncate needs later to cut the decrypted
			// data.
			protectionItem = new ProtectionItem(encrypted, password.length);
			Logger.info("SharedViewModel", "Encrypted password, new protection method must be saved");
			return true;
		}
		catch (Exception e) {
			Logger.error("SharedViewModel", "Failed to encrypt password", e);
			return false;
		}
	}

	protected boolean isFingerprintUsedByDefault() {
		return protectionItem != null && !user.isDenyStoreWithOSProtection() && BiometryUtils.getInstance().isBiometryAvailable();
	}

	protected boolean canRequestFingerprintForPasswordDecryption() {
		return BiometryUtils.getInstance().isBiometryAvailable() && BiometryUtils.getInstance().initialize();
	}

	protected boolean canAccessKeyForPasswordDecryption() {
		// Reset on each call, so a stale flag from an earlier check does not carry over.
		passwordInvalidated = false;

		if (CKey.getInstance() == null) {
			Logger.error("SharedViewModel", "CKey not initialized");
			closeWithError(new ru.altatro.ckey.sdk.v1.utils.Error(53));
			return false;
		}

		// An item with no password and size 0 counts as invalidated.
		if (protectionItem.getPassword() == null && protectionItem.getSize() == 0) {
			Logger.warning("SharedViewModel", "Protection item " + protectionItem.getName() + " is invalidated");
			passwordInvalidated = true;
			return false;
		}

		cryptoObject = BiometryUtils.getInstance().createCryptoObject(Cipher.DECRYPT_MODE);

		if (cryptoObject == null) {
			// When no decrypt cipher can be made, storage is reloaded and the item re-read before
			// protection is reported invalidated.
			CKey.getInstance().core.storageManager.reload();
			protectionItem = CKey.getInstance().core.storageManager.findProtectionItem(user.name);

			passwordInvalidated = true;
			return false;
		}

		return true;
	}

	protected void tryDecryptAndSubmitPassword() {
		try {
			// Uses the decrypt-mode cryptoObject from canAccessKeyForPasswordDecryption, strips
			// the reference bytes and keeps the stored size. Exceptions are only logged and leave
			// the state unchanged.
			final byte[] paddedPassword = cryptoObject.getCipher().doFinal(protectionItem.getPassword());
			final byte[] reference = "12345678901234567890123456789012".getBytes(StandardCharsets.UTF_8);
			final byte[] decryptedData = BiometryUtils.getInstance().truncate(reference, paddedPassword, protectionItem.getSize());
			final String password = new String(decryptedData);

			Logger.info("SharedViewModel", "Successfully decrypted password");

			setState(-2);
			submitPassword(password, new PasswordSaveCallback(password));
		}
		catch (Exception e) {
			Logger.error("SharedViewModel", "Caught exception trying to decrypt password", e);
		}
	}

	/**
	 * Subclasses return true to keep the password encrypted with the user's key after a biometric
	 * unlock.
	 */
	protected boolean needSaveEncryptedPassword() {
		return false;
	}

	protected void submitPassword(String password, UserCallback callback) {
		setState(-2);
		// UsersManagerNonQual treats the password as the activation code when the user is not
		// activated.
		UsersManagerNonQual.submitPassword(user, password, callback);
	}

	protected void finishRegisteringNewFingerprint(final boolean success) {
		if (CKey.getInstance() == null) {
			Logger.error("SharedViewModel", "CKey not initialized");
			closeWithError(new ru.altatro.ckey.sdk.v1.utils.Error(53));
			return;
		}

		// Success saves the item under the user's current name, failure removes the item stored
		// under that name, and both end in state -12.
		if (success) {
			protectionItem.setName(user.name);
			Logger.info("SharedViewModel", "Renewed protection item for " + user.name + ": " + CKey.getInstance().core.storageManager.saveProtectionItem(protectionItem));
		}
		else {
			Logger.info("SharedViewModel", "Removed invalidated protection for " + user.name + ": " + CKey.getInstance().core.storageManager.removeProtectionItem(user.name));
		}

		setState(-12);
	}

	protected void provideCredentials(final String password, BiConsumer<ru.altatro.ckey.sdk.v1.utils.Error, NetworkError> resultCallback) {
		// Activation without a QR code uses the user's activation code, activation with a QR code
		// uses CKey.activate, and any other case submits a password.
		if (credentialsType == CredentialsType.ACTIVATION_REQUIRED) {
			Logger.debug("SharedViewModel", "Activation required");

			if (kInit == null) {
				Logger.debug("SharedViewModel", "kInit is null");
				user.activateByCode(password, new UserCallback() {
					@Override
					public void success(User newUser) {
						Logger.info("SharedViewModel", "Activated user with result: 0");
						notifyResult(new ru.altatro.ckey.sdk.v1.utils.Error(0), null, password, true, resultCallback);
					}

					@Override
					public void error(ru.altatro.ckey.sdk.v1.utils.Error error) {
						Logger.info("SharedViewModel", "Activated user with error: " + error.getType());
						notifyResult(error, null, password, true, resultCallback);
					}

					@Override
					public void error(NetworkError networkError) {
						Logger.info("SharedViewModel", "Activated user with network error: " + networkError.getType());
						notifyResult(null, networkError, password, true, resultCallback);
					}
				});
			}
			else {
				setState(-2);
				Logger.debug("SharedViewModel", "kInit:" + kInit);

				CKey.activate(kInit, password, new QRCodeCallback() {
					@Override
					public void success(QRCodeKinit qrCodeKInit) {
						setState(-3);
						kInit = qrCodeKInit;
						Logger.info("SharedViewModel", "Activated kInit with result: 0");
						notifyResult(new ru.altatro.ckey.sdk.v1.utils.Error(0), null, password, true, resultCallback);
					}

					@Override
					public void error(ru.altatro.ckey.sdk.v1.utils.Error error) {
						setState(-3);
						Logger.info("SharedViewModel", "Activated kInit with error: " + error.getType());
						notifyResult(error, null, password, true, resultCallback);
					}
				});
			}
		}
		else {
			submitPassword(password, new SubmitPasswordCallback(password, resultCallback));
		}
	}

	protected boolean setEncryptedPassword(@NonNull final String password) {
		// Encrypts the UTF-8 bytes with the user's derived key; the field is left unchanged on
		// failure.
		final byte[] encryptedPassword = CryptoUtils.encrypt(password.getBytes(StandardCharsets.UTF_8), user.deriveKey());

		if (encryptedPassword == null) {
			Logger.error("SharedViewModel", "Failed to save encrypted password");
			return false;
		}

		this.encryptedPassword = encryptedPassword;
		return true;
	}

	@Nullable
	protected byte[] getDecryptedPassword() {
		return CryptoUtils.decrypt(encryptedPassword, user.deriveKey());
	}

	@Nullable
	protected String getDecryptedPasswordAsString() {
		final byte[] password = getDecryptedPassword();
		return password == null ? null : new String(password, StandardCharsets.UTF_8);
	}

	/**
	 * Extract content of weak password dictionary from package resources into set of strings
	 */
	public void tryExtractWeakPasswordDictionary() {
		// Loads only for sdk users with the Medium policy. The raw resource is looked up by name,
		// and id 0 means it is absent.
		if (user.getAuthKeyType() != AuthKeyType.sdk) {
			return;
		}

		if (getPasswordPolicy() != ProtocolSdk.PasswordPolicy.Medium.ordinal()) {
			return;
		}

		int resourceId = getApplication().getApplicationContext().getResources().getIdentifier(
			"weak_pass",
			"raw",
			getApplication().getApplicationContext().getPackageName());

		if (resourceId == 0) {
			Logger.warning("SharedViewModel", "No resource ID extracted for weak password dictionary");
			return;
		}

		try (InputStream inputStream = getApplication().getApplicationContext().getResources().openRawResource(resourceId);
			 BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {

			String buffer;
			ArrayList<String> readLines = new ArrayList<>();

			// Each line becomes one entry and duplicates collapse in the set. A read error keeps
			// the previous set.
			while ((buffer = reader.readLine()) != null) {
				readLines.add(buffer);
			}

			weakPasswordDictionary = new HashSet<>(readLines);
		}
		catch (Exception e) {
			Logger.error("SharedViewModel", "Cannot read content of raw resource for weak password dictionary " + resourceId, e);
		}
	}

	public int calculatePeriod(final int wrongNumberOfAttempts) {
		if (user.getAuthKeyType() == AuthKeyType.cryptokey) {
			// For cryptokey the stored value is an absolute time in milliseconds. A timeout 90,000
			// ms ahead gives 90, and a past one gives a negative period.
			if (user.encryptedLockoutTimeout == null) {
				Logger.debug("SharedViewModel", "Encrypted lockout timeout is null");
				period = 0;
			}
			else {
				final long lockoutTime = BytesUtils.bytesToLong(
					CryptoUtils.decrypt(user.encryptedLockoutTimeout, user.deriveKey()));

				if (lockoutTime == 0) {
					Logger.debug("SharedViewModel", "Lockout timeout is 0");
					period = 0;
				}
				else {
					Logger.debug("SharedViewModel", "Lockout timeout: " + lockoutTime);

					period = (int) ((lockoutTime - (CKey.getInstance() == null ? System.currentTimeMillis() : CKey.getInstance().core.getCurrentTime())) / 1000);
				}
			}
		}
		else if (user.getAuthKeyType() == AuthKeyType.sdk) {
			// For sdk, Weak gives 30 s and Medium or Strong give 30·2^(n−5): n=5 gives 30, n=7
			// gives 120, n=3 gives 7 (7.5 truncated).
			final ProtocolSdk.PasswordPolicy passwordPolicy = ProtocolSdk.PasswordPolicy.values()[getPasswordPolicy()];

			switch (passwordPolicy) {
				case NoPolicy:
					period = 0;
					break;
				case Weak:
					period = 30;
					break;
				case Medium:
				case Strong:
					double value = Math.pow(2, wrongNumberOfAttempts - 5);

					// pow becomes infinite only for huge exponents; such values and products above
					// the int range are capped at Integer.MAX_VALUE.
					if (value == Double.POSITIVE_INFINITY || value == Double.NEGATIVE_INFINITY) {
						period = Integer.MAX_VALUE;
					}
					else {
						value *= 30;
						period = (value > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) value);
					}
					break;
			}

			// Measures the rest of the lockout from the last wrong attempt: a 30 s lockout whose
			// attempt was 10 s ago leaves 20.
			period = (int) (((getLastWrongAttemptTime() + period * 1000) - (CKey.getInstance() == null ? System.currentTimeMillis() : CKey.getInstance().core.getCurrentTime())) / 1000);
		}
		else {
			period = 0;
		}

		return period;
	}

	public void startDelayTimer() {
		if (delayTimer == null) {
			delayTimer = new Timer();
		}

		// Schedules one run after a second, not a repeating task. Each run takes one second off
		// and posts -14, and the timer is discarded once the period drops below zero.
		delayTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (--period < 0) {
					delayTimer.cancel();
					delayTimer = null;
				}

				postState(-14);
			}
		}, 1000);
	}
	public void stopDelayTimer() {
		if (delayTimer != null) {
			delayTimer.cancel();
			delayTimer = null;
		}
	}

	/**
	 * Every outcome posts state -3 and then goes to notifyResult as a password submit, not an
	 * activation.
	 */
	private class SubmitPasswordCallback implements UserCallback {
		private final String password;
		private final BiConsumer resultCallback;

		SubmitPasswordCallback(final String password, BiConsumer resultCallback) {
			this.password = password;
			this.resultCallback = resultCallback;
		}

		@Override
		public void success(User updatedUser) {
			Logger.info("SharedViewModel", "Submitted password with result: 0");
			setState(-3);
			notifyResult(new ru.altatro.ckey.sdk.v1.utils.Error(0), null, password, false, resultCallback);
		}

		@Override
		public void error(ru.altatro.ckey.sdk.v1.utils.Error error) {
			setState(-3);
			Logger.info("SharedViewModel", "Submitted password with error: " + error.getType());
			notifyResult(error, null, password, false, resultCallback);
		}

		@Override
		public void error(NetworkError networkError) {
			setState(-3);
			Logger.info("SharedViewModel", "Submitted password with network error: " + networkError.getType());
			notifyResult(null, networkError, password, false, resultCallback);
		}
	}

	/**
	 * Used after a biometric decrypt. Success may re-encrypt the password with the user's key, and
	 * failures show an error dialog instead of calling back.
	 */
	private class PasswordSaveCallback implements UserCallback {
		private final String password;

		PasswordSaveCallback(final String password) {
			this.password = password;
		}

		@Override
		public void success(User user) {
			setState(-3);

			if (needSaveEncryptedPassword()) {
				if (setEncryptedPassword(password)) {
					setState(-12);
				}
				else {
					ru.altatro.ckey.sdk.v1.utils.Error error = new ru.altatro.ckey.sdk.v1.utils.Error(38);

					setMessage(new ErrorDialogBuilder()
						.setTitle(R.string.ckey_dialog_fingerprint_usage_failed)
						.setText(error.getMessage())
						.setPositiveButton(getString(R.string.ckey_action_close), () -> {}));
				}
			}
			else {
				setState(-12);
			}
		}

		@Override
		public void error(ru.altatro.ckey.sdk.v1.utils.Error error) {
			Logger.error("SharedViewModel", "Submitted password with error " + error.getType());

			setState(-3);
			setMessage(new ErrorDialogBuilder()
				.setTitle(R.string.ckey_dialog_fingerprint_usage_failed)
				.setText(error.getMessage())
				.setPositiveButton(getString(R.string.ckey_action_close), () -> {}));
		}

		@Override
		public void error(NetworkError networkError) {
			Logger.error("SharedViewModel", "Submitted password with network error " + networkError.getType());

			setState(-3);
			setMessage(new ErrorDialogBuilder()
				.setTitle(R.string.ckey_dialog_fingerprint_usage_failed)
				.setText(networkError.getMessage())
				.setPositiveButton(getString(R.string.ckey_action_close), () -> {}));
		}
	}

}
