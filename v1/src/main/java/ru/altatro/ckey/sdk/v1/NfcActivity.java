/*
 * Adds NFC token reading through RtTransport to the scanner activity, driven by view-model states.
 * State -26 checks that NFC is on, then creates and initializes the transport, registers
 * foreground dispatch and a reader observer, and shows NfcReaderFragment. The first reader
 * reported then starts tag processing in NfcPinModel. When NFC is off, a dialog can send the user
 * to system settings through state -29, and onResume decides on return where to continue. Once
 * created, the transport follows the lifecycle: initialized in onStart and finalized in onStop,
 * with dispatch and observer enabled in onResume and disabled in onPause.
 */
package ru.altatro.ckey.sdk.v1;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import ru.rutoken.rtpcscbridge.RtPcscBridge;
import ru.rutoken.rttransport.RtTransport;

abstract class NfcActivity extends ActivityWithScanner implements RtTransport.PcscReaderObserver {

    /**
     * Null until state -26 runs with NFC enabled, so every lifecycle callback checks it first.
     */
    private RtTransport transport;
    /**
     * Set by each onPause, so onResume re-evaluates state only after a real pause, such as a trip
     * to the NFC settings.
     */
    private boolean pausedForNfc = false;

    @Override
    protected void onResume() {
        super.onResume();
        if (pausedForNfc) {
            pausedForNfc = false;
            if (transport != null) {
                transport.enableNfcForegroundDispatch(this);
                transport.addPcscReaderObserver(this);
            }

            int currentState = viewModel.getStateValue();
            // With a PIN, the return depends on whether the user can sign. If not, the previous
            // credentials type is restored and the flow restarts from -11 on the credentials
            // screen. If so, a return at -29 moves on to -25.
            if (((NfcPinModel) viewModel).isPinEnabled()) {
                boolean readyToSign = ((NfcPinModel) viewModel).user.isReadyToSign();
                switch (currentState) {
                    case -29:
                        if (readyToSign) {
                            viewModel.setState(-25);
                        } else {
                            ((NfcPinModel) viewModel).credentialsType = ((NfcPinModel) viewModel).previousCredentialsType;
                            removeCurrentFragment();
                            viewModel.postState(-11);
                        }
                        break;
                    case -26:
                    case -25:
                        if (!readyToSign) {
                            ((NfcPinModel) viewModel).credentialsType = ((NfcPinModel) viewModel).previousCredentialsType;
                            removeCurrentFragment();
                            viewModel.postState(-11);
                        }
                        break;
                }
            } else if (currentState == -29) {
                // Without a PIN, only a return from settings at -29 needs handling, and it
                // continues to -25.
                viewModel.setState(-25);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        pausedForNfc = true;
        if (transport != null) {
            transport.disableNfcForegroundDispatch(this);
            transport.removePcscReaderObserver(this);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Foreground dispatch delivers tag intents here, and the transport gets them before the
        // default handling.
        if (transport != null) {
            boolean handled = transport.handleNfcIntent(intent);
            Logger.debug("NfcActivity", "Rt-transport handle nfc intent with result: " + handled);
        }
        super.onNewIntent(intent);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (transport != null) {
            // Pairs with initialize in onStart, so the transport is released whenever the activity
            // stops.
            transport.finalize(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (transport != null) {
            transport.initialize(this);
        }
    }

    /**
     * Runs the action only when NFC is on. A missing adapter closes with error 30. A disabled
     * adapter gets a dialog: Continue opens settings through -29, and No closes with error 21.
     */
    private void runIfNfcEnabled(@NonNull Runnable runnable) {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter == null) {
            Logger.warning("NfcActivity", "Nfc default adapter is null");
            viewModel.closeWithError(new ru.altatro.ckey.sdk.v1.utils.Error(30));
        } else {
            boolean nfcEnabled = false;
            // isEnabled() is retried once if it throws
            try {
                nfcEnabled = nfcAdapter.isEnabled();
            } catch (Exception e) {
                Logger.error("NfcActivity", "First exception with nfc ignored", e);
                try {
                    // If both calls throw, nfcEnabled stays false and the disabled-NFC dialog is
                    // shown.
                    nfcEnabled = nfcAdapter.isEnabled();
                } catch (Exception e2) {
                    Logger.error("NfcActivity", "First exception with nfc ignored", e2);
                }
            }
            if (nfcEnabled) {
                runnable.run();
            } else {
                Logger.info("NfcActivity", "Nfc is off");
                DialogMessage dialog = new DialogMessage()
                    .setTitle(R.string.ckey_title_nfc_disabled)
                    .setText(getString(R.string.ckey_message_enable_nfc))
                    .setPositiveButton(getString(R.string.ckey_action_continue), () -> viewModel.setState(-29))
                    .setNegativeButton(getString(R.string.ckey_action_no), () -> viewModel.closeWithError(new ru.altatro.ckey.sdk.v1.utils.Error(21)));
                viewModel.setMessage(dialog);
            }
        }
    }

    @Override
    protected void onViewModelStateReceived(int status) {
        // super runs first so scanner and credential states are handled before the NFC ones.
        super.onViewModelStateReceived(status);
        Fragment fragment = getCurrentFragment();
        switch (status) {
            case -26:
                runIfNfcEnabled(() -> {
                    // initialize is called here too, because onStart already ran while transport
                    // was still null.
                    transport = RtPcscBridge.getTransport();
                    transport.initialize(this);
                    transport.enableNfcForegroundDispatch(this);
                    transport.addPcscReaderObserver(this);
                    // An existing reader screen is reused by resetting its read state rather than
                    // adding a second one.
                    if (fragment instanceof NfcReaderFragment) {
                        ((NfcReaderFragment) fragment).setReadState(false);
                    } else {
                        showFragment(new NfcReaderFragment());
                    }
                });
                break;
            case -25:
                runIfNfcEnabled(() -> showFragment(new CredentialsFragment()));
                break;
            case -27:
                // Sets the reader screen's read state to true, the opposite of the reset done for
                // -26.
                if (fragment instanceof NfcReaderFragment) {
                    ((NfcReaderFragment) fragment).setReadState(true);
                }
                break;
            case -30:
                if (fragment instanceof CredentialsFragment) {
                    ((CredentialsFragment) fragment).showFingerprintPrompt(
                        getString(R.string.ckey_title_use_fingerprint),
                        getString(R.string.ckey_message_use_fingerprint_pin),
                        getString(R.string.ckey_action_no_thanks)
                    );
                }
                break;
            case -29:
                try {
                    Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    Logger.error("NfcActivity", "Cannot open NFC settings: ", e);
                    // If no settings screen can be opened, the flow closes with error 50.
                    viewModel.closeWithError(new ru.altatro.ckey.sdk.v1.utils.Error(50));
                }
                break;
        }
    }

    @Override
    public void onReaderAdded(RtTransport.PcscReader reader) {
        Logger.verbose("NfcActivity", "onReaderAdded with " + reader);
        // The observer is removed before processing starts, so later reader events do not start it
        // again; onResume adds it back.
        transport.removePcscReaderObserver(this);
        ((NfcPinModel) viewModel).startTagProcessing();
    }

    @Override
    public void onReaderRemoved(RtTransport.PcscReader reader) {

    }
}
